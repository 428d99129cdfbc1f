/*
 * Serves the staff command /gankguard and its tab completion. onCommand checks the gankguard.admin
 * permission, lowercases the first word and hands off to one handler per subcommand, with no word
 * showing the status. The handlers read and change the plugin's shared Records, KillLog, settings,
 * License and Telemetry through the plugin object, and every text goes through plugin.t so the
 * configured language applies. Player arguments are resolved by player(), which sends its own
 * error, so a caller only stops on null. The worlds and license handlers rewrite config.yml and
 * then call loadSettings so the running settings match the file; license network work runs off the
 * server thread and replies on it.
 */
package fyi.coolapps.gankguard;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

/** /gankguard, for staff: the state, reload, the kill log, a player's records, protection,
 * pardons, shields, the worlds list, the license and telemetry. */
final class Commands implements TabExecutor {

    /**
     * The order here is the order shown by usage() and offered by tab completion; a name added
     * here without a case in onCommand falls to the usage text.
     */
    private static final List<String> SUBCOMMANDS = List.of("reload", "log", "info", "protect", "pardon",
            "unshield", "worlds", "license", "telemetry");
    /**
     * Numeric pattern to the minute in the server's default zone, used for kill times, the last
     * license check and the last telemetry report; Locale.ROOT keeps the output the same on any
     * server locale.
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT)
            .withZone(ZoneId.systemDefault());

    /**
     * Read again on each call (records, settings, license) rather than cached, so the settings
     * object that a reload swaps in is what every handler sees.
     */
    private final GankGuard plugin;

    Commands(GankGuard plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true after the denial keeps the server from also printing the command's usage
        // from plugin.yml; the same permission gates the completions.
        if (!sender.hasPermission("gankguard.admin")) {
            sender.sendMessage(plugin.t("cmd.denied", "You may not use this command."));
            return true;
        }
        // No argument becomes the empty string, which selects the status view; lowercasing with
        // Locale.ROOT lets "RELOAD" match "reload" whatever the server locale.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // One timestamp for the whole command, so every remaining time in a reply is measured from
        // the same instant.
        long now = System.currentTimeMillis();
        Records records = plugin.records;
        switch (sub) {
            case "" -> status(sender, now);
            case "reload" -> {
                plugin.reload();
                sender.sendMessage(plugin.t("cmd.reloaded", "config.yml read again."));
            }
            case "log" -> log(sender, args);
            case "info" -> {
                UUID id = player(sender, args, 1);
                if (id != null) info(sender, id, now);
            }
            case "protect" -> {
                UUID id = player(sender, args, 1);
                if (id == null) return true;
                int seconds;
                // A missing third word and a non-number both become -1 so one message covers them:
                // "protect Alex 90" gives 90, "protect Alex" gives -1 and the reply asks for
                // seconds.
                try {
                    seconds = Integer.parseInt(args[2]);
                } catch (IndexOutOfBoundsException | NumberFormatException e) {
                    seconds = -1;
                }
                if (seconds < 0) {
                    sender.sendMessage(plugin.t("cmd.seconds", "Give the seconds as a whole number, 0 or more."));
                    return true;
                }
                // 0 ends the protection; the timer tells the player.
                records.setProtection(id, now + seconds * 1000L);
                // The seconds are widened to long before the multiplication, so a large int count
                // cannot overflow; 90 seconds is formatted from 90,000 ms.
                sender.sendMessage(seconds == 0
                        ? plugin.t("cmd.unprotected", "{player} is no longer protected.", "player", records.nameOf(id))
                        : plugin.t("cmd.protected", "{player} is protected for {time}.",
                                "player", records.nameOf(id), "time", Times.format(seconds * 1000L)));
            }
            case "pardon" -> {
                UUID id = player(sender, args, 1);
                if (id == null) return true;
                records.pardon(id);
                sender.sendMessage(plugin.t("cmd.pardoned", "{player} is pardoned: no strikes, PvP block or shields against them.",
                        "player", records.nameOf(id)));
            }
            case "unshield" -> {
                UUID victim = player(sender, args, 1);
                // The killer is looked up only after the victim is found, so an unknown victim
                // gives a single message, and a null killer then also covers a null victim with
                // one check.
                UUID killer = victim == null ? null : player(sender, args, 2);
                if (killer == null) return true;
                // Name and value pairs in the order plugin.t reads them, shared by both possible
                // replies.
                String[] names = {"victim", records.nameOf(victim), "killer", records.nameOf(killer)};
                sender.sendMessage(records.endShield(victim, killer, now)
                        ? plugin.t("cmd.unshielded", "{killer} can hurt {victim} again.", names)
                        : plugin.t("cmd.no-shield", "{victim} has no shield against {killer}.", names));
            }
            case "worlds" -> worlds(sender, args);
            case "license" -> license(sender, args);
            case "telemetry" -> telemetry(sender, now);
            // An unknown subcommand only shows the usage line.
            default -> sender.sendMessage(usage());
        }
        return true;
    }

