package fyi.coolapps.gankguard;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** The state of the plugin: protections, spawns, hits, fights, kills, strikes, PvP blocks,
 * shields and names.
 *
 * <p>A fight is kept per pair of players. It ends when neither hits the other for
 * {@link #FIGHT_GAP}, or when one of the two dies. Strikes, blocks, shields and the names
 * they involve are saved to a file; the rest lives only in memory. */
final class Records {

    /** How long a fight lasts without a hit between the two. */
    static final long FIGHT_GAP = 30_000L;

    // How long a hit on a crystal is remembered, to credit its explosion.
    static final long CRYSTAL_MEMORY = 10_000L;

    /** When each player's protection ends. */
    private final Map<UUID, Long> protectedUntil = new HashMap<>();

    /** Where and when a player spawned. */
    static final class Spawn {
        final String world;
        final double x;
        final double y;
        final double z;
        final long at;

        Spawn(String world, double x, double y, double z, long at) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.at = at;
        }

        /** Whether the point is within the radius of this spawn. A radius of zero or less
         * matches everywhere; another world never does. */
        boolean near(String world, double x, double y, double z, double radius) {
            if (radius <= 0) {
                return true;
            }
            // A spawn with no world matches nothing, except when the radius is zero or less.
            if (this.world == null || !this.world.equals(world)) {
                return false;
            }
            double dx = this.x - x;
            double dy = this.y - y;
            double dz = this.z - z;
            // The squared distance is compared, so no square root is needed. With a radius of 5, a
            // point 3 and 4 blocks off along two axes gives 25 <= 25, so a point exactly on the
            // edge counts as near.
            return dx * dx + dy * dy + dz * dz <= radius * radius;
        }
    }

    /** Where each player last spawned. */
    private final Map<UUID, Spawn> spawns = new HashMap<>();

    /** When each one last attacked. */
    private final Map<UUID, Long> lastAttack = new HashMap<>();
    /** When each one was last in combat, as attacker or victim. */
    private final Map<UUID, Long> combat = new HashMap<>();
    /** Who logged out while in combat. */
    private final Set<UUID> leftInCombat = new HashSet<>();

    /** Who landed a hit, and when. */
    static final class Hit {
        final UUID by;
        final long at;

        Hit(UUID by, long at) {
            this.by = by;
            this.at = at;
        }
    }

    /**
     * For each victim, the last hit they took.
     */
    private final Map<UUID, Hit> lastHurt = new HashMap<>();

    /** A fight between two players: who hit first, and when the last hit landed. */
    static final class Fight {
        final UUID first;
        long last;

        Fight(UUID first, long last) {
            this.first = first;
            this.last = last;
        }
    }

    /**
     * Keyed by pair(), so there is one entry per pair of players whoever hits.
     */
    private final Map<String, Fight> fights = new HashMap<>();

    /** The times of the kills of one player on another, keyed "killer>victim". */
    private final Map<String, ArrayDeque<Long>> kills = new HashMap<>();

    /** Who last hit each crystal, and when. */
    private final Map<UUID, Hit> crystals = new HashMap<>();

    /** The protection, in seconds, set aside for a player until it is taken. */
    private final Map<UUID, Integer> nextProtection = new HashMap<>();

    /** When a player was last sent a notice, to send at most one a second. */
    private final Map<UUID, Long> lastNotice = new HashMap<>();

    // The times of each one's offences, in milliseconds.
    private final Map<UUID, List<Long>> strikes = new HashMap<>();

    // Who may no longer attack, and until when.
    private final Map<UUID, Long> blocked = new HashMap<>();

    // For each victim, the killers kept away from it, and until when.
    private final Map<UUID, Map<UUID, Long>> shields = new HashMap<>();

    /** The name of each player seen. */
    private final Map<UUID, String> names = new HashMap<>();
    /**
     * Set by any change to what is saved (strikes, blocks, shields, names). It is cleared only by
     * a load or by a save that succeeds.
     */
    private boolean dirty;

    private final File file;
    private final Logger log;

    Records(File file, Logger log) {
        this.file = file;
        this.log = log;
    }

    /** Sets the protection's end, but only ever later: a protection cannot be shortened. */
    void protect(UUID id, long until) {
        Long old = protectedUntil.get(id);
        if (old == null || old < until) {
            protectedUntil.put(id, until);
        }
    }

    /** Sets the protection's end exactly as given, even if earlier. */
    void setProtection(UUID id, long until) {
        protectedUntil.put(id, until);
    }

    /** How long the protection has left, or 0. */
    long protectionLeft(UUID id, long now) {
        Long until = protectedUntil.get(id);
        // An expired protection gives 0, never a negative time.
        return until == null ? 0 : Math.max(0, until - now);
    }

    /** Removes the protection and says whether one was still running. */
    boolean endProtection(UUID id, long now) {
        Long until = protectedUntil.remove(id);
        // An entry that has already expired is removed but counts as no protection.
        return until != null && until > now;
    }

    Set<UUID> protectedPlayers() {
        // A copy, so the caller can change protections while going through it.
        return new HashSet<>(protectedUntil.keySet());
    }

    /** Sets aside a protection, in seconds, for the player to take later. */
    void nextProtection(UUID id, int seconds) {
        nextProtection.put(id, seconds);
    }

    Integer takeNextProtection(UUID id) {
        return nextProtection.remove(id);
    }

    void spawned(UUID id, String world, double x, double y, double z, long now) {
        spawns.put(id, new Spawn(world, x, y, z, now));
    }

    Spawn spawn(UUID id) {
        return spawns.get(id);
    }

    void hit(UUID attacker, UUID victim, long now) {
        lastAttack.put(attacker, now);
        // Both sides count as in combat, whoever hit.
        combat.put(attacker, now);
        combat.put(victim, now);
        lastHurt.put(victim, new Hit(attacker, now));
        String key = pair(attacker, victim);
        Fight fight = fights.get(key);
        // A hit within FIGHT_GAP of the last one goes on with the same fight.
        if (fight == null || now - fight.last > FIGHT_GAP) {
            // The hitter of a fight that starts again becomes the new first. A hits B at 0 and B
            // hits A at 20 s: A stays first. If B hits again at 55 s (35 s later), a new fight
            // starts with B first.
            fights.put(key, new Fight(attacker, now));
        } else {
            fight.last = now;
        }
    }

    long lastAttack(UUID id) {
        Long t = lastAttack.get(id);
        return t == null ? 0 : t;
    }

    boolean inCombat(UUID id, long now, long window) {
        Long t = combat.get(id);
        return t != null && now - t <= window;
    }

    /** Who hit first in the fight between the two, while it lasts. */
    UUID fightStarter(UUID a, UUID b, long now) {
        Fight fight = fights.get(pair(a, b));
        // A fight past the gap reports no starter, even before cleanup removes it.
        return fight != null && now - fight.last <= FIGHT_GAP ? fight.first : null;
    }

    /** Who last landed a hit on the player, if it was recent. */
    UUID credit(UUID victim, long now, long window) {
        Hit hit = lastHurt.get(victim);
        return hit != null && now - hit.at <= window ? hit.by : null;
    }

    /** A death drops the player's last hit taken, spawn, protection, combat time and
     * fights. */
    void died(UUID id) {
        lastHurt.remove(id);
        spawns.remove(id);
        protectedUntil.remove(id);
        combat.remove(id);
        String self = id.toString();
        for (Iterator<String> it = fights.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            // Fight keys are "a|b" in UUID order, so the player may be on either side. The
            // separator makes the match cover the whole UUID.
            if (key.startsWith(self + "|") || key.endsWith("|" + self)) {
                it.remove();
            }
        }
    }

    /** Notes whether the player logged out in combat, and drops their protection and
     * notice time. */
    void quit(UUID id, long now, long window) {
        // A window of zero or less never marks a logout in combat. Quitting outside the window
        // clears an earlier mark.
        if (window > 0 && inCombat(id, now, window)) {
            leftInCombat.add(id);
        } else {
            leftInCombat.remove(id);
        }
        protectedUntil.remove(id);
        lastNotice.remove(id);
    }

    boolean takeLeftInCombat(UUID id) {
        return leftInCombat.remove(id);
    }

    /** Records a kill and returns how many kills the killer has on that victim within the
     * window, this one included. */
    int addKill(UUID killer, UUID victim, long now, long window) {
        // Kills are keyed with their direction, unlike fights: A killing B and B killing A are
        // counted apart.
        String key = killer + ">" + victim;
        ArrayDeque<Long> times = kills.get(key);
        if (times == null) {
            kills.put(key, times = new ArrayDeque<>());
        }
        // Times are appended in order, so the oldest is at the front. With a 600,000 ms window,
        // kills at 0 and at 700,000 leave only the second, and 1 is returned.
        while (!times.isEmpty() && now - times.peekFirst() > window) {
            times.pollFirst();
        }
        times.addLast(now);
        return times.size();
    }

    void crystalHit(UUID crystal, UUID by, long now) {
        crystals.put(crystal, new Hit(by, now));
    }

    UUID crystalAttacker(UUID crystal, long now) {
        Hit hit = crystals.get(crystal);
        return hit != null && now - hit.at <= CRYSTAL_MEMORY ? hit.by : null;
    }

    /** Whether a notice may be sent to the player now, at most one a second; when it may,
     * the time is recorded. */
    boolean notice(UUID id, long now) {
        Long t = lastNotice.get(id);
        // A refusal does not update the time, so repeated tries do not push back the next notice
        // that is allowed.
        if (t != null && now - t < 1_000L) {
            return false;
        }
        lastNotice.put(id, now);
        return true;
    }

    /**
     * Counts a new offence and returns how many are within <code>forget</code> (the new
     * one included). Older offences are dropped on the way.
     */
    int strike(UUID id, long now, long forget) {
        List<Long> list = strikes.get(id);
        if (list == null) {
            strikes.put(id, list = new ArrayList<>());
        }
        // Pruning comes before the add, so the count holds only offences within forget.
        prune(list, now, forget);
        list.add(now);
        // A ceiling on how many offences are kept per player.
        while (list.size() > 1_000) {
            // Removes from the front, where the oldest were added.
            list.remove(0);
        }
        dirty = true;
        return list.size();
    }

    /** How many offences a player has within <code>forget</code>. */
    int strikes(UUID id, long now, long forget) {
        List<Long> list = strikes.get(id);
        if (list == null) {
            return 0;
        }
        int n = 0;
        for (long t : list) {
            // This only counts: nothing is pruned and nothing is marked for saving.
            if (now - t <= forget) {
                n++;
            }
        }
        return n;
    }

    /** Blocks a player until the time, but only ever later. */
    void block(UUID id, long until) {
        Long old = blocked.get(id);
        if (old == null || old < until) {
            blocked.put(id, until);
            dirty = true;
        }
    }

    long blockedLeft(UUID id, long now) {
        Long until = blocked.get(id);
        return until == null ? 0 : Math.max(0, until - now);
    }

    /** Keeps a killer away from a victim until the time, but only ever later. */
    void shield(UUID victim, UUID killer, long until) {
        Map<UUID, Long> of = shields.get(victim);
        if (of == null) {
            shields.put(victim, of = new HashMap<>());
        }
        Long old = of.get(killer);
        if (old == null || old < until) {
            of.put(killer, until);
        }
        // The record is marked changed even when the longer time already stored is kept.
        dirty = true;
    }

    long shieldLeft(UUID victim, UUID killer, long now) {
        Map<UUID, Long> of = shields.get(victim);
        Long until = of == null ? null : of.get(killer);
        return until == null ? 0 : Math.max(0, until - now);
    }

    boolean endShield(UUID victim, UUID killer, long now) {
        Map<UUID, Long> of = shields.get(victim);
        if (of == null) {
            return false;
        }
        Long until = of.remove(killer);
        // Empty inner maps are dropped here, as in pardon and cleanup, so shields holds no victim
        // without killers.
        if (of.isEmpty()) {
            shields.remove(victim);
        }
        if (until == null) {
            return false;
        }
        dirty = true;
        // Removing a shield that had already expired still marks a change but returns false.
        return until > now;
    }

    /** The killers kept away from a victim, with the time each shield has left. */
    Map<UUID, Long> shieldsOf(UUID victim, long now) {
        Map<UUID, Long> out = new LinkedHashMap<>();
        Map<UUID, Long> of = shields.get(victim);
        if (of != null) {
            for (Map.Entry<UUID, Long> e : of.entrySet()) {
                // Expired shields stay stored until cleanup but are not reported.
                if (e.getValue() > now) {
                    out.put(e.getKey(), e.getValue() - now);
                }
            }
        }
        return out;
    }

    /** The victims a killer is kept away from, with the time each shield has left. */
    Map<UUID, Long> shieldsAgainst(UUID killer, long now) {
        Map<UUID, Long> out = new LinkedHashMap<>();
        for (Map.Entry<UUID, Map<UUID, Long>> e : shields.entrySet()) {
            Long until = e.getValue().get(killer);
            if (until != null && until > now) {
                out.put(e.getKey(), until - now);
            }
        }
        return out;
    }

    /** How many shields are still running. */
    int activeShields(long now) {
        int n = 0;
        for (Map<UUID, Long> of : shields.values()) {
            for (long until : of.values()) {
                if (until > now) {
                    n++;
                }
            }
        }
        return n;
    }

    /** How many blocks are still running. */
    int activeBlocks(long now) {
        int n = 0;
        for (long until : blocked.values()) {
            if (until > now) {
                n++;
            }
        }
        return n;
    }

    /** Wipes the player's strikes, block, the shields against them and their kills. */
    void pardon(UUID id) {
        strikes.remove(id);
        blocked.remove(id);
        for (Iterator<Map.Entry<UUID, Map<UUID, Long>>> it = shields.entrySet().iterator(); it.hasNext(); ) {
            Map<UUID, Long> of = it.next().getValue();
            of.remove(id);
            if (of.isEmpty()) {
                it.remove();
            }
        }
        String prefix = id + ">";
        // Only kills where the player is the killer are dropped. Kills on them stay.
        for (Iterator<String> it = kills.keySet().iterator(); it.hasNext(); ) {
            if (it.next().startsWith(prefix)) {
                it.remove();
            }
        }
        dirty = true;
    }

    /** Remembers the name that goes with a UUID. */
    void name(UUID id, String name) {
        if (name == null) {
            return;
        }
        String old = names.put(id, name);
        if (!name.equals(old)) {
            dirty = true;
        }
    }

    String nameOf(UUID id) {
        String name = names.get(id);
        // An unseen player is shown by the first 8 characters of the UUID.
        return name != null ? name : id.toString().substring(0, 8);
    }

    /** Who goes by that name, if it was seen. */
    UUID find(String name) {
        for (Map.Entry<UUID, String> e : names.entrySet()) {
            // The match ignores case. If two players share a name up to case, whichever the map
            // yields first is returned.
            if (e.getValue().equalsIgnoreCase(name)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** All names seen. */
    List<String> knownNames() {
        return new ArrayList<>(names.values());
    }

    /** Discards everything that has expired. */
    void cleanup(long now, long forget, long harassWindow) {
        // Hits taken are kept for 60 s, so after a cleanup credit() finds nothing older, whatever
        // its window.
        lastHurt.values().removeIf(h -> now - h.at > 60_000L);
        crystals.values().removeIf(h -> now - h.at > CRYSTAL_MEMORY);
        fights.values().removeIf(fight -> now - fight.last > FIGHT_GAP);
        // One hour, 3,600,000 ms.
        combat.values().removeIf(t -> now - t > 3_600_000L);
        lastAttack.values().removeIf(t -> now - t > 3_600_000L);
        spawns.values().removeIf(s -> now - s.at > 3_600_000L);
        // Ten seconds is well past the one-second notice limit, so dropping these entries changes
        // no answer.
        lastNotice.values().removeIf(t -> now - t > 10_000L);
        for (Iterator<ArrayDeque<Long>> it = kills.values().iterator(); it.hasNext(); ) {
            ArrayDeque<Long> times = it.next();
            while (!times.isEmpty() && now - times.peekFirst() > harassWindow) {
                times.pollFirst();
            }
            if (times.isEmpty()) it.remove();
        }
        for (Iterator<List<Long>> it = strikes.values().iterator(); it.hasNext(); ) {
            List<Long> list = it.next();
            // Only a change marks the record for saving.
            int before = list.size();
            prune(list, now, forget);
            if (list.size() != before) dirty = true;
            if (list.isEmpty()) it.remove();
        }
        for (Iterator<Long> it = blocked.values().iterator(); it.hasNext(); ) {
            // A block ending exactly now is removed, which agrees with blockedLeft giving 0 then.
            if (it.next() <= now) {
                it.remove();
                dirty = true;
            }
        }
        for (Iterator<Map<UUID, Long>> it = shields.values().iterator(); it.hasNext(); ) {
            Map<UUID, Long> of = it.next();
            for (Iterator<Long> shield = of.values().iterator(); shield.hasNext(); ) {
                if (shield.next() <= now) {
                    shield.remove();
                    dirty = true;
                }
            }
            if (of.isEmpty()) {
                it.remove();
            }
        }
    }

    /** Drops, from a list of offence times, those older than <code>forget</code>. */
    private static void prune(List<Long> list, long now, long forget) {
        Iterator<Long> it = list.iterator();
        while (it.hasNext()) {
            if (now - it.next() > forget) {
                it.remove();
            }
        }
    }

    /** The key of a fight, the same from either side. */
    private static String pair(UUID a, UUID b) {
        // Ordering the two UUIDs makes pair(a, b) and pair(b, a) equal.
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    /**
     * Loads the saved names, strikes, PvP blocks and shields.
     *
     * <p>A file that cannot be read is copied aside, and the record starts empty.
     */
    void load() {
        if (!file.exists()) {
            return;
        }
        YamlConfiguration y = new YamlConfiguration();
        try {
            y.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            File broken = new File(file.getParentFile(), file.getName() + ".broken");
            try {
                // The file is copied, not moved. The unreadable file stays and is overwritten by
                // the next save, while the .broken copy keeps its contents.
                Files.copy(file.toPath(), broken.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
                // The copy is only a courtesy: the warning goes out anyway.
            }
            log.warning(file.getName() + " could not be read (" + e.getMessage().split("\n")[0]
                    + "): starting without strikes, PvP blocks and shields. The file was copied to "
                    + broken.getName() + ".");
            return;
        }

        ConfigurationSection section = y.getConfigurationSection("names");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                UUID id = uuid(key);
                String name = section.getString(key);
                if (id != null && name != null) {
                    names.put(id, name);
                }
            }
        }
        section = y.getConfigurationSection("strikes");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                UUID id = uuid(key);
                if (id == null) continue;
                List<Long> list = new ArrayList<>();
                for (Object o : section.getList(key, new ArrayList<>())) {
                    // Entries that are not numbers are skipped. A player with no valid time is
                    // left out.
                    if (o instanceof Number) list.add(((Number) o).longValue());
                }
                if (!list.isEmpty()) strikes.put(id, list);
            }
        }
        section = y.getConfigurationSection("blocked");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                UUID id = uuid(key);
                // A value that is not a number loads as 0, a block already over, which the next
                // cleanup removes.
                if (id != null) blocked.put(id, section.getLong(key));
            }
        }
        section = y.getConfigurationSection("shields");
        if (section != null) {
            for (String victim : section.getKeys(false)) {
                UUID v = uuid(victim);
                ConfigurationSection of = section.getConfigurationSection(victim);
                if (v == null || of == null) continue;
                for (String killer : of.getKeys(false)) {
                    UUID k = uuid(killer);
                    // Going through shield() keeps only the latest time and creates no empty maps.
                    // It also sets dirty, hence the reset below.
                    if (k != null) shield(v, k, of.getLong(killer));
                }
            }
        }
        // What was read is already on the disk: loading marks nothing to write.
        dirty = false;
    }

    /** Writes only if there are changes. */
    void saveIfDirty() {
        if (dirty) save();
    }

    /**
     * Saves the strikes, PvP blocks, shields and the names of the players in them, through a
     * temporary file moved in place, atomically where the file system allows it.
     */
    void save() {
        // With no file yet and nothing to save, no empty file is created. Once the file exists, it
        // is written even when everything is empty, so cleared records reach the disk.
        if (!file.exists() && strikes.isEmpty() && blocked.isEmpty() && shields.isEmpty()) {
            dirty = false;
            return;
        }
        YamlConfiguration y = new YamlConfiguration();
        Set<UUID> named = new HashSet<>();
        for (Map.Entry<UUID, List<Long>> e : strikes.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            y.set("strikes." + e.getKey(), new ArrayList<>(e.getValue()));
            named.add(e.getKey());
        }
        for (Map.Entry<UUID, Long> e : blocked.entrySet()) {
            y.set("blocked." + e.getKey(), e.getValue());
            named.add(e.getKey());
        }
        for (Map.Entry<UUID, Map<UUID, Long>> e : shields.entrySet()) {
            for (Map.Entry<UUID, Long> s : e.getValue().entrySet()) {
                y.set("shields." + e.getKey() + "." + s.getKey(), s.getValue());
                named.add(s.getKey());
            }
            named.add(e.getKey());
        }
        // Only the names of the players with something saved.
        for (UUID id : named) {
            String name = names.get(id);
            if (name != null) {
                y.set("names." + id, name);
            }
        }
        // The temporary file is in the same folder, so the move stays on one file system, where an
        // atomic move can work.
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        try {
            y.save(tmp);
            try {
                Files.move(tmp.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicMoveNotSupported) {
                // When the atomic move fails or is not supported, a plain replace is tried.
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            dirty = false;
        } catch (IOException e) {
            // The record stays dirty, so a later save tries again.
            log.warning(file.getName() + " could not be saved: " + e.getMessage());
        }
    }

    private static UUID uuid(String raw) {
        try {
            // Surrounding spaces are ignored. A malformed key gives null, and the callers skip
            // that entry.
            return UUID.fromString(raw.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
