/*
 * Turns a Bukkit configuration section into a fixed set of plain fields, once, in the private
 * constructor that load calls. Each value goes through the bool or integer reader. These return
 * the given default when a key is absent, accept words and numeric text, clamp numbers into a
 * range set per key, and log a warning naming the key whenever they substitute or clamp. Strike
 * steps are collected into a sorted map so that stepFor can pick the rung for any count with a
 * floor lookup. The world list and the step commands share the strings helper, which drops blank
 * entries.
 */
package fyi.coolapps.gankguard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * config.yml read into plain values. Numbers are clamped into a safe range at
 * load, with a one-line warning where a value had to be changed; unreadable
 * values fall back to their defaults with a warning.
 */
final class Settings {

    /** One rung of the strike ladder: what happens to the killer at this strike. */
    static final class Step {
        /**
         * Strike count this rung starts at; it matches the rung's key in the steps map.
         */
        final int strikes;
        final boolean alertStaff;
        /**
         * Clamped to 0..10080 when loaded; 0 when the key is absent.
         */
        final int blockMinutes;
        final List<String> commands;

        Step(int strikes, boolean alertStaff, int blockMinutes, List<String> commands) {
            this.strikes = strikes;
            this.alertStaff = alertStaff;
            this.blockMinutes = blockMinutes;
            // Copied before wrapping, so later changes to the caller's list don't reach this step.
            this.commands = Collections.unmodifiableList(new ArrayList<>(commands));
        }
    }

    final String language;
    final boolean banner;

    final WorldRule worlds;

    final int protectSeconds;
    final int protectAfterGank;
    final boolean endOnAttack;
    final boolean onJoin;
    final boolean onTeleport;
    final boolean onPortal;
    final int notAfterCombatSeconds;
    final boolean actionBar;

    final boolean spawnKill;
    final int spawnKillSeconds;
    final double spawnKillRadius;
    final boolean spawnKillKeepItems;

    final boolean harassment;
    final int harassKills;
    final int harassMinutes;
    final boolean harassKeepItems;
    final int shieldMinutes;

    final boolean ignoreProvoked;
    final int forgetMinutes;
    final boolean warnKiller;

    /**
     * Sorted by strike count; empty when no valid steps are configured.
     */
    final TreeMap<Integer, Step> steps;

    final boolean log;
    final int logMaxMegabytes;

    final int creditSeconds;

    final boolean telemetry;
    final boolean updatesCheck;
    final boolean updatesDownload;

