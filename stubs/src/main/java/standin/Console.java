package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.ItemStack;

/**
 * The stand-in Minecraft server's console: it loads the plugin jars in plugins/, ticks 20 times
 * a second, and turns each line typed into what players would do (see README.md). A test drives
 * it the same way, in process, through {@link #line}.
 */
public final class Console {
    private static final double MAX_HEALTH = 20;

    private final Server server;
    /**
     * Health is kept here, since this Player has no getHealth or setHealth, unlike Bukkit's.
     */
    private final Map<Player, Double> health = new HashMap<>();
    private boolean stopped;

    public Console(Server server) { this.server = server; }

    public Server server() { return server; }

    public boolean stopped() { return stopped; }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), new PrintStream(System.out, true, StandardCharsets.UTF_8));
        server.loadPlugins();
        server.enablePlugins();
        server.print("Done. Type a line, or stop.");
        Console console = new Console(server);
        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) typed.add(l);
            } catch (Exception ignored) {
                // The console closed.
            }
            typed.add("stop");
        }, "console reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (!console.stopped()) {
            String l = typed.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (l != null) {
                console.line(l);
                continue;
            }
            server.getScheduler().tick();
            next += 50_000_000L;
        }
        System.exit(0);
    }

    /** Runs one console line. */
    public void line(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty()) return;
        try {
            switch (w[0]) {
                case "join" -> join(w[1], w.length > 2 && w[2].equals("op"));
                case "quit" -> quit(player(w[1]));
                case "perm" -> player(w[1]).grant(w[2]);
                case "respawn" -> respawn(player(w[1]));
                case "hit" -> hit(player(w[1]), player(w[2]), kind(w), damage(w, 4));
                case "kill" -> hit(player(w[1]), player(w[2]), kind(w), -1);
                case "hurt" -> damage(new EntityDamageEvent(player(w[1]), DamageCause.valueOf(w[2].toUpperCase()),
                        damage(w, 4)), w[2]);
                case "tp" -> tp(player(w[1]), new Location(server.world(w[2]), Double.parseDouble(w[3]),
                        Double.parseDouble(w[4]), Double.parseDouble(w[5])), w.length > 6 && w[6].equals("portal"));
                case "as" -> server.runCommand(player(w[1]), String.join(" ", Arrays.copyOfRange(w, 2, w.length)));
                case "wait" -> pass(Double.parseDouble(w[1]));
                case "stop" -> {
                    server.shutdown();
                    stopped = true;
                }
                default -> server.runCommand(server.getConsoleSender(), line.trim());
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            server.print("Cannot do \"" + line.trim() + "\": " + e.getMessage());
        }
    }

    /** The kind of hit among the words after the victim, melee when none is named. */
    private static String kind(String[] w) {
        for (int i = 3; i < w.length; i++) if (!w[i].matches("[0-9.]+")) return w[i];
        return "melee";
    }

    /** The damage among the words after the victim. */
    private static double damage(String[] w, double otherwise) {
        for (int i = 3; i < w.length; i++) if (w[i].matches("[0-9.]+")) return Double.parseDouble(w[i]);
        return otherwise;
    }

    /** Lets the seconds pass, ticking 20 times a second. */
    public void pass(double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        for (long next = System.nanoTime(); next < end; next += 50_000_000L) {
            server.getScheduler().tick();
            long sleep = next + 50_000_000L - System.nanoTime();
            if (sleep > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(sleep);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private void join(String name, boolean op) {
        Player p = new Player(server, name, op, server.world("world").getSpawnLocation());
        server.addPlayer(p);
        health.put(p, MAX_HEALTH);
        // Printed before the event, so no listener can change or hide it, as setJoinMessage does
        // on Bukkit.
        server.print(name + " joined the game" + (op ? " (operator)" : ""));
        server.getPluginManager().callEvent(new PlayerJoinEvent(p, name + " joined the game"));
    }

    private void quit(Player p) {
        server.getPluginManager().callEvent(new PlayerQuitEvent(p, p.getName() + " left the game"));
        server.removePlayer(p);
        health.remove(p);
        server.print(p.getName() + " left the game");
    }

    private void respawn(Player p) {
        Location at = p.getWorld().getSpawnLocation();
        server.getPluginManager().callEvent(new PlayerRespawnEvent(p, at));
        // The player always goes to the world spawn; on Bukkit a listener can change that with
        // setRespawnLocation.
        p.teleport(at);
        health.put(p, MAX_HEALTH);
        server.print(p.getName() + " respawned in " + at.getWorld().getName());
    }

    private void tp(Player p, Location to, boolean portal) {
        PlayerTeleportEvent e = new PlayerTeleportEvent(p, p.getLocation(), to, portal ? TeleportCause.NETHER_PORTAL : TeleportCause.COMMAND);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) {
            server.print("teleport of " + p.getName() + " cancelled");
            return;
        }
        p.teleport(to);
        server.print(p.getName() + " is now at " + to.getWorld().getName() + " " + to.getBlockX() + " " + to.getBlockY() + " " + to.getBlockZ());
    }

    /** A hit of one player on another, dealt by the attacker's hand or by what the kind names.
     * A damage below zero is the victim's whole health. */
    private void hit(Player attacker, Player victim, String kind, double damage) {
        double amount = damage < 0 ? health.getOrDefault(victim, MAX_HEALTH) : damage;
        Location at = victim.getLocation();
        Entity damager;
        DamageCause cause;
        switch (kind) {
            case "melee" -> { damager = attacker; cause = DamageCause.ENTITY_ATTACK; }
            case "arrow" -> { damager = new Projectile(at, attacker); cause = DamageCause.PROJECTILE; }
            case "tnt" -> { damager = new TNTPrimed(at, attacker); cause = DamageCause.ENTITY_EXPLOSION; }
            case "wolf" -> { damager = new Tameable(at, attacker); cause = DamageCause.ENTITY_ATTACK; }
            case "cloud" -> { damager = new AreaEffectCloud(at, attacker); cause = DamageCause.MAGIC; }
            case "lightning" -> { damager = new LightningStrike(at, attacker); cause = DamageCause.LIGHTNING; }
            case "crystal" -> {
                // The attacker strikes the crystal first; its explosion then reaches the victim.
                damager = new EnderCrystal(at);
                server.getPluginManager().callEvent(new EntityDamageByEntityEvent(attacker, damager, DamageCause.ENTITY_ATTACK, 1));
                cause = DamageCause.ENTITY_EXPLOSION;
            }
            default -> throw new IllegalArgumentException("no such kind of hit: " + kind);
        }
        damage(new EntityDamageByEntityEvent(damager, victim, cause, amount), attacker.getName() + " (" + kind + ")");
    }

    private void damage(EntityDamageEvent e, String by) {
        Player victim = (Player) e.getEntity();
        if (!health.containsKey(victim) || health.get(victim) <= 0) {
            server.print(victim.getName() + " is dead; respawn first");
            return;
        }
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) {
            server.print("hit on " + victim.getName() + " by " + by + " cancelled");
            return;
        }
        victim.setLastDamageCause(e);
        double left = Math.max(0, health.get(victim) - e.getDamage());
        health.put(victim, left);
        server.print("hit on " + victim.getName() + " by " + by + " dealt " + e.getDamage() + ", health " + left);
        if (left > 0) return;
        List<ItemStack> drops = new ArrayList<>(List.of(new ItemStack()));
        // A fixed 7 experience; a real server drops seven per level, up to 100.
        PlayerDeathEvent death = new PlayerDeathEvent(victim, drops, 7, victim.getName() + " died");
        server.getPluginManager().callEvent(death);
        server.print(victim.getName() + " died: items " + (drops.isEmpty() && death.getKeepInventory() ? "kept" : "dropped")
                + ", levels " + (death.getKeepLevel() ? "kept" : "dropped"));
    }
}
