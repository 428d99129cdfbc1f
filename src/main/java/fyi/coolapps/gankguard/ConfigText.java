package fyi.coolapps.gankguard;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes the worlds list into config.yml while leaving every comment, blank line and decoy key
 * exactly where it was. Pure string surgery.
 *
 * <p>Find the {@code worlds:} section, then take the span of its {@code list} value as YAML
 * measures it, by indentation.
 */
final class ConfigText {

    private ConfigText() {}

    /** At column zero, optionally followed by a comment: the line that opens the section. */
    private static final Pattern SECTION = Pattern.compile("^worlds\\s*:\\s*(#.*)?$");
    /** {@code list:}, indented, with whatever follows it. */
    private static final Pattern LIST = Pattern.compile("^(\\s+)list\\s*:(.*)$");
    /** The line that opens the license section, and its {@code key:}. */
    private static final Pattern LICENSE = Pattern.compile("^license\\s*:\\s*(#.*)?$");
    private static final Pattern KEY = Pattern.compile("^(\\s+)key\\s*:(.*)$");

    /**
     * @return the whole file with {@code list:} replaced by {@code names}, or {@code null} when there
     *     is no {@code list:} inside a {@code worlds:} section to put them in.
     */
    static String withWorlds(String text, List<String> names) {
        // One CRLF anywhere makes the whole output CRLF, since every line is rejoined with this
        // single separator.
        String newline = text.contains("\r\n") ? "\r\n" : "\n";
        // The -1 limit keeps trailing empty strings, so a final newline survives: "a\nb\n" splits
        // into a, b and an empty string, and rejoins unchanged.
        String[] lines = text.split("\r?\n", -1);

        int section = -1;
        for (int i = 0; i < lines.length; i++) {
            // Only the first matching section is used.
            if (SECTION.matcher(lines[i]).matches()) {
                section = i;
                break;
            }
        }
        if (section < 0) return null;

        for (int i = section + 1; i < lines.length; i++) {
            String line = lines[i];
            // Blank lines are skipped here, so the column-zero check below never reads charAt(0)
            // of an empty line.
            if (blankOrComment(line)) continue;

            // The section's body is indented. A line at column zero is the next top-level key.
            if (!Character.isWhitespace(line.charAt(0))) return null;

            Matcher m = LIST.matcher(line);
            if (!m.matches()) continue;

            String indent = m.group(1);
            String value = m.group(2);
            String comment = trailingComment(value);
            int end = i + 1; // exclusive
            // The comment is cut off before trimming so it can be reattached after the new value.
            String bare = comment.isEmpty() ? value.trim() : value.substring(0, value.lastIndexOf(comment)).trim();

            if (bare.startsWith("[") && !bare.endsWith("]")) { // flow sequence written over lines
                while (end < lines.length && !lines[end].contains("]")) end++;
                if (end < lines.length) end++; // `]` and whatever rode on that line
            } else if (bare.isEmpty()) { // empty value; block items hang off it
                // Blank and comment lines are kept unless more items follow them.
                int j = end;
                // end moves only past item lines, so blank lines and comments after the last item
                // stay in the file. For "- a", "# note", "- b", "" the span ends just after "- b".
                while (j < lines.length) {
                    if (item(lines[j], indent.length())) {
                        j++;
                        end = j;
                        continue;
                    }
                    if (!blankOrComment(lines[j])) break;
                    j++;
                }
            }
            // A scalar value is one line and already taken.

            List<String> out = new ArrayList<>();
            for (int n = 0; n < i; n++) out.add(lines[n]);
            // Lines before the key and from end onward are copied as they were. Only the old list
            // span becomes this one line.
            out.add(indent + "list: " + flow(names) + (comment.isEmpty() ? "" : " " + comment));
            for (int n = end; n < lines.length; n++) out.add(lines[n]);

            StringBuilder joined = new StringBuilder();
            for (int n = 0; n < out.size(); n++) {
                if (n > 0) joined.append(newline);
                joined.append(out.get(n));
            }
            return joined.toString();
        }
        return null;
    }

    /**
     * @return the whole file with the {@code key:} of the {@code license:} section set to the key,
     *     its comment kept, or {@code null} when there is no such key.
     */
    static String withKey(String text, String key) {
        String newline = text.contains("\r\n") ? "\r\n" : "\n";
        String[] lines = text.split("\r?\n", -1);
        boolean inside = false;
        for (int i = 0; i < lines.length; i++) {
            if (LICENSE.matcher(lines[i]).matches()) {
                inside = true;
            } else if (inside && !blankOrComment(lines[i])) {
                // A line at column zero is the next top-level key: the section had no key.
                if (!Character.isWhitespace(lines[i].charAt(0))) return null;
                Matcher m = KEY.matcher(lines[i]);
                if (!m.matches()) continue;
                String comment = trailingComment(m.group(2));
                lines[i] = m.group(1) + "key: " + quote(key) + (comment.isEmpty() ? "" : " " + comment);
                return String.join(newline, lines);
            }
        }
        return null;
    }

    /** A flow sequence of double-quoted names, with backslashes and quotes escaped. */
    static String flow(List<String> names) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) sb.append(", ");
            // Backslashes are escaped before quotes, or the backslash added for a quote would be
            // doubled. a"b becomes "a\"b", and an empty list gives [].
            sb.append(quote(names.get(i)));
        }
        return sb.append(']').toString();
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    /** Skippable by YAML, and so by this scan. */
    private static boolean blankOrComment(String line) {
        String t = line.trim();
        return t.isEmpty() || t.startsWith("#");
    }

    /** A block-sequence item at or deeper than the key it belongs to. Anything shallower ends it. */
    private static boolean item(String line, int indent) {
        String t = line.trim();
        if (!t.equals("-") && !t.startsWith("- ")) return false;
        int n = 0;
        while (n < line.length() && Character.isWhitespace(line.charAt(n))) n++;
        // Items at the key's own indentation still belong to it, as YAML allows.
        return n >= indent;
    }

    /** {@code #} begins a comment only at line start or after whitespace, and never inside quotes. */
    private static String trailingComment(String rest) {
        // A quote of one kind toggles its state only outside the other kind. A # right after the
        // colon, at index 0, also counts as a comment.
        boolean single = false, dbl = false;
        for (int i = 0; i < rest.length(); i++) {
            char c = rest.charAt(i);
            if (c == '"' && !single) dbl = !dbl;
            else if (c == '\'' && !dbl) single = !single;
            else if (c == '#' && !single && !dbl && (i == 0 || Character.isWhitespace(rest.charAt(i - 1))))
                return rest.substring(i).trim();
        }
        return "";
    }
}