    private void status(CommandSender sender, long now) {
        Records records = plugin.records;
        List<String> shown = new ArrayList<>();
        for (UUID id : records.protectedPlayers()) {
            long left = records.protectionLeft(id, now);
            // Players still listed whose protection has run out (0 or less left) are skipped, so a
            // name appears only with time remaining.
            if (left > 0) shown.add(records.nameOf(id) + " (" + Times.format(left) + ")");
        }
        sender.sendMessage("GankGuard v" + plugin.version() + " - " + plugin.license.tier().label);
        sender.sendMessage(plugin.t("cmd.status", "Protected: {players}. Shields: {shields}. PvP blocks: {blocks}.",
                "players", listed(shown),
                "shields", String.valueOf(records.activeShields(now)), "blocks", String.valueOf(records.activeBlocks(now))));
        sender.sendMessage(usage());
    }

    /**
     * Shows at most the first ten entries kills.find returns, for one named player or, with no
     * name given, for everyone; an unknown name stops here after player() has replied.
     */
    private void log(CommandSender sender, String[] args) {
        UUID who = null;
        if (args.length > 1) {
            who = player(sender, args, 1);
            if (who == null) return;
        }
        List<KillLog.Entry> entries = plugin.kills.find(who);
        // The empty message does not return; the loop below simply runs over an empty sublist.
        if (entries.isEmpty()) {
            sender.sendMessage(plugin.t("cmd.log-empty", "No kills logged."));
        }
        // Math.min keeps subList in range when fewer than ten entries exist: 3 entries give
        // subList(0, 3).
        for (KillLog.Entry e : entries.subList(0, Math.min(10, entries.size()))) {
            List<String> flags = new ArrayList<>();
            for (KillLog.Flag f : e.flags) flags.add(f.word);
            // One line per kill: time, world, block coordinates, killer > victim, then the flag
            // words in brackets only when any flag is set.
            sender.sendMessage(WHEN.format(Instant.ofEpochMilli(e.at)) + " " + e.world + " " + e.x + " " + e.y + " " + e.z
                    + " " + e.killerName + " > " + e.victimName + (flags.isEmpty() ? "" : " [" + String.join(",", flags) + "]"));
        }
    }

    private void info(CommandSender sender, UUID id, long now) {
        Records records = plugin.records;
        // The forget window in milliseconds that strikes are counted over: 30 minutes give
        // 1,800,000 ms; the same minutes are printed beside the count.
        long forget = plugin.settings.forgetMinutes * 60_000L;
        String none = plugin.t("cmd.none", "none");
        long left = records.protectionLeft(id, now);
        long blocked = records.blockedLeft(id, now);
        sender.sendMessage(plugin.t("cmd.info", "{player}: protection {protection}, strikes {strikes} (last {minutes}m), PvP block {block}.",
                "player", records.nameOf(id), "protection", left > 0 ? Times.format(left) : none,
                "strikes", String.valueOf(records.strikes(id, now, forget)), "minutes", String.valueOf(plugin.settings.forgetMinutes),
                "block", blocked > 0 ? Times.format(blocked) : none));
        // Two views of shields: the players this one is shielded from, then the players kept away
        // from this one.
        sender.sendMessage(plugin.t("cmd.shields-of", "Shielded from: {list}.", "list", shields(records.shieldsOf(id, now))));
        sender.sendMessage(plugin.t("cmd.shields-against", "Kept away from: {list}.", "list", shields(records.shieldsAgainst(id, now))));
    }

