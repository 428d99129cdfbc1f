package org.bukkit.entity;

import org.bukkit.Location;

/** Stand-in for Bukkit's TNTPrimed: an entity with the one that is behind it. */
public class TNTPrimed extends Entity {
    private final Entity by;

    public TNTPrimed(Location location, Entity by) {
        super(java.util.UUID.randomUUID(), location);
        this.by = by;
    }

    public Entity getSource() { return by; }
}
