package fyi.coolapps.gankguard;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.Bukkit;

/**
 * Asks the update endpoint for the newest version, off the server thread. A newer version is
 * logged and, when asked, its jar is saved into the server's update folder under this jar's name,
 * so the server installs it at its next start. The endpoint can be overridden with
 * -Dgankguard.updatesUrl, under the same rules as Telemetry's.
 */
final class Updates {

    static final String DEFAULT_ENDPOINT = "https://vendor.example/api/updates/gankguard";

    private Updates() {}

    static void check(GankGuard plugin, boolean download, String jar) {
        String current = plugin.version();
        try {
            Object answer = Json.parse(new String(get(System.getProperty("gankguard.updatesUrl", DEFAULT_ENDPOINT)),
                    StandardCharsets.UTF_8));
            Map<?, ?> o = answer instanceof Map ? (Map<?, ?>) answer : Map.of();
            if (!(o.get("version") instanceof String version)) {
                throw new IOException("the answer has no version");
            }
            if (!newer(version, current)) {
                return;
            }
            plugin.getLogger().info(plugin.t("update.newer", "GankGuard {version} is out; this is {current}.",
                    "version", version, "current", current));
            if (!download) {
                return;
            }
            File folder = Bukkit.getUpdateFolderFile();
            folder.mkdirs();
            File to = new File(folder, jar);
            Files.write(to.toPath(), get(String.valueOf(o.get("download"))));
            plugin.getLogger().info(plugin.t("update.saved", "GankGuard {version} is saved as {file}; the server installs it at its next start.",
                    "version", version, "file", folder.getName() + "/" + jar));
        } catch (IOException | RuntimeException e) {
            plugin.getLogger().warning(plugin.t("update.failed", "Could not check for updates: {error}", "error", String.valueOf(e.getMessage())));
        }
    }

    /** The body of a GET, refused where Telemetry.endpoint refuses the address. */
    private static byte[] get(String url) throws IOException {
        URI u = Telemetry.endpoint(url);
        if (u == null) {
            throw new IOException(url + " is not https, or http to this machine");
        }
        HttpURLConnection c = (HttpURLConnection) u.toURL().openConnection();
        c.setConnectTimeout(10_000);
        c.setReadTimeout(30_000);
        c.setRequestProperty("User-Agent", "GankGuard/0.1.1 (vendor.example)");
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        } finally {
            c.disconnect();
        }
    }

    /** Whether a dotted version is above another, part by part: 0.1.10 is above 0.1.9. */
    static boolean newer(String version, String than) {
        String[] a = version.trim().split("\\.");
        String[] b = than.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? number(a[i]) : 0;
            long y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    /** The leading digits of a part, so 2-beta reads as 2. */
    private static long number(String part) {
        int n = 0;
        while (n < part.length() && n < 18 && Character.isDigit(part.charAt(n))) n++;
        return n == 0 ? 0 : Long.parseLong(part.substring(0, n));
    }
}
