package org.bukkit.command;

/** Stand-in for Bukkit's ConsoleCommandSender: the server's console, which may do anything. */
public interface ConsoleCommandSender extends CommandSender {
}
