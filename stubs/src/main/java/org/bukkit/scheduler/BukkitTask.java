package org.bukkit.scheduler;

/** Stand-in for Bukkit's BukkitTask: a scheduled task that can be cancelled. */
public interface BukkitTask {
    void cancel();
    boolean isCancelled();
}
