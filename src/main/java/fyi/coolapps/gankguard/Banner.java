package fyi.coolapps.gankguard;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The startup announcement. Pure string building — no logging, no Bukkit; the caller prints it.
 */
final class Banner {

    private Banner() {}

    /**
     * The figlet block with a leading newline, followed by the version line.
     */
    static String art(String version, String tier) {
        // Backslashes are doubled for Java, so each pair prints as one. Keep that doubling when
        // editing the art.
        return "\n"
                + "  ___   _   _  _ _  _____ _   _  _   ___ ___" + "\n"
                + " / __| /_\\ | \\| | |/ / __| | | |/_\\ | _ \\   \\" + "\n"
                + "| (_ |/ _ \\| .` | ' < (_ | |_| / _ \\|   / |) |" + "\n"
                + " \\___/_/ \\_\\_|\\_|_|\\_\\___|\\___/_/ \\_\\_|_\\___/" + "\n"
                + "v" + version + " - " + tier + " - vendor.example";
    }

    /** The single-line form; the separator falls back to ASCII when the console is not UTF-8. */
    static String line(String version, String tier, boolean utf8) {
        // On a console that is not UTF-8 the middle dot could print garbled, hence the plain pipe.
        String sep = utf8 ? " \u00b7 " : " | ";
        return "GankGuard v" + version + sep + tier + sep + "vendor.example";
    }

    /** Whether the JVM's stdout encoding is UTF-8: {@code stdout.encoding}, then
     * {@code sun.stdout.encoding}, then the default charset. */
    static boolean consoleIsUtf8() {
        String name = System.getProperty("stdout.encoding");
        if (name == null || name.trim().isEmpty()) name = System.getProperty("sun.stdout.encoding");
        // A blank property falls through to the next source. An unknown or illegal charset name
        // makes forName throw, which counts as not UTF-8.
        try {
            Charset charset =
                    name == null || name.trim().isEmpty()
                            ? Charset.defaultCharset()
                            : Charset.forName(name.trim());
            return StandardCharsets.UTF_8.equals(charset);
        } catch (RuntimeException unknown) {
            return false;
        }
    }
}
