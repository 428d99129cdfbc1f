/*
 * Gives players a timed window of protection from PvP after a join, respawn, teleport or portal,
 * and cancels hits from players that it, a PvP block or a shield keeps off. All state sits in
 * plugin.records and is keyed by player UUID, with wall-clock millisecond timestamps. onDamage
 * runs at HIGH priority and decides whether to cancel. onHit runs at MONITOR and skips cancelled
 * events, so it records only hits that landed; these feed the combat checks that later deny join
 * and teleport protection. second() is the tick that counts down and ends expired protection, and
 * crystal hits are stored so a crystal's explosion can be traced back to a player through
 * crystalAttacker.
 */
package fyi.coolapps.gankguard;

import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/** Protection from players after a respawn, join, teleport or portal, and the hits that it, a
 * PvP block or a shield cancels. */
final class Protection implements Listener {

    /**
     * Source of the records, the settings, the translated messages and the guarded-world rule.
     */
    private final GankGuard plugin;

    Protection(GankGuard plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        UUID id = p.getUniqueId();
        long now = System.currentTimeMillis();
        Records records = plugin.records;
        records.name(id, p.getName());
        Location at = p.getLocation();
        // A join counts as a spawn, just as a respawn does, so the join point is stored the same
        // way.
        records.spawned(id, at.getWorld().getName(), at.getX(), at.getY(), at.getZ(), now);
        // Taken whatever the settings say, so that an old mark never outlives this join.
        boolean leftInCombat = records.takeLeftInCombat(id);
        // Either a quit during a fight or a combat window that is still open denies protection.
        // For example, a player hit just before quitting rejoins with none, as ProtectionTest
        // checks.
        if (plugin.settings.onJoin && !leftInCombat && !inCombat(id, now)) {
            protect(p, at.getWorld(), plugin.settings.protectSeconds, now);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        // The combat window goes along in milliseconds; 1000L keeps the product in long arithmetic
        // so a large setting cannot overflow an int.
        plugin.records.quit(e.getPlayer().getUniqueId(), System.currentTimeMillis(),
                plugin.settings.notAfterCombatSeconds * 1000L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent e) {
        Player p = e.getPlayer();
        long now = System.currentTimeMillis();
        // Uses the event's respawn location rather than the player's current one, because the
        // player has not yet been moved there when the event fires.
        Location at = e.getRespawnLocation();
        plugin.records.spawned(p.getUniqueId(), at.getWorld().getName(), at.getX(), at.getY(), at.getZ(), now);
        // After a gank the victim's next protection is the longer one set aside for it.
        Integer next = plugin.records.takeNextProtection(p.getUniqueId());
        // Null means no gank-length protection is waiting, so the usual length applies; taking the
        // value also consumes it.
        protect(p, at.getWorld(), next == null ? plugin.settings.protectSeconds : next, now);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent e) {
        // Command and plugin teleports follow onTeleport, and the three portal causes follow
        // onPortal. Every other cause, such as an ender pearl, never protects.
        boolean on = switch (e.getCause()) {
            case COMMAND, PLUGIN -> plugin.settings.onTeleport;
            case NETHER_PORTAL, END_PORTAL, END_GATEWAY -> plugin.settings.onPortal;
            default -> false;
        };
        long now = System.currentTimeMillis();
        if (on && !inCombat(e.getPlayer().getUniqueId(), now)) {
            // The destination's world is checked, so protection depends on where the player
            // arrives.
            protect(e.getPlayer(), e.getTo().getWorld(), plugin.settings.protectSeconds, now);
        }
    }

    /** Cancels a player's hit on a protected player, or one that a PvP block or a shield keeps
     * off; an attack ends the attacker's own protection when the settings say so. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        long now = System.currentTimeMillis();
        // Crystal damage has no direct player source, so crystalAttacker is passed in to trace it.
        Player attacker = Attackers.of(e, this::crystalAttacker);
        Records records = plugin.records;
        // A crystal being hit is only recorded, never cancelled here.
        if (e.getEntity() instanceof EnderCrystal crystal) {
            // Remembered so that the crystal's explosion is credited to whoever set it off.
            if (attacker != null) {
                records.crystalHit(crystal.getUniqueId(), attacker.getUniqueId(), now);
            }
            return;
        }
        // Self-damage, such as a player's own arrow, and damage in unguarded worlds are left
        // alone.
        if (!(e.getEntity() instanceof Player victim) || attacker == null || attacker.equals(victim)
                || !plugin.guards(victim.getWorld())) {
            return;
        }
        UUID a = attacker.getUniqueId();
        UUID v = victim.getUniqueId();
        // A PvP block and a shield both return before the attacker's protection is ended, so a
        // refused hit does not cost the attacker their protection.
        long blocked = records.blockedLeft(a, now);
        if (blocked > 0) {
            cancel(e, attacker, now, plugin.t("blocked.hit", "You may not attack players for {time}.",
                    "time", Times.format(blocked)));
            return;
        }
        // A shield is per pair: the victim is shielded only against this attacker.
        long shield = records.shieldLeft(v, a, now);
        if (shield > 0) {
            cancel(e, attacker, now, plugin.t("shield.hit", "{player} is shielded from you for {time}.",
                    "player", victim.getName(), "time", Times.format(shield)));
            return;
        }
        // This runs even when the victim's protection then cancels the hit. For example, if two
        // players who both just joined trade blows, the first striker loses protection and the
        // other keeps theirs.
        if (plugin.settings.endOnAttack && records.endProtection(a, now)) {
            attacker.sendMessage(plugin.t("protection.ended-attack", "You attacked, so your protection has ended."));
        }
        long left = records.protectionLeft(v, now);
        if (left > 0) {
            cancel(e, attacker, now, plugin.t("protection.hit", "{player} is protected for {time}.",
                    "player", victim.getName(), "time", Times.format(left)));
        }
    }

    /** A hit that lands is part of a fight. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageEvent e) {
        if (e.getEntity() instanceof Player victim && plugin.guards(victim.getWorld())) {
            Player attacker = Attackers.of(e, this::crystalAttacker);
            if (attacker != null && !attacker.equals(victim)) {
                plugin.records.hit(attacker.getUniqueId(), victim.getUniqueId(), System.currentTimeMillis());
            }
        }
    }

    /** Each second: the time left on each protected player's action bar, or the end told. */
    void second() {
        long now = System.currentTimeMillis();
        for (UUID id : plugin.records.protectedPlayers()) {
            // A null player is offline, yet their protection still expires; they are just not
            // told.
            Player p = Bukkit.getPlayer(id);
            long left = plugin.records.protectionLeft(id, now);
            if (left > 0) {
                if (p != null && plugin.settings.actionBar) {
                    p.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(
                            plugin.t("protection.bar", "Protected from PvP: {time}", "time", Times.format(left))));
                }
                continue;
            }
            // Time is up, so the protection is ended in the records and an online player is told.
            plugin.records.endProtection(id, now);
            if (p != null) {
                p.sendMessage(plugin.t("protection.over", "Your protection has ended."));
            }
        }
    }

    /**
     * Returns null when no hit on the crystal is recorded, or when the player who hit it is
     * offline.
     */
    Player crystalAttacker(EnderCrystal crystal) {
        UUID id = plugin.records.crystalAttacker(crystal.getUniqueId(), System.currentTimeMillis());
        return id == null ? null : Bukkit.getPlayer(id);
    }

    private boolean inCombat(UUID id, long now) {
        return plugin.records.inCombat(id, now, plugin.settings.notAfterCombatSeconds * 1000L);
    }

    private void protect(Player p, World world, int seconds, long now) {
        // Zero or negative seconds disable protection, as the tests' protection.seconds 0 does. An
        // unguarded world also gives none.
        if (seconds > 0 && plugin.guards(world)) {
            plugin.records.protect(p.getUniqueId(), now + seconds * 1000L);
            p.sendMessage(plugin.t("protection.start", "You are protected from PvP for {time}.",
                    "time", Times.format(seconds * 1000L)));
        }
    }

    /** Cancels the hit and tells the attacker why, at most once a second. */
    private void cancel(EntityDamageEvent e, Player attacker, long now, String why) {
        e.setCancelled(true);
        // The throttle is per attacker, so ProtectionTest's seven cancelled hits in a row yield a
        // single notice.
        if (plugin.records.notice(attacker.getUniqueId(), now)) {
            attacker.sendMessage(why);
        }
    }
}
