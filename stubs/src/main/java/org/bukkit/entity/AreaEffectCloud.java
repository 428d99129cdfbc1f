package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

import org.bukkit.Location;

/** Stand-in for Bukkit's AreaEffectCloud: an entity with the one that is behind it. */
public class AreaEffectCloud extends Entity {
    private final ProjectileSource by;

    public AreaEffectCloud(Location location, ProjectileSource by) {
        super(java.util.UUID.randomUUID(), location);
        this.by = by;
    }

    public ProjectileSource getSource() { return by; }
}
