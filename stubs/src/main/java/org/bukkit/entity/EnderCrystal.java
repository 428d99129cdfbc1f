/*
 * An interface in Bukkit; here a class with a random id.
 */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

/** Stand-in for Bukkit's EnderCrystal. */
public class EnderCrystal extends Entity {
    public EnderCrystal(Location location) { super(UUID.randomUUID(), location); }
}
