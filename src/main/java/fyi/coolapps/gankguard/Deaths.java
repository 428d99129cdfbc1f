/*
 * Handles each player death: it finds the killer from the last damage or, failing that, the player
 * credited with the last hit. A death with no other player, a self kill or a death outside guarded
 * worlds only ends the victim's records. For a guarded kill it sets flags for spawn kill,
 * harassment, a provoked fight and a killer with bypass, and only an unprovoked, unbypassed spawn
 * kill or harassment reaches punish. punish keeps the victim's items, sets a shield and
 * protection, adds a strike and applies its step; every guarded kill then ends the victim's
 * records and writes a kills.log entry with its flags.
 */
package fyi.coolapps.gankguard;

import java.util.EnumSet;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;

import fyi.coolapps.gankguard.KillLog.Flag;

/** A player's death: who killed them, whether it was a spawn kill or harassment, what the
 * victim keeps and what the killer gets, and its line in kills.log. */
final class Deaths implements Listener {

    private final GankGuard plugin;
    /**
     * Passed in so that crystal damage can be traced to the player behind it through
     * crystalAttacker.
     */
    private final Protection protection;

    Deaths(GankGuard plugin, Protection protection) {
        this.plugin = plugin;
        this.protection = protection;
    }

    /**
     * HIGH runs after listeners at NORMAL and below, so the kept inventory and cleared drops set
     * in punish are in place for listeners at HIGHEST and MONITOR.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onDeath(PlayerDeathEvent e) {
        Player victim = e.getEntity();
        UUID v = victim.getUniqueId();
        long now = System.currentTimeMillis();
        Records records = plugin.records;
        Settings s = plugin.settings;
        Location at = victim.getLocation();
        EntityDamageEvent last = victim.getLastDamageCause();
        // No last damage cause means no direct killer, so the credit lookup below decides.
        Player direct = last == null ? null : Attackers.of(last, protection::crystalAttacker);
        // With no player behind the last damage, the last player who hit the victim is credited.
        UUID k = direct != null ? direct.getUniqueId() : records.credit(v, now, s.creditSeconds * 1000L);
        // These deaths still end the victim's records through died, but nothing is flagged or
        // logged.
        if (k == null || k.equals(v) || !plugin.guards(at.getWorld())) {
            records.died(v);
            return;
        }
        String world = at.getWorld().getName();
        EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);
        Records.Spawn spawn = records.spawn(v);
        // A spawn kill needs the victim to die within spawnKillSeconds of their recorded spawn and
        // within spawnKillRadius of it in the same world: with 10 seconds, a death 8,000 ms after
        // spawning counts if near enough.
        if (s.spawnKill && spawn != null && now - spawn.at <= s.spawnKillSeconds * 1000L
                && spawn.near(world, at.getX(), at.getY(), at.getZ(), s.spawnKillRadius)) {
            flags.add(Flag.SPAWN_KILL);
        }
        // addKill sits on the left of the &&, so the kill is counted even with harassment off; the
        // returned count is compared with harassKills.
        if (records.addKill(k, v, now, s.harassMinutes * 60_000L) >= s.harassKills && s.harassment) {
            flags.add(Flag.HARASSMENT);
        }
        // Read before died() below ends the fight.
        if (s.ignoreProvoked && v.equals(records.fightStarter(k, v, now))) {
            flags.add(Flag.PROVOKED);
        }
        // getPlayer gives null for an offline killer, such as one credited after logging out; then
        // there is no bypass check and no warning in punish.
        Player killer = Bukkit.getPlayer(k);
        if (killer != null && killer.hasPermission("gankguard.bypass")) {
            flags.add(Flag.BYPASS);
        }
        // Provoked and bypass cancel the punishment but their flags still go into the log entry.
        if ((flags.contains(Flag.SPAWN_KILL) || flags.contains(Flag.HARASSMENT))
                && !flags.contains(Flag.PROVOKED) && !flags.contains(Flag.BYPASS)) {
            punish(e, k, killer, flags, now);
        }
        // died comes after punish, so the strike and shield work above still sees the victim's
        // current records.
        records.died(v);
        // The size cap in bytes: 5 megabytes give 5 × 1024 × 1024 = 5,242,880.
        plugin.kills.add(new KillLog.Entry(now, world, at.getBlockX(), at.getBlockY(), at.getBlockZ(),
                k, records.nameOf(k), v, victim.getName(), flags), s.log, s.logMaxMegabytes * 1024L * 1024L);
    }

    /** What a spawn kill or harassment brings: the victim's items and levels kept, a shield
     * and a longer protection for the victim, a strike and its step for the killer. */
    private void punish(PlayerDeathEvent e, UUID k, Player killer, EnumSet<Flag> flags, long now) {
        Settings s = plugin.settings;
        Records records = plugin.records;
        Player victim = e.getEntity();
        UUID v = victim.getUniqueId();
        boolean harassed = flags.contains(Flag.HARASSMENT);
        String killerName = records.nameOf(k);
        String what = harassed ? plugin.t("gank.harassment", "harassment") : plugin.t("gank.spawn-kill", "a spawn kill");
        StringBuilder told = new StringBuilder(plugin.t("victim.gank", "{killer} killed you: that was {what}.",
                "killer", killerName, "what", what));
        if ((flags.contains(Flag.SPAWN_KILL) && s.spawnKillKeepItems) || (harassed && s.harassKeepItems)) {
            // A server drops what is left in the drops even when the inventory is kept.
            e.setKeepInventory(true);
            e.setKeepLevel(true);
            e.getDrops().clear();
            e.setDroppedExp(0);
            // Added to the same flags set, so KEPT_ITEMS appears in the log entry onDeath writes
            // after punish returns.
            flags.add(Flag.KEPT_ITEMS);
            told.append(' ').append(plugin.t("victim.kept", "You keep your items and levels."));
        }
        // Shields come only from harassment, never from a spawn kill alone.
        if (harassed && s.shieldMinutes > 0) {
            records.shield(v, k, now + s.shieldMinutes * 60_000L);
            told.append(' ').append(plugin.t("victim.shield", "{killer} cannot hurt you for {time}.",
                    "killer", killerName, "time", Times.format(s.shieldMinutes * 60_000L)));
        }
        records.nextProtection(v, s.protectAfterGank);
        told.append(' ').append(plugin.t("victim.protect", "Your respawn is protected for {time}.",
                "time", Times.format(s.protectAfterGank * 1000L)));
        victim.sendMessage(told.toString());

        // The new strike count within the forget window picks the step; a null step means no
        // alert, block or commands, though the warning can still be sent.
        int strikes = records.strike(k, now, s.forgetMinutes * 60_000L);
        Settings.Step step = s.stepFor(strikes);
        String count = String.valueOf(strikes);
        if (step != null && step.alertStaff) {
            String alert = plugin.t("alert", "{killer} killed {victim}: {what}, strike {strikes}.",
                    "killer", killerName, "victim", victim.getName(), "what", what, "strikes", count);
            plugin.getLogger().info(alert);
            for (Player staff : Bukkit.getOnlinePlayers()) {
                if (staff.hasPermission("gankguard.alerts")) {
                    staff.sendMessage(alert);
                }
            }
        }
        if (step != null && step.blockMinutes > 0) {
            // The block's end time: 15 minutes give now + 900,000 ms.
            records.block(k, now + step.blockMinutes * 60_000L);
        }
        if (s.warnKiller && killer != null) {
            String warning = plugin.t("warn", "That was {what} on {victim}: strike {strikes}.",
                    "what", what, "victim", victim.getName(), "strikes", count);
            // Read after block, so the warning tells of a block just set or one still running from
            // before.
            long blocked = records.blockedLeft(k, now);
            if (blocked > 0) {
                warning += " " + plugin.t("warn.blocked", "You may not attack players for {time}.",
                        "time", Times.format(blocked));
            }
            killer.sendMessage(warning);
        }
        if (step != null) {
            for (String command : step.commands) {
                // Run as the console with {player} as the killer's name, {victim} and {strikes}
                // filled in.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("{player}", killerName)
                        .replace("{victim}", victim.getName()).replace("{strikes}", count));
            }
        }
    }
}
