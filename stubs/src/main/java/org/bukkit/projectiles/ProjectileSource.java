package org.bukkit.projectiles;

/** Stand-in for Bukkit's ProjectileSource: whatever can launch a projectile. */
public interface ProjectileSource {
}
