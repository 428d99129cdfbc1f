package org.bukkit.entity;

import org.bukkit.Location;

/** Stand-in for Bukkit's LightningStrike: an entity with the one that is behind it. */
public class LightningStrike extends Entity {
    private final Player by;

    public LightningStrike(Location location, Player by) {
        super(java.util.UUID.randomUUID(), location);
        this.by = by;
    }

    public Player getCausingPlayer() { return by; }
}