    private Settings(ConfigurationSection c, Logger log) {
        language = language(c.get("language"), log);
        banner = bool(c, "banner", true, log);

        // EXCEPT stays in place when worlds.mode is absent or unrecognised.
        WorldRule.Mode mode = WorldRule.Mode.EXCEPT;
        Object rawMode = c.get("worlds.mode");
        if (rawMode != null) {
            // A null result means the text matched no mode, so the default is kept and a warning
            // is logged.
            WorldRule.Mode parsed = WorldRule.mode(String.valueOf(rawMode));
            if (parsed == null) {
                log.warning("worlds.mode: \"" + rawMode
                        + "\" is neither except nor only; using except.");
            } else {
                mode = parsed;
            }
        }
        // strings accepts a single value or a list, so a lone world name works like a one-item
        // list.
        worlds = new WorldRule(mode, strings(c.get("worlds.list")));

        protectSeconds = integer(c, "protection.seconds", 10, 0, 600, log);
        int after = integer(c, "protection.seconds-after-gank", 20, 0, 600, log);
        // Protection after a gank is never shorter than normal protection: with seconds 30 and
        // seconds-after-gank 20, this becomes 30.
        protectAfterGank = Math.max(protectSeconds, after);
        endOnAttack = bool(c, "protection.ends-when-attacking", true, log);
        onJoin = bool(c, "protection.on-join", true, log);
        onTeleport = bool(c, "protection.on-teleport", false, log);
        onPortal = bool(c, "protection.on-portal", false, log);
        notAfterCombatSeconds = integer(c, "protection.not-after-combat-seconds", 30, 0, 3600, log);
        actionBar = bool(c, "protection.action-bar", true, log);

        spawnKill = bool(c, "spawn-kill.enabled", true, log);
        // The minimum is 1 here, while protection.seconds may be 0.
        spawnKillSeconds = integer(c, "spawn-kill.seconds", 30, 1, 3600, log);
        // Read as a whole number and widened to double, so 24.6 rounds to 25.0.
        spawnKillRadius = integer(c, "spawn-kill.radius", 24, 0, 10_000, log);
        spawnKillKeepItems = bool(c, "spawn-kill.victim-keeps-items", true, log);

        harassment = bool(c, "harassment.enabled", true, log);
        harassKills = integer(c, "harassment.kills", 3, 2, 100, log);
        harassMinutes = integer(c, "harassment.minutes", 10, 1, 1440, log);
        harassKeepItems = bool(c, "harassment.victim-keeps-items", true, log);
        shieldMinutes = integer(c, "harassment.shield-minutes", 15, 0, 10_080, log);

        ignoreProvoked = bool(c, "ignore-provoked", true, log);
        forgetMinutes = integer(c, "strikes.forget-after-minutes", 60, 1, 43_200, log);
        warnKiller = bool(c, "strikes.warn-killer", true, log);
        // With no section here, steps returns an empty map and stepFor returns null for every
        // count.
        steps = steps(c.getConfigurationSection("strikes.steps"), log);

        // this. is needed because the logger parameter named log hides the field.
        this.log = bool(c, "log.enabled", true, log);
        logMaxMegabytes = integer(c, "log.max-megabytes", 5, 1, 1024, log);

        creditSeconds = integer(c, "credit-seconds", 5, 0, 60, log);

        telemetry = bool(c, "telemetry.enabled", true, log);
        updatesCheck = bool(c, "updates.check", true, log);
        updatesDownload = bool(c, "updates.download", true, log);
    }

    static Settings load(ConfigurationSection config, Logger log) {
        return new Settings(config, log);
    }

    /** The highest step at or below this strike count, or null when there is none. */
    Step stepFor(int strikes) {
        // floorEntry takes the greatest key not above strikes: with steps at 1, 3 and 5, a count
        // of 4 gets step 3 and a count of 0 gets null.
        Map.Entry<Integer, Step> e = steps.floorEntry(strikes);
        return e == null ? null : e.getValue();
    }

    private static String language(Object raw, Logger log) {
        if (raw == null) {
            return "en";
        }
        // Locale.ROOT keeps case folding independent of the server's locale: "ES_mx" becomes
        // "es_mx" and takes the es branch.
        String s = String.valueOf(raw).trim().toLowerCase(Locale.ROOT);
        if (s.equals("es") || s.startsWith("es_") || s.startsWith("es-") || s.equals("spanish")
                || s.equals("español") || s.equals("espanol")) {
            return "es";
        }
        if (s.equals("en") || s.startsWith("en_") || s.startsWith("en-") || s.equals("english")
                || s.equals("inglés") || s.equals("ingles")) {
            return "en";
        }
        log.warning("language: \"" + raw + "\" is neither en nor es; using en.");
        return "en";
    }

    /**
     * Builds the strike map. Keys that aren't numbers, that fall outside 1..1000, or that have no
     * subsection are each skipped with a warning, so one bad rung never stops loading.
     */
    private static TreeMap<Integer, Step> steps(ConfigurationSection section, Logger log) {
        TreeMap<Integer, Step> out = new TreeMap<>();
        if (section == null) {
            return out;
        }
        for (String key : section.getKeys(false)) {
            int strikes;
            try {
                // Keys are trimmed first, so " 3" parses as 3.
                strikes = Integer.parseInt(key.trim());
            } catch (NumberFormatException e) {
                log.warning("strikes.steps: \"" + key + "\" is not a number of strikes; skipped.");
                continue;
            }
            if (strikes < 1 || strikes > 1_000) {
                log.warning("strikes.steps: " + key + " is not between 1 and 1000; skipped.");
                continue;
            }
            ConfigurationSection step = section.getConfigurationSection(key);
            if (step == null) {
                log.warning("strikes.steps." + key + " has no settings under it"
                        + " (alert-staff, pvp-block-minutes, commands); skipped.");
                continue;
            }
            String where = "strikes.steps." + key;
            // The prefix makes warnings name the full path, such as strikes.steps.3.alert-staff.
            boolean alert = bool(step, "alert-staff", false, log, where + ".");
            int block = integer(step, "pvp-block-minutes", 0, 0, 10_080, log, where + ".");
            List<String> commands = new ArrayList<>();
            for (String command : strings(step.get("commands"))) {
                String trimmed = command.trim();
                // Strips every leading slash, so "//kick x" becomes "kick x"; a command made only
                // of slashes ends up empty and is dropped.
                while (trimmed.startsWith("/")) {
                    trimmed = trimmed.substring(1);
                }
                if (!trimmed.isEmpty()) {
                    commands.add(trimmed);
                }
            }
            // Two keys that parse to the same number, such as "3" and " 3", leave only the one met
            // last.
            out.put(strikes, new Step(strikes, alert, block, commands));
        }
        return out;
    }

