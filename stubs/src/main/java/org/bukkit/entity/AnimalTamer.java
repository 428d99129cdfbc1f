package org.bukkit.entity;

import java.util.UUID;

/** Stand-in for Bukkit's AnimalTamer: who can own a pet. */
public interface AnimalTamer {
    String getName();
    UUID getUniqueId();
}
