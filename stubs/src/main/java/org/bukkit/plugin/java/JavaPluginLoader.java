package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;

/** Stand-in for Bukkit's JavaPluginLoader: makes a plugin from the plugin.yml its class loader holds. */
public final class JavaPluginLoader {
    private JavaPluginLoader() {}

    /** @param file the plugin's jar, or null when its classes are on the class path (tests) */
    public static JavaPlugin load(Server server, ClassLoader loader, File file) throws IOException, ReflectiveOperationException {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("no plugin.yml in " + file);
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.server = server;
        plugin.description = description;
        plugin.file = file;
        plugin.classLoader = loader;
        // Bukkit takes the folder beside the plugin's jar instead.
        plugin.dataFolder = new File(new File(server.getWorldContainer(), "plugins"), description.getName());
        String name = description.getName();
        plugin.logger = Logger.getAnonymousLogger();
        plugin.logger.setUseParentHandlers(false);
        plugin.logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { server.print("[" + r.getLevel() + "] [" + name + "] " + r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        for (String command : description.getCommands().keySet()) server.register(new PluginCommand(command, plugin));
        server.getPluginManager().addPermissions(description);
        return plugin;
    }

    /** Enables or disables the plugin, calling onEnable or onDisable. */
    public static void setEnabled(JavaPlugin plugin, boolean on) {
        if (plugin.enabled == on) return;
        plugin.enabled = on;
        // Exceptions from onEnable or onDisable reach the caller; Bukkit catches and logs them,
        // and disabling there also cancels the plugin's tasks and unregisters its listeners.
        if (on) plugin.onEnable(); else plugin.onDisable();
    }
}
