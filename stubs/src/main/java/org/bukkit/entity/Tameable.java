package org.bukkit.entity;

import org.bukkit.Location;

/** Stand-in for Bukkit's Tameable: an entity with the one that is behind it. */
public class Tameable extends Entity {
    private final AnimalTamer by;

    public Tameable(Location location, AnimalTamer by) {
        super(java.util.UUID.randomUUID(), location);
        this.by = by;
    }

    public AnimalTamer getOwner() { return by; }

    public boolean isTamed() { return by != null; }
}
