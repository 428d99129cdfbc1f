/*
 * Sends a usage report on a schedule. setEnabled schedules tick on the server thread, first about
 * a minute after enabling and then hourly. tick builds the JSON with payload and hands the string
 * to an asynchronous task, which POSTs it and records the outcome in last. A random installation
 * id and a flag for the one-time notice persist in identity.properties. Join events feed the seen
 * map, which players24h counts and prunes. The endpoint is validated once at construction, and a
 * null result keeps reporting off whatever the config says.
 */
package fyi.coolapps.gankguard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Anonymous usage statistics. About a minute after being enabled and then once
 * an hour, a short JSON report (the fields in {@link #FIELDS}) is built on the
 * server thread and posted to the endpoint from an asynchronous task. No player
 * names, UUIDs or IPs are sent. A one-time console notice explains what is sent
 * and how to turn it off. The endpoint can be overridden with
 * -Dgankguard.telemetryUrl.
 */
final class Telemetry implements Listener {

    /**
     * Schema version, sent as the first JSON field.
     */
    static final int SCHEMA = 1;
    static final String PLUGIN = "gankguard";
    /** Overridable with -Dgankguard.telemetryUrl. */
    static final String DEFAULT_ENDPOINT = "https://vendor.example/api/telemetry";

    /**
     * 20 ticks per second at the nominal rate, so 1200 ticks; nextAt converts ticks back to time
     * at 50 ms each.
     */
    static final long FIRST_DELAY_TICKS = 20L * 60L;            // ~1 minute after start
    static final long INTERVAL_TICKS = 20L * 3600L;              // then once an hour
    static final long DAY_MILLIS = 86_400_000L;

    /**
     * Lists the keys payload writes, in the same order.
     */
    static final List<String> FIELDS = Collections.unmodifiableList(Arrays.asList(
            "schema", "id", "plugin", "plugin_version",
            "server_software", "minecraft_version", "java_version",
            "os_name", "os_arch", "server_port",
            "players_online", "players_max", "players_24h",
            "language", "license_tier", "license_provider", "license_key_id",
            "uptime_minutes"));

    /**
     * DELIVERED for any 2xx, REFUSED for any other HTTP status, NETWORK for an I/O failure,
     * SKIPPED when the payload could not be built.
     */
    enum Result { DELIVERED, REFUSED, NETWORK, SKIPPED }

    /** What the last check-in did. */
    static final class Last {
        /**
         * Wall-clock millis when the check-in finished.
         */
        final long at;
        final Result result;
        /**
         * HTTP status, or 0 when no response code was received.
         */
        final int status;
        /**
         * Body that was sent; empty for SKIPPED.
         */
        final String json;

        Last(long at, Result result, int status, String json) {
            this.at = at;
            this.result = result;
            this.status = status;
            this.json = json;
        }
    }

    private final GankGuard plugin;
    private final URI endpoint;
    private final Properties identity = new Properties();
    private final File identityFile;
    /**
     * Player UUID to last join time in millis; the concurrent map lets players24h remove entries
     * through its iterator while joins keep adding.
     */
    private final Map<UUID, Long> seen = new ConcurrentHashMap<>();

    /**
     * Null means nothing is scheduled, which running() reports.
     */
    private BukkitTask task;
    private long nextAt;
    /**
     * volatile because send writes it from an asynchronous thread while last() is read elsewhere.
     */
    private volatile Last last;

    Telemetry(GankGuard plugin, File dataFolder) {
        this.plugin = plugin;
        // An override that endpoint rejects leaves this null, and setEnabled then treats telemetry
        // as off.
        this.endpoint = endpoint(System.getProperty("gankguard.telemetryUrl", DEFAULT_ENDPOINT));

        this.identityFile = new File(dataFolder, "identity.properties");
        if (identityFile.exists()) {
            try (InputStream in = new FileInputStream(identityFile)) {
                identity.load(in);
            } catch (IOException ignored) {
                // An unreadable file just means a fresh identifier below.
            }
        }
        // The pattern allows only lowercase hex, and UUID.toString produces lowercase, so a
        // generated id passes on the next load while a missing or malformed id is replaced and
        // saved.
        if (!UUID_TEXT.matcher(identity.getProperty("telemetry-id", "")).matches()) {
            identity.setProperty("telemetry-id", UUID.randomUUID().toString());
            saveIdentity();
        }

        long now = System.currentTimeMillis();
        // Players already online count as seen, because no join event fires for them after a
        // reload.
        for (Player p : Bukkit.getOnlinePlayers()) {
            seen.put(p.getUniqueId(), now); // a /reload while 30 are online is 30 players today
        }
    }

    private static final Pattern UUID_TEXT =
            Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    /** https anywhere; plain http only to a loopback host (dev); otherwise refuse. */
    static URI endpoint(String raw) {
        try {
            // Null becomes the empty string, which has no host and is rejected below.
            URI u = new URI(raw == null ? "" : raw.trim());
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
            if (host.isEmpty() || u.getRawUserInfo() != null
                    || u.getRawQuery() != null || u.getRawFragment() != null) {
                return null;
            }
            // URI.getHost returns IPv6 literals with their brackets, hence "[::1]".
            boolean loopback = host.equals("127.0.0.1") || host.equals("localhost") || host.equals("[::1]");
            if (scheme.equals("https") || (scheme.equals("http") && loopback)) {
                return u;
            }
            return null;
        } catch (Exception e) {
            // Any parse failure, such as a URISyntaxException, counts as no endpoint.
            return null;
        }
    }

    private void saveIdentity() {
        try {
            // Creates the data folder on first run; if that fails, the write below throws and is
            // logged.
            identityFile.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(identityFile)) {
                identity.store(out, "GankGuard: random identifiers of this installation."
                        + " telemetry-id names the usage report; quote it to have its data deleted.");
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save identity.properties: " + e.getMessage());
        }
    }

    String id() {
        return identity.getProperty("telemetry-id");
    }

    URI endpoint() {
        return endpoint;
    }

    boolean running() {
        return task != null;
    }

    long nextAt() {
        return nextAt;
    }

    Last last() {
        return last;
    }

    /** Starts or stops the hourly check-in. */
    void setEnabled(boolean on) {
        // Turning off, or having no valid endpoint, cancels any task and resets nextAt to 0, which
        // marks "not scheduled".
        if (!on || endpoint == null) {
            if (task != null) {
                task.cancel();
            }
            task = null;
            nextAt = 0;
            return;
        }
        // A second enable keeps the existing timer rather than restarting it.
        if (task != null) {
            return;
        }
        // The flag persists in identity.properties, so the notice appears once per installation
        // unless saving it fails.
        if (!"true".equals(identity.getProperty("telemetry-notice-shown"))) {
            plugin.getLogger().info("Anonymous usage statistics are on: about a minute after start"
                    + " and then once an hour this server sends " + endpoint.getHost()
                    + " a short report (plugin, server, Minecraft and Java versions, player counts,"
                    + " the license tier), never player names, UUIDs or IPs. /gankguard telemetry"
                    + " shows it. To turn it off, set telemetry.enabled to false in config.yml and"
                    + " run /gankguard reload.");
            identity.setProperty("telemetry-notice-shown", "true");
            saveIdentity();
        }
        // 1200 ticks × 50 ms = 60,000 ms, an estimate that assumes 20 ticks per second.
        nextAt = System.currentTimeMillis() + FIRST_DELAY_TICKS * 50L;
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, FIRST_DELAY_TICKS, INTERVAL_TICKS);
    }

    void stop() {
        setEnabled(false);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // A rejoin overwrites the time, so each UUID is counted once.
        seen.put(e.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    /** Distinct players seen joining in the last 24 hours; prunes the rest. */
    int players24h(long now) {
        int n = 0;
        for (Iterator<Long> it = seen.values().iterator(); it.hasNext();) {
            // An entry exactly one day old is pruned: a join at 0 with now at 86,400,000 gives a
            // difference equal to DAY_MILLIS.
            if (now - it.next() >= DAY_MILLIS) {
                it.remove();
            } else {
                n++;
            }
        }
        return n;
    }

    /** Runs on the server thread: builds the payload, hands delivery to a worker thread. */
    private void tick() {
        // Set before building the payload, so the next slot is shown even when this one is
        // skipped.
        nextAt = System.currentTimeMillis() + INTERVAL_TICKS * 50L;
        String json;
        try {
            // payload reads server state, so it runs here on the main thread; only the network
            // call moves to a worker.
            json = payload();
        } catch (RuntimeException e) {
            last = new Last(System.currentTimeMillis(), Result.SKIPPED, 0, "");
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> send(json));
    }

    /** The exact body this server would send right now (also `/gankguard telemetry`'s evidence). */
    String payload() {
        Server s = Bukkit.getServer();
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("schema", SCHEMA);
        o.put("id", id());
        o.put("plugin", PLUGIN);
        o.put("plugin_version", "0.1.1");
        o.put("server_software", text(serverSoftware(s)));
        o.put("minecraft_version", text(minecraftVersion(Bukkit.getBukkitVersion())));
        o.put("java_version", text(System.getProperty("java.version", "")));
        o.put("os_name", text(System.getProperty("os.name", "")));
        o.put("os_arch", text(System.getProperty("os.arch", "")));
        // Negative values from the server are reported as 0.
        o.put("server_port", Math.max(0, s.getPort()));
        o.put("players_online", Bukkit.getOnlinePlayers().size());
        o.put("players_max", Math.max(0, s.getMaxPlayers()));
        // Counting also prunes stale entries from seen.
        o.put("players_24h", players24h(System.currentTimeMillis()));
        o.put("language", plugin.language());
        String tier = plugin.licenseTier();
        o.put("license_tier", tier);
        // The free tier reports "none"; every other tier reports one fixed provider name.
        o.put("license_provider", tier.equals("free") ? "none" : "polar");
        // Stored as an explicit null so the key still appears in the JSON.
        o.put("license_key_id", null);
        // JVM uptime in whole minutes, truncated: 119,999 ms gives 1.
        o.put("uptime_minutes", ManagementFactory.getRuntimeMXBean().getUptime() / 60_000L);
        return json(o);
    }

    private void send(String json) {
        int status = 0;
        Result result;
        HttpURLConnection c = null;
        try {
            // Runs on an asynchronous thread; each call opens its own connection.
            c = (HttpURLConnection) new URL(endpoint.toString()).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(10_000);
            c.setReadTimeout(15_000);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "GankGuard/0.1.1 (vendor.example)");
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends a Content-Length header and streams the body instead of
            // buffering it.
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            status = c.getResponseCode();
            // Integer division groups statuses: 204 / 100 is 2, so DELIVERED; 301 or 503 is
            // REFUSED.
            result = status / 100 == 2 ? Result.DELIVERED : Result.REFUSED;
        } catch (IOException e) {
            result = Result.NETWORK;
        } finally {
            if (c != null) {
                // Runs for every outcome, so the connection is released even after an I/O failure.
                c.disconnect();
            }
        }
        last = new Last(System.currentTimeMillis(), result, status, json);
    }

    // ---- pure conversions

    /** The server's own name, or "Spigot" rather than the generic CraftBukkit name when Spigot is present. */
    static String serverSoftware(Server s) {
        String name;
        try {
            name = s.getName();
        } catch (RuntimeException e) {
            name = null;
        }
        boolean spigot;
        try {
            // initialize=false only checks that the class is present through the server's loader,
            // without running its static setup.
            Class.forName("org.spigotmc.SpigotConfig", false, s.getClass().getClassLoader());
            spigot = true;
        } catch (ClassNotFoundException | LinkageError | RuntimeException e) {
            spigot = false;
        }
        String n = name == null ? "" : name.trim();
        if (n.isEmpty()) {
            return spigot ? "Spigot" : "";
        }
        // Only the generic "CraftBukkit" name is replaced; any other name is returned as is, even
        // when Spigot classes are present.
        return n.equalsIgnoreCase("CraftBukkit") && spigot ? "Spigot" : n;
    }

    /** "1.21.4-R0.1-SNAPSHOT" -> "1.21.4". */
    static String minecraftVersion(String bukkitVersion) {
        if (bukkitVersion == null) {
            return "";
        }
        int dash = bukkitVersion.indexOf('-');
        // A dash at position 0, or no dash at all, returns the input unchanged: "-x" stays "-x".
        return dash > 0 ? bukkitVersion.substring(0, dash) : bukkitVersion;
    }

    /** Control characters out, 64 chars max: a fingerprint, not a documentary. */
    static String text(String s) {
        StringBuilder b = new StringBuilder();
        String t = s == null ? "" : s.trim();
        // The limit counts kept characters, so skipped control characters don't use up any of the
        // 64.
        for (int i = 0; i < t.length() && b.length() < 64; i++) {
            // isISOControl covers U+0000 to U+001F and U+007F to U+009F.
            if (!Character.isISOControl(t.charAt(i))) {
                b.append(t.charAt(i));
            }
        }
        return b.toString();
    }

    /**
     * A compact, dependency-free JSON object for the flat shapes here: String,
     * Number, Boolean and null.
     */
    static String json(Map<String, Object> o) {
        StringBuilder b = new StringBuilder("{");
        boolean first = true;
        // Follows the map's own order; payload's LinkedHashMap keeps FIELDS order.
        for (Map.Entry<String, Object> e : o.entrySet()) {
            if (!first) {
                b.append(',');
            }
            first = false;
            quote(b, e.getKey()).append(':');
            Object v = e.getValue();
            if (v == null) {
                b.append("null");
            } else if (v instanceof Number || v instanceof Boolean) {
                b.append(v);
            } else {
                quote(b, String.valueOf(v));
            }
        }
        return b.append('}').toString();
    }

    private static StringBuilder quote(StringBuilder b, String s) {
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"');
    }
}
