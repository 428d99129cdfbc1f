package fyi.coolapps.gankguard;

import java.util.List;
import java.util.Locale;

/** Which worlds are guarded: every world except those listed, or only those listed. */
final class WorldRule {

    enum Mode { EXCEPT, ONLY }

    final Mode mode;
    final List<String> list;

    WorldRule(Mode mode, List<String> list) {
        this.mode = mode;
        this.list = List.copyOf(list);
    }

    /** EXCEPT or ONLY, in any case; null for anything else. */
    static Mode mode(String raw) {
        String s = raw.trim().toUpperCase(Locale.ROOT);
        for (Mode m : Mode.values()) {
            if (m.name().equals(s)) {
                return m;
            }
        }
        return null;
    }

    /** Whether the world is guarded. Names match ignoring case, as the server finds its worlds. */
    boolean guards(String world) {
        boolean listed = list.stream().anyMatch(world::equalsIgnoreCase);
        return mode == Mode.ONLY ? listed : !listed;
    }
}