    /**
     * Normalises a scalar or list to trimmed, non-blank strings; null gives an empty list, and
     * null or blank list elements are dropped.
     */
    static List<String> strings(Object raw) {
        List<String> out = new ArrayList<>();
        if (raw == null) {
            return out;
        }
        if (raw instanceof List) {
            for (Object o : (List<?>) raw) {
                if (o != null && !String.valueOf(o).trim().isEmpty()) {
                    out.add(String.valueOf(o).trim());
                }
            }
        } else if (!String.valueOf(raw).trim().isEmpty()) {
            out.add(String.valueOf(raw).trim());
        }
        return out;
    }

    private static boolean bool(ConfigurationSection c, String path, boolean def, Logger log) {
        return bool(c, path, def, log, "");
    }

    private static boolean bool(ConfigurationSection c, String path, boolean def, Logger log,
            String prefix) {
        Object v = c.get(path);
        // An absent key gives the default without a warning; only values that are present but
        // unreadable are reported.
        if (v == null) {
            return def;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = String.valueOf(v).trim().toLowerCase(Locale.ROOT);
        // Both "si" and "sí" count as true, while "no" already covers the negative in either
        // language.
        if (s.equals("true") || s.equals("yes") || s.equals("on") || s.equals("si") || s.equals("sí")) {
            return true;
        }
        if (s.equals("false") || s.equals("no") || s.equals("off")) {
            return false;
        }
        log.warning(prefix + path + ": \"" + v + "\" is not true or false; using " + def + ".");
        return def;
    }

    private static int integer(ConfigurationSection c, String path, int def, int min, int max,
            Logger log) {
        return integer(c, path, def, min, max, log, "");
    }

    /**
     * Same reading as bool, plus numeric parsing, rounding and clamping into min..max.
     */
    private static int integer(ConfigurationSection c, String path, int def, int min, int max,
            Logger log, String prefix) {
        Object v = c.get(path);
        if (v == null) {
            return def;
        }
        double d;
        // Numbers of any boxed type are read as double so fractional values can be rounded below.
        if (v instanceof Number) {
            d = ((Number) v).doubleValue();
        } else {
            try {
                d = Double.parseDouble(String.valueOf(v).trim());
            } catch (NumberFormatException e) {
                log.warning(prefix + path + ": \"" + v + "\" is not a number; using " + def + ".");
                return def;
            }
        }
        // parseDouble accepts the text "NaN", which has no sensible rounding, so it is treated
        // like non-numeric text.
        if (Double.isNaN(d)) {
            log.warning(prefix + path + ": \"" + v + "\" is not a number; using " + def + ".");
            return def;
        }
        // Rounding to long lets values beyond int range clamp instead of wrapping: 1e12 for a
        // 0..600 key gives 600, "Infinity" rounds to Long.MAX_VALUE and also clamps to max, and
        // 2.5 rounds to 3.
        long n = Math.round(d);
        if (n < min || n > max) {
            // With min 2, max 100 and a value of 1, kept is 2 and the warning says "using 2".
            long kept = Math.max(min, Math.min(max, n));
            log.warning(prefix + path + ": " + v + " is outside " + min + " to " + max
                    + "; using " + kept + ".");
            // This cast can't overflow because kept lies between two int bounds.
            return (int) kept;
        }
        return (int) n;
    }
}
