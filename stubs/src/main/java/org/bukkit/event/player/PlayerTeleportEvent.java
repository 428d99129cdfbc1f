package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Stand-in for Bukkit's PlayerTeleportEvent: where from, where to, and why. */
public class PlayerTeleportEvent extends PlayerEvent implements Cancellable {
    /** Why a player moved. */
    public enum TeleportCause { COMMAND, PLUGIN, NETHER_PORTAL, END_PORTAL, END_GATEWAY, ENDER_PEARL, UNKNOWN }

    private final Location from;
    /**
     * Final here; Bukkit lets a listener change it with setTo.
     */
    private final Location to;
    private final TeleportCause cause;
    private boolean cancelled;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player);
        this.from = from;
        this.to = to;
        this.cause = cause;
    }

    public Location getFrom() { return from; }
    public Location getTo() { return to; }
    public TeleportCause getCause() { return cause; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
