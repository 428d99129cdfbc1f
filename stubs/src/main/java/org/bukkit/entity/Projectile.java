package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

import org.bukkit.Location;

/** Stand-in for Bukkit's Projectile: an entity with the one that is behind it. */
public class Projectile extends Entity {
    private final ProjectileSource by;

    public Projectile(Location location, ProjectileSource by) {
        super(java.util.UUID.randomUUID(), location);
        this.by = by;
    }

    public ProjectileSource getShooter() { return by; }
}
