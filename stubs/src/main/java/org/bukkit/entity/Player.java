package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.projectiles.ProjectileSource;

/** Stand-in for Bukkit's Player: a name, operator or not, the permissions granted to it, and
 * what is said to it printed on the stand-in server's console. */
public class Player extends Entity implements CommandSender, AnimalTamer, ProjectileSource {
    private final Server server;
    private final String name;
    private final boolean op;
    private final Set<String> granted = new HashSet<>();
    private final Spigot spigot = new Spigot();

    public Player(Server server, String name, boolean op, Location location) {
        // Offline-mode servers derive the id from the name, so a player keeps it across joins.
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), location);
        this.server = server;
        this.name = name;
        this.op = op;
    }

    @Override public String getName() { return name; }
    @Override public boolean isOp() { return op; }
    @Override public void sendMessage(String message) { server.print("[" + name + "] " + message); }

    /** A granted permission, else its default from plugin.yml. */
    @Override
    public boolean hasPermission(String permission) {
        return granted.contains(permission) || server.getPluginManager().byDefault(permission, op);
    }

    /** The stand-in server's "perm" line. */
    public void grant(String permission) { granted.add(permission); }

    public Spigot spigot() { return spigot; }

    /** Spigot's chat calls on a player. */
    public class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            StringBuilder text = new StringBuilder();
            for (BaseComponent c : components) text.append(c.toPlainText());
            server.print("[" + name + (position == ChatMessageType.ACTION_BAR ? " action bar] " : "] ") + text);
        }
    }
}
