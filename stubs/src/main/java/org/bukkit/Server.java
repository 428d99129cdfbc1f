/*
 * Unlike Bukkit, where Server is an interface implemented by the running server, this is a
 * concrete class that also loads plugins, keeps players and runs command lines for the tests.
 */
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in for a Bukkit server: its folder, worlds, online players, plugins, commands and
 * scheduler. What a person would see is printed to one stream. */
public class Server {
    private final File folder;
    private final PrintStream out;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public void sendMessage(String message) { print(message); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public boolean isOp() { return true; }
    };

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        for (String w : new String[] {"world", "world_nether", "world_the_end"}) world(w);
        Bukkit.setServer(this);
    }

    /** Prints a line as the console shows it. */
    public synchronized void print(String line) { out.println(line); }

    /**
     * Name, version, port and player limit are fixed here, where a real server reports its own
     * build and server.properties.
     */
    public String getName() { return "StandIn"; }
    public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    public int getPort() { return 25565; }
    public int getMaxPlayers() { return 20; }
    public File getWorldContainer() { return folder; }
    public File getUpdateFolderFile() { return new File(folder, "plugins/update"); }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }
    public Player getPlayerExact(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    public Player getPlayer(UUID id) {
        for (Player p : players.values()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    /** The world of that name, made when there is none yet. */
    public World world(String name) { return worlds.computeIfAbsent(name, World::new); }

    public void register(PluginCommand command) { commands.put(command.getName().toLowerCase(Locale.ROOT), command); }

    public void addPlayer(Player p) { players.put(p.getName().toLowerCase(Locale.ROOT), p); }

    public void removePlayer(Player p) { players.remove(p.getName().toLowerCase(Locale.ROOT)); }

    /** Loads each jar in plugins/. */
    public void loadPlugins() {
        File[] jars = new File(folder, "plugins").listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null) return;
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()), jar);
            } catch (Exception e) {
                print("[SEVERE] Could not load " + jar + ": " + e);
            }
        }
    }

    /** Loads one plugin whose plugin.yml and classes the class loader holds. */
    public JavaPlugin load(ClassLoader loader, File jar) throws Exception {
        JavaPlugin plugin = JavaPluginLoader.load(this, loader, jar);
        plugins.add(plugin);
        return plugin;
    }

    public void enablePlugins() {
        for (JavaPlugin p : plugins) {
            print("[INFO] Enabling " + p.getName() + " v" + p.getDescription().getVersion());
            try {
                JavaPluginLoader.setEnabled(p, true);
            } catch (RuntimeException | LinkageError e) {
                print("[SEVERE] Error occurred while enabling " + p.getName() + ": " + e);
                e.printStackTrace(out);
                disable(p);
            }
        }
    }

    /** Disables every plugin and lets their asynchronous work end. */
    public void shutdown() {
        for (JavaPlugin p : plugins) if (p.isEnabled()) disable(p);
        scheduler.shutdown();
    }

    private void disable(JavaPlugin p) {
        print("[INFO] Disabling " + p.getName());
        try {
            JavaPluginLoader.setEnabled(p, false);
        } catch (RuntimeException | LinkageError e) {
            print("[SEVERE] Error occurred while disabling " + p.getName() + ": " + e);
            e.printStackTrace(out);
        }
        scheduler.cancelTasks(p);
        pluginManager.unregister(p);
    }

    /** A command that a plugin runs: printed, then run as if typed. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        // Bukkit does not print a dispatched line like this; the stub prints it so the output
        // shows what a plugin ran.
        print("[dispatched by " + sender.getName() + "] " + line);
        return runCommand(sender, line);
    }

    /** A command line typed by a player or at the console, without its slash. */
    public boolean runCommand(CommandSender sender, String line) {
        // Only commands added through register exist here, so a built-in server command such as
        // help gets the unknown-command answer, unlike on Bukkit.
        String[] words = line.trim().split("\\s+");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