    /**
     * Turns a map of player ids to times into "name (time)" items; each value goes straight to
     * Times.format, and an empty map gives the "none" text through listed.
     */
    private String shields(Map<UUID, Long> shields) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<UUID, Long> e : shields.entrySet()) {
            out.add(plugin.records.nameOf(e.getKey()) + " (" + Times.format(e.getValue()) + ")");
        }
        return listed(out);
    }

    /** The items joined by commas, or "none". */
    private String listed(List<String> items) {
        return items.isEmpty() ? plugin.t("cmd.none", "none") : String.join(", ", items);
    }

    private String usage() {
        // The subcommands joined by "|" fill the brackets, e.g. "Usage: /gankguard
        // [reload|log|info|...]".
        return plugin.t("cmd.usage", "Usage: /gankguard [{subcommands}]", "subcommands", String.join("|", SUBCOMMANDS));
    }

    private void worlds(CommandSender sender, String[] args) {
        WorldRule rule = plugin.settings.worlds;
        // Anything but "add <world>" or "remove <world>" only shows the current rule: ONLY mode
        // lists the guarded worlds, any other mode the excepted ones.
        if (args.length < 3 || !(args[1].equalsIgnoreCase("add") || args[1].equalsIgnoreCase("remove"))) {
            String list = listed(rule.list);
            sender.sendMessage(rule.mode == WorldRule.Mode.ONLY
                    ? plugin.t("cmd.worlds-only", "Guarded: only {list}.", "list", list)
                    : plugin.t("cmd.worlds-except", "Guarded: every world except {list}.", "list", list));
            return;
        }
        // A copy is edited, so the live rule keeps its list until the written file is read back
        // in.
        List<String> list = new ArrayList<>(rule.list);
        // Removing every case-insensitive match first stops duplicates and lets add change a
        // name's case: adding "Nether" to [world, nether] gives [world, Nether]; remove ends here
        // with the name gone.
        list.removeIf(args[2]::equalsIgnoreCase);
        if (args[1].equalsIgnoreCase("add")) list.add(args[2]);
        File config = new File(plugin.getDataFolder(), "config.yml");
        try {
            // ConfigText.withWorlds returns the whole new file text; null is taken as no worlds
            // list to edit, and the file is written only after a non-null result, so that case
            // leaves config.yml untouched.
            String text = ConfigText.withWorlds(Files.readString(config.toPath(), StandardCharsets.UTF_8), list);
            if (text == null) {
                sender.sendMessage(plugin.t("cmd.worlds-missing",
                        "config.yml has no worlds list to edit: add a worlds: section with a list: under it."));
                return;
            }
            Files.writeString(config.toPath(), text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            sender.sendMessage(plugin.t("cmd.write-failed", "config.yml could not be written: {error}", "error", e.getMessage()));
            return;
        }
        // Reading the written file back is what applies the change; on a write failure this is
        // skipped and the old rule stays.
        plugin.loadSettings();
        sender.sendMessage(plugin.t("cmd.worlds-saved", "Worlds list: {list}.", "list", listed(list)));
    }

    private void license(CommandSender sender, String[] args) {
        License license = plugin.license;
        if (args.length > 1 && args[1].equalsIgnoreCase("deactivate")) {
            // A check that starts meanwhile must not take the seat again with the old key.
            plugin.key = "";
            // The deactivation's network call runs on an async task; deactivate(10) returns null
            // on success or a reason, which picks the final reply.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                String failed = license.deactivate(10);
                LicenseFolder.saveKey(plugin.licenseHome, "", "config.yml");
                // Back on the server thread to rewrite config.yml, reload the settings and message
                // the sender.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // Emptied in config.yml too, so that the next check does not take the seat again.
                    plugin.writeKey("");
                    plugin.loadSettings();
                    sender.sendMessage(failed == null
                            ? plugin.t("cmd.deactivated", "The license is deactivated and license.key is empty.")
                            : plugin.t("cmd.deactivated-maybe", "The license is deactivated here and license.key is empty, but the seat may still be taken: {why}",
                                    "why", failed));
                });
            });
            return;
        }
        // A last check of 0 is shown as "never".
        long checked = license.lastCheck();
        // The key is shown only through License.mask, and an empty key as "none".
        sender.sendMessage(plugin.t("cmd.license", "License: {tier}. {why} Key: {key}. Last checked: {when}.",
                "tier", license.tier().label, "why", license.why(),
                "key", plugin.key.isEmpty() ? plugin.t("cmd.none", "none") : License.mask(plugin.key),
                "when", checked == 0 ? plugin.t("cmd.never", "never") : WHEN.format(Instant.ofEpochMilli(checked))));
        // After the stored state is shown, a fresh check runs off the server thread and its result
        // is sent back on it, so the sender gets two messages.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            plugin.checkLicense();
            Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(plugin.t("cmd.license-checked",
                    "Checked again: {tier}. {why}", "tier", license.tier().label, "why", license.why())));
        });
    }

    private void telemetry(CommandSender sender, long now) {
        Telemetry telemetry = plugin.telemetry;
        Telemetry.Last last = telemetry.last();
        // Only the endpoint's host is shown, with the "no usable endpoint" text when there is
        // none; the next report is computed as nextAt minus now only while telemetry is running.
        sender.sendMessage(plugin.t("cmd.telemetry", "Telemetry: {state}, to {host}. Installation id: {id}. Next report: {next}.",
                "state", telemetry.running() ? plugin.t("cmd.on", "on") : plugin.t("cmd.off", "off"),
                "host", telemetry.endpoint() == null ? plugin.t("cmd.refused", "no usable endpoint") : telemetry.endpoint().getHost(),
                "id", telemetry.id(),
                "next", telemetry.running() ? Times.format(telemetry.nextAt() - now) : plugin.t("cmd.none", "none")));
        sender.sendMessage(last == null ? plugin.t("cmd.telemetry-none", "Last report: none yet.")
                : plugin.t("cmd.telemetry-last", "Last report: {result} (HTTP {status}) at {when}.",
                        "result", last.result.name(), "status", String.valueOf(last.status),
                        "when", WHEN.format(Instant.ofEpochMilli(last.at))));
        // The full payload is shown so staff can see what a report carries.
        sender.sendMessage(plugin.t("cmd.telemetry-payload", "It sends: {json}", "json", telemetry.payload()));
    }

    /** The player named at args[at], through the records' names, then the kill log's. */
    private UUID player(CommandSender sender, String[] args, int at) {
        // A missing word shows the usage, an unknown name its own message; both return null, so
        // callers stop without replying again.
        if (args.length <= at) {
            sender.sendMessage(usage());
            return null;
        }
        UUID id = plugin.records.find(args[at]);
        // Falls back to names from the kill log, so a player known only from kills.log can still
        // be named.
        if (id == null) id = plugin.kills.findName(args[at]);
        if (id == null) {
            sender.sendMessage(plugin.t("cmd.unknown-player", "No player named {player} has played here.", "player", args[at]));
        }
        return id;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Without the permission nothing is offered.
        if (!sender.hasPermission("gankguard.admin")) return new ArrayList<>();
        String sub = args[0].toLowerCase(Locale.ROOT);
        List<String> options = new ArrayList<>();
        // The first matching branch wins, which is why "worlds remove" is tested before the
        // general third-word "worlds" case.
        if (args.length == 1) {
            options.addAll(SUBCOMMANDS);
        } else if (args.length == 2 && sub.equals("worlds")) {
            options.addAll(Arrays.asList("add", "remove"));
        } else if (args.length == 2 && sub.equals("license")) {
            options.add("deactivate");
        } else if (args.length == 3 && sub.equals("worlds") && args[1].equalsIgnoreCase("remove")) {
            options.addAll(plugin.settings.worlds.list);
        } else if (args.length == 3 && sub.equals("worlds")) {
            for (World w : Bukkit.getWorlds()) options.add(w.getName());
        } else if ((args.length == 2 && List.of("log", "info", "protect", "pardon", "unshield").contains(sub))
                || (args.length == 3 && sub.equals("unshield"))) {
            options.addAll(plugin.records.knownNames());
        }
        // The last word typed filters the options by case-insensitive prefix; an empty word keeps
        // them all, and "pr" in the first position keeps only "protect".
        String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
        options.removeIf(o -> !o.toLowerCase(Locale.ROOT).startsWith(typed));
        return options;
    }
}
