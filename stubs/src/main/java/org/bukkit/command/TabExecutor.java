package org.bukkit.command;

/** Stand-in for Bukkit's TabExecutor: both halves of a command. */
public interface TabExecutor extends CommandExecutor, TabCompleter {
}
