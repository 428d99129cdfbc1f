package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** Stand-in for Bukkit's PlayerRespawnEvent: fired before the player stands at the location. */
public class PlayerRespawnEvent extends PlayerEvent {
    private final Location respawn;

    public PlayerRespawnEvent(Player who, Location respawn) {
        super(who);
        this.respawn = respawn;
    }

    public Location getRespawnLocation() { return respawn; }
}
