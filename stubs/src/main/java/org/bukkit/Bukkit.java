/*
 * Each static call goes to the server last passed to setServer; until one is set, getServer
 * returns null and every other call throws NullPointerException.
 */
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in for Bukkit's static front: each call goes to the one running {@link Server}. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /** Unlike Bukkit's, a later server may replace the first, so tests can start one each. */
    public static void setServer(Server s) { server = s; }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static Player getPlayer(UUID id) { return server.getPlayer(id); }

    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatchCommand(sender, line); }

    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }

    public static File getUpdateFolderFile() { return server.getUpdateFolderFile(); }

    public static String getBukkitVersion() { return server.getBukkitVersion(); }

    public static List<World> getWorlds() { return server.getWorlds(); }
}
