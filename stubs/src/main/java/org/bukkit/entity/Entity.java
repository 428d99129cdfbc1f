package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;

/** Stand-in for Bukkit's Entity: an id, a place and the last damage it took. */
public class Entity {
    private final UUID id;
    private Location location;
    private EntityDamageEvent lastDamage;

    public Entity(UUID id, Location location) {
        this.id = id;
        this.location = location;
    }

    public UUID getUniqueId() { return id; }
    public Location getLocation() { return location; }
    public World getWorld() { return location.getWorld(); }
    /** Moves the entity; the stand-in server fires the teleport event itself first. */
    public boolean teleport(Location to) { location = to; return true; }
    public EntityDamageEvent getLastDamageCause() { return lastDamage; }
    public void setLastDamageCause(EntityDamageEvent event) { lastDamage = event; }
}
