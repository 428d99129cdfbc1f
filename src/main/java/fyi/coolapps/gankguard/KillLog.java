package fyi.coolapps.gankguard;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * kills.log in the given folder: one tab-separated line per entry, moved to
 * kills.old.log once it reaches the size limit. The newest KEEP entries are also
 * kept in memory, newest last, for lookups.
 */
final class KillLog {

    /** The current log file. */
    private final File file;

    /** The rotation target; a rotation replaces what it held. */
    private final File old;
    /** How many entries the log holds in memory. */
    static final int KEEP = 2000;

    /** A diagnosis tag. The word is what goes in the file. */
    enum Flag {
        /**
         * These words are what the file holds: a word that is renamed or removed makes older lines
         * lose that flag on load.
         */
        SPAWN_KILL("spawn-kill"),
        HARASSMENT("harassment"),
        PROVOKED("provoked"),
        BYPASS("bypass"),
        KEPT_ITEMS("kept-items");

        final String word;

        Flag(String word) { this.word = word; }

        static Flag of(String word) {
            for (Flag f : values()) if (f.word.equals(word)) return f;
            return null;
        }
    }

    /** One logged kill, read or about to be written. */
    static final class Entry {
        final long at;
        final String world;
        final int x, y, z;
        final UUID killer;
        final String killerName;
        final UUID victim;
        final String victimName;
        final EnumSet<Flag> flags;

        Entry(long at, String world, int x, int y, int z,
                UUID killer, String killerName, UUID victim, String victimName, EnumSet<Flag> flags) {
            this.at = at;
            this.world = world;
            this.x = x; this.y = y; this.z = z;
            this.killer = killer;
            this.killerName = killerName;
            this.victim = victim;
            this.victimName = victimName;
            // The entry keeps its own copy of the flags, so later changes to the caller's set do
            // not reach it.
            this.flags = flags.isEmpty() ? EnumSet.noneOf(Flag.class) : EnumSet.copyOf(flags);
        }

        boolean involves(UUID id) { return killer.equals(id) || victim.equals(id); }

        String line() {
            StringBuilder tags = new StringBuilder();
            for (Flag f : flags) {
                if (tags.length() > 0) tags.append(',');
                tags.append(f.word);
            }
            // The fields go in the order parse reads them: time, world, x, y, z, killer, killer
            // name, victim, victim name, then the flag words joined by commas. clean turns tabs
            // and line breaks in names into spaces, so a name cannot split or add a line, and a
            // null name is written as empty.
            return at + "\t" + clean(world) + "\t" + x + "\t" + y + "\t" + z + "\t"
                + killer + "\t" + clean(killerName) + "\t" + victim + "\t" + clean(victimName)
                + "\t" + tags;
        }

        /** Null on anything not in the format; unknown flag words are skipped. */
        static Entry parse(String line) {
            // The limit of -1 keeps trailing empty fields, so an entry with no flags still splits
            // into 10 fields with an empty last one.
            String[] f = line.split("\t", -1);
            if (f.length < 10) return null;
            try {
                EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);
                // An empty flags field splits into one empty word, which matches no flag and is
                // skipped.
                for (String word : f[9].split(",")) {
                    Flag flag = Flag.of(word.trim().toLowerCase(Locale.ROOT));
                    if (flag != null) flags.add(flag);
                }
                return new Entry(Long.parseLong(f[0]), f[1],
                    Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]),
                    UUID.fromString(f[5]), f[6], UUID.fromString(f[7]), f[8], flags);
            } catch (IllegalArgumentException e) {
                // NumberFormatException and a bad UUID both land here, as both are
                // IllegalArgumentExceptions.
                return null;
            }
        }

        private static String clean(String s) {
            return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
        }
    }

    private final ArrayDeque<Entry> recent = new ArrayDeque<>();
    private final Logger log;
    private boolean warned;

    KillLog(File folder, Logger log) {
        this.file = new File(folder, "kills.log");
        this.old = new File(folder, "kills.old.log");
        this.log = log;
    }

    /** Read the newest KEEP entries off disk, kills.old.log first so the order comes out. */
    void load() {
        recent.clear();
        // The old file goes first, so the deque ends newest last and pollFirst drops the oldest,
        // leaving the newest KEEP across both files.
        for (File f : new File[] {old, file}) {
            if (!f.exists()) continue;
            try {
                for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                    Entry e = Entry.parse(line);
                    if (e == null) continue;
                    recent.addLast(e);
                    if (recent.size() > KEEP) recent.pollFirst();
                }
            } catch (IOException e) {
                // One unreadable file does not stop the other; entries already read stay.
                log.warning(f.getName() + " could not be read: " + e.getMessage());
            }
        }
    }

    /** Remember the entry and, if asked, append it to the file, rotating the file
     * first once it has reached maxBytes.
     * @param write false when only the memory takes it. */
    void add(Entry entry, boolean write, long maxBytes) {
        // Memory takes the entry even when the write below fails.
        recent.addLast(entry);
        if (recent.size() > KEEP) recent.pollFirst();
        if (!write) return;
        try {
            File folder = file.getParentFile();
            if (folder != null && !folder.exists()) folder.mkdirs();
            // The size is checked before the write, so a file that reached maxBytes is rotated and
            // a fresh one is started. A line may take the file past maxBytes. Only two files ever
            // exist, because an older kills.old.log is replaced.
            if (file.exists() && file.length() >= maxBytes) {
                Files.move(file.toPath(), old.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.write(file.toPath(), (entry.line() + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // Warn once, not on every entry.
            if (!warned) log.warning("kills.log could not be written: " + e.getMessage());
            // This stays set for the life of the object, so later failures are not logged again.
            warned = true;
        }
    }

    /** Newest first. who is null for everything. */
    List<Entry> find(UUID who) {
        // A fresh list each call, so callers never hold the deque.
        List<Entry> out = new ArrayList<>();
        for (Iterator<Entry> it = recent.descendingIterator(); it.hasNext(); ) {
            Entry e = it.next();
            if (who == null || e.involves(who)) out.add(e);
        }
        return out;
    }

    /** The UUID of the newest entry's killer or victim with this name, ignoring case; null if none. */
    UUID findName(String name) {
        for (Iterator<Entry> it = recent.descendingIterator(); it.hasNext(); ) {
            Entry e = it.next();
            // Within one entry the killer wins over the victim; across entries the newest match
            // wins.
            if (e.killerName.equalsIgnoreCase(name)) return e.killer;
            if (e.victimName.equalsIgnoreCase(name)) return e.victim;
        }
        return null;
    }
}
