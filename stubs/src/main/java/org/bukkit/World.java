package org.bukkit;

/** Stand-in for a Bukkit world: a name and a spawn point. */
public class World {
    private final String name;

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    public Location getSpawnLocation() { return new Location(this, 0, 64, 0); }
}
