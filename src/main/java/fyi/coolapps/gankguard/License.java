package fyi.coolapps.gankguard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Pro, checked with Polar's customer portal license-key API. A key is activated
 * once for this server, then validated with that activation; the last verdict and
 * the activation are kept in license.properties.
 */
final class License {

    /**
     * id is what license.properties stores, and label is what messages show. A stored id that is
     * not known reads as FREE.
     */
    enum Tier {
        FREE("free", "Free"),
        PRO("pro", "Pro"),
        PRO_LIFETIME("pro_lifetime", "Pro Lifetime");

        final String id;
        final String label;

        Tier(String id, String label) { this.id = id; this.label = label; }
    }

    /** How long Pro holds while Polar gives no verdict. */
    static final long GRACE = TimeUnit.DAYS.toMillis(7);

    /** Recheck interval. */
    static final long EVERY = TimeUnit.HOURS.toMillis(12);

    /** What a key looks like, for messages. */
    static final String KEY_EXAMPLE = "GGPRO-XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX";

    /**
     * Only uppercase hex matches; normalize uppercases first, so a key typed in lowercase still
     * passes.
     */
    private static final Pattern KEY = Pattern.compile(
        "GGPRO-[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}");

    /** Polar's customer portal license-keys endpoint. */
    static final String BASE = "https://api.polar.sh/v1/customer-portal/license-keys";

    /** The Polar organization the keys belong to. */
    String orgId;
    /** The benefit that grants Pro. */
    String proBenefit;
    /** The benefit that grants Pro Lifetime. */
    String lifetimeBenefit;
    /** The endpoint root: BASE unless the gankguard.polarBase system property says otherwise. */
    String base = BASE;
    /** Sends the requests to Polar. */
    Http http;

    /** Translated texts by key; null when there is none. */
    interface Words { String text(String key); }

    /** The translations; the default has none. */
    private volatile Words words = key -> null;

    /** The translated text for a reason, else the English, with each {name} filled in
     * from the name/value pairs. */
    private String t(String key, String english, String... pairs) {
        // Translation keys are the reason key under "license.why.".
        String text = words.text("license.why." + key);
        if (text == null) text = english;
        // The pairs are name, value, name, value; an odd last name with no value is ignored.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            text = text.replace("{" + pairs[i] + "}", pairs[i + 1]);
        }
        return text;
    }

    private final Logger log;

    /** license.properties in the home folder: the key's last verdict and this
     * server's activation. */
    private final File state;

    /**
     * These are volatile because pro(), tier() and why() read them without the lock, while the
     * synchronized methods write them.
     */
    private volatile Tier tier = Tier.FREE;
    private volatile String key = "";
    private volatile String activation = "";
    private volatile String why = "No key: Free.";
    /** Unix millis of the last answer that granted Pro. */
    private volatile long lastValid;
    /** When the grant ends, in Unix millis; 0 for never. */
    private volatile long expires;
    /** When check last ran. */
    private volatile long lastCheck;

    License(File home, Logger log, String version) {
        state = new File(home, "license.properties");
        this.log = log;
        // The Polar organization and benefit ids come from the bundled license.properties;
        // system properties override them.
        java.util.Properties p = new java.util.Properties();
        // Without the bundled file the ids stay empty, and configured() is false unless a system
        // property sets the organization.
        try (java.io.InputStream in = License.class.getResourceAsStream("/license.properties")) {
            if (in != null) p.load(in);
        } catch (IOException ignored) {}
        orgId = System.getProperty("gankguard.polarOrg",
                p.getProperty("polar.organization-id", "")).trim();
        proBenefit = System.getProperty("gankguard.polarProBenefit",
                p.getProperty("polar.pro-benefit-id", "")).trim();
        lifetimeBenefit = System.getProperty("gankguard.polarLifetimeBenefit",
                p.getProperty("polar.lifetime-benefit-id", "")).trim();
        base = System.getProperty("gankguard.polarBase", BASE);
        // The field can be replaced; the default sends the plugin version in the User-Agent.
        http = (url, json, timeout) -> post(url, json, timeout, version);
    }

    /** Sets the translations; null removes them. */
    void words(Words w) { words = w == null ? key -> null : w; }

    boolean pro() { return tier != Tier.FREE; }

    Tier tier() { return tier; }

    /** Why the tier is what it is. */
    String why() { return why; }

    long lastCheck() { return lastCheck; }

    /** Whether this build knows its Polar organization and so can check keys. */
    boolean configured() { return !orgId.isEmpty(); }

    /** Trims and uppercases; null is empty. */
    static String normalize(String key) {
        return key == null ? "" : key.trim().toUpperCase(Locale.ROOT);
    }

    /** Shape only: says nothing about validity, and spares a round-trip. */
    static boolean wellFormed(String key) { return KEY.matcher(normalize(key)).matches(); }

    /** Enough to tell two keys apart, not enough to copy one. */
    static String mask(String key) {
        String k = normalize(key);
        // A 42-character key shows as its first 7 characters, "...", and its last 4. Anything
        // under 12 characters is returned whole.
        return k.length() < 12 ? k : k.substring(0, 7) + "..." + k.substring(k.length() - 4);
    }

    /** Takes the stored verdict for this key, without a network call. */
    synchronized void load(String configKey) {
        key = normalize(configKey);
        tier = Tier.FREE;
        Properties p = stored();
        // A stored verdict counts only for the same normalized key; otherwise everything starts
        // over at Free.
        if (key.isEmpty() || !key.equals(normalize(p.getProperty("key", "")))) {
            activation = "";
            lastValid = 0;
            expires = 0;
            why = key.isEmpty() ? t("no-key", "No key: Free.") : t("not-checked", "Not checked with Polar yet.");
            return;
        }
        activation = p.getProperty("activation", "");
        lastValid = parseLong(p.getProperty("last-valid"));
        expires = parseLong(p.getProperty("expires"));
        Tier cached = tierOf(p.getProperty("tier", "free"));
        long now = System.currentTimeMillis();
        // A stored Pro stands only if the last Pro answer is under GRACE (7 days) old and the
        // grant has not ended. A verdict 8 days old loads as Free until check runs. load never
        // saves.
        if (cached != Tier.FREE && now - lastValid < GRACE && (expires == 0 || expires > now)) {
            tier = cached;
            why = t("last-checked", "Last checked with Polar on {when}.", "when", String.valueOf(Instant.ofEpochMilli(lastValid)));
        } else {
            why = t("not-checked", "Not checked with Polar yet.");
        }
    }

    /** Asks Polar and updates the tier. @param timeoutSeconds the network timeout.
     *  @return the reason for the tier. */
    synchronized String check(String configKey, String label, int timeoutSeconds) {
        String k = normalize(configKey);
        // release runs while key still holds the old key, so it gives back the old activation.
        // adopt then takes the stored activation if the file is the new key's.
        if (!k.equals(key)) {
            // A changed key gives back the old key's activation first.
            release(timeoutSeconds);
            key = k;
            activation = "";
            lastValid = 0;
            expires = 0;
            adopt();
        }
        // The time is recorded even when the checks below return early without asking Polar.
        lastCheck = System.currentTimeMillis();
        if (k.isEmpty()) return set(Tier.FREE, t("no-key", "No key: Free."));
        if (!wellFormed(k)) {
            return set(Tier.FREE,
                t("not-a-key", "The key in config.yml is not a GankGuard Pro key: they look like {example}.", "example", KEY_EXAMPLE));
        }
        if (!configured()) {
            return set(Tier.FREE, t("not-on-sale", "This build of GankGuard cannot check keys yet: Pro is not on sale. Free until it is."));
        }
        // The stored activation is validated first; if Polar has lost it, one fresh
        // activation is taken.
        for (int attempt = 0; attempt < 2; attempt++) {
            // With no activation the key is activated and labeled. With one, it is validated by
            // its activation_id.
            boolean activating = activation.isEmpty();
            String body = "{\"key\":" + q(k) + ",\"organization_id\":" + q(orgId)
                + (activating ? ",\"label\":" + q(label) : ",\"activation_id\":" + q(activation)) + "}";
            Answer a;
            try {
                a = http.post(base + (activating ? "/activate" : "/validate"), body, timeoutSeconds);
            } catch (IOException e) {
                return unknown(t("unreachable", "Polar could not be reached ({error})", "error", String.valueOf(e.getMessage())));
            }
            Map<String, Object> o = object(a.body);
            // Server errors, rate limits, redirects and bodies that are no JSON object
            // count as no answer.
            if (a.status >= 500 || a.status == 429 || a.status / 100 == 3 || o == null) {
                return unknown(t("no-answer", "Polar did not answer (HTTP {status})", "status", String.valueOf(a.status)));
            }
            // Only now does a non-2xx status count as a refusal, and a refusal is Free with no
            // grace.
            if (a.status / 100 != 2) {
                String detail = detail(o);
                // A 404 on validate that names the activation means Polar no longer has it, so the
                // loop activates once afresh. Limit messages are kept out so they reach the next
                // branch.
                if (!activating && a.status == 404 && detail.toLowerCase(Locale.ROOT).contains("activation") && !atLimit(detail) ) {
                    activation = "";
                    continue;
                }
                // The key's activation limit is reached.
                if (atLimit(detail)) {
                    return set(Tier.FREE, t("elsewhere", "This key is already active on another server. Run /gankguard license deactivate there first."));
                }
                return set(Tier.FREE, detail.isEmpty() ? t("refused", "Polar refused the key.") : t("refused-detail", "Polar refused the key: {detail}.", "detail", detail));
            }
            Map<String, Object> lk = o;
            if (activating) {
                Object id = o.get("id");
                // An activation without an id is treated as no answer, so the grace still applies.
                if (!(id instanceof String) || ((String) id).isEmpty()) return unknown(t("no-activation", "Polar's answer had no activation"));
                activation = (String) id;
                // Activate wraps the key object under "license_key"; validate answers with the key
                // object itself.
                lk = o.get("license_key") instanceof Map ? cast(o.get("license_key")) : null;
            }
            return verdict(lk);
        }
        return unknown(t("lost-twice", "Polar lost this server's activation twice"));
    }

    /** Gives the seat back and forgets the key. @return null on success, else the
     * reason the seat may not have been freed. */
    synchronized String deactivate(int timeoutSeconds) {
        // release needs the key, so the key is cleared only afterwards. set then saves nothing
        // because the key is empty, and forget deletes the file.
        String result = release(timeoutSeconds);
        key = "";
        set(Tier.FREE, t("no-key", "No key: Free."));
        forget();
        return result;
    }

    /** Takes over what the stored file has for the current key, if it is that key's. */
    private void adopt() {
        if (key.isEmpty()) return;
        Properties p = stored();
        if (!key.equals(normalize(p.getProperty("key", "")))) return;
        activation = p.getProperty("activation", "");
        lastValid = parseLong(p.getProperty("last-valid"));
        expires = parseLong(p.getProperty("expires"));
    }

    private Properties stored() {
        Properties p = new Properties();
        if (state.exists()) {
            try (InputStream in = new FileInputStream(state)) {
                p.load(in);
            } catch (IOException | IllegalArgumentException e) {
                log.warning("license.properties: " + e.getMessage());
            }
        }
        return p;
    }

    /** Deletes the stored state. */
    private void forget() {
        if (state.exists() && !state.delete()) {
            log.warning("Could not delete license.properties; its activation is gone, and the next check takes a new one.");
        }
    }

    /** Deactivates this server's activation at Polar, if there is one, and drops it
     * either way. The stored file is left alone.
     * @return null when the seat is free (or was never held), else the reason it may not be. */
    private String release(int timeoutSeconds) {
        // The local activation is dropped on every path, whatever Polar answers.
        if (key.isEmpty() || activation.isEmpty() || !configured()) {
            activation = "";
            return null;
        }
        String body = "{\"key\":" + q(key) + ",\"organization_id\":" + q(orgId)
            + ",\"activation_id\":" + q(activation) + "}";
        try {
            Answer a = http.post(base + "/deactivate", body, timeoutSeconds);
            activation = "";
            // A 404 counts as freed: Polar holds no such activation.
            return a.status / 100 == 2 || a.status == 404 ? null
                : t("deactivate-http", "Polar answered HTTP {status}", "status", String.valueOf(a.status));
        } catch (IOException e) {
            activation = "";
            return t("deactivate-unreachable", "Polar could not be reached ({error}); the seat frees itself when the key is used elsewhere and you deactivate it from your Polar account", "error", String.valueOf(e.getMessage()));
        }
    }

    /** Reads Polar's license key object into a tier. */
    private String verdict(Map<String, Object> lk) {
        if (lk == null || !(lk.get("status") instanceof String)) return unknown(t("unreadable", "Polar's answer could not be read"));
        // A key of another organization, or of a benefit other than the configured ones, is not Pro.
        Object org = lk.get("organization_id");
        // A key object without organization_id passes this test.
        if (org instanceof String && !org.equals(orgId)) return set(Tier.FREE, t("other-product", "That key is not for GankGuard Pro."));
        String benefit = lk.get("benefit_id") instanceof String ? (String) lk.get("benefit_id") : "";
        Tier t;
        // Lifetime is tried first. When neither benefit is configured, any benefit of the
        // organization grants Pro.
        if (!lifetimeBenefit.isEmpty() && benefit.equals(lifetimeBenefit)) t = Tier.PRO_LIFETIME;
        else if (!proBenefit.isEmpty() && benefit.equals(proBenefit)) t = Tier.PRO;
        else if (proBenefit.isEmpty() && lifetimeBenefit.isEmpty()) t = Tier.PRO;
        else return set(Tier.FREE, t("other-product", "That key is not for GankGuard Pro."));
        String status = ((String) lk.get("status")).toLowerCase(Locale.ROOT);
        // Every status other than granted is Free at once, with no grace.
        if (!status.equals("granted")) return set(Tier.FREE, status.equals("revoked")
            ? t("revoked", "The key was revoked (a subscription that ended, or a refund).")
            : t("status", "The key is {status}.", "status", status));
        // Lifetime ignores expires_at; for Pro a missing or unreadable time reads as 0, which
        // means no end.
        long exp = t == Tier.PRO_LIFETIME ? 0 : instant(lk.get("expires_at"));
        long now = System.currentTimeMillis();
        // On the Free paths expires and lastValid are left as they were.
        if (exp != 0 && exp <= now) return set(Tier.FREE, t("expired", "The key expired on {when}.", "when", String.valueOf(Instant.ofEpochMilli(exp))));
        expires = exp;
        lastValid = now;
        return set(t, exp != 0
            ? t("checked-until", "Checked with Polar: {tier}, until {when}.", "tier", t.label, "when", String.valueOf(Instant.ofEpochMilli(exp)))
            : t("checked", "Checked with Polar: {tier}.", "tier", t.label));
    }

    /** No verdict from Polar: Pro holds within the grace, else Free. */
    private String unknown(String what) {
        long now = System.currentTimeMillis();
        // The grace runs from the last answer that granted Pro, not from this failure. A grant
        // last confirmed 2 days ago holds for 5 more days.
        if (tier != Tier.FREE && now - lastValid < GRACE && (expires == 0 || expires > now)) {
            why = t("holds", "{what}; Pro holds until {until}, or until Polar answers.", "what", what, "until", String.valueOf(Instant.ofEpochMilli(lastValid + GRACE)));
            // Saving here keeps the activation and the earlier lastValid, so a restart keeps the
            // same grace.
            save();
            return why;
        }
        return set(Tier.FREE, t("free-until", "{what}. Free until Polar answers.", "what", what));
    }

    private String set(Tier t, String reason) {
        tier = t;
        why = reason;
        save();
        return reason;
    }

    private void save() {
        // Nothing is stored without a key.
        if (key.isEmpty()) return;
        // Without an activation of its own, never overwrite another key's stored activation.
        if (activation.isEmpty()) {
            // A key that is kept only as another key's entry would otherwise erase that key's
            // seat, so it is skipped here.
            Properties kept = stored();
            String other = normalize(kept.getProperty("key", ""));
            if (!other.isEmpty() && !other.equals(key)
                    && !kept.getProperty("activation", "").isEmpty()) return;
        }
        Properties p = new Properties();
        p.setProperty("key", key);
        p.setProperty("activation", activation);
        p.setProperty("tier", tier.id);
        p.setProperty("last-valid", String.valueOf(lastValid));
        p.setProperty("expires", String.valueOf(expires));
        File dir = state.getParentFile();
        // If the folder cannot be made, nothing is saved and nothing is logged.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) return;
        try (OutputStream out = new FileOutputStream(state)) {
            // The file is rewritten whole with all five values each time.
            p.store(out, "GankGuard Pro: what Polar last said about the key in config.yml, with this server's activation. It is kept outside plugins/GankGuard/ so that a reset keeps the license; /gankguard license deactivate removes it.");
        } catch (IOException e) {
            log.warning("Could not save license.properties: " + e.getMessage());
        }
    }

    /** Whether Polar's detail says the key's activation limit is reached. */
    static boolean atLimit(String detail) {
        String d = detail.toLowerCase(Locale.ROOT);
        // This goes by the wording of Polar's message, not by a code.
        return d.contains("limit") || d.contains("only allows");
    }

    private static Tier tierOf(String id) {
        for (Tier t : Tier.values()) if (t.id.equals(id)) return t;
        return Tier.FREE;
    }

    private static long parseLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** An ISO-8601 time as Unix millis, read with or without an offset (none is UTC);
     * 0 when absent or unreadable. */
    private static long instant(Object iso) {
        // The attempts are: a time ending in Z, then one with an offset such as +02:00, then one
        // with no offset, read as UTC.
        if (!(iso instanceof String) || ((String) iso).trim().isEmpty()) return 0;
        String s = ((String) iso).trim();
        try {
            return Instant.parse(s).toEpochMilli();
        } catch (DateTimeParseException e) {
            try {
                return OffsetDateTime.parse(s).toInstant().toEpochMilli();
            } catch (DateTimeParseException ex) {
                try {
                    return Instant.parse(s + "Z").toEpochMilli();
                } catch (DateTimeParseException ignored) {
                    return 0;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) { return (Map<String, Object>) o; }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(String body) {
        try {
            Object o = Json.parse(body == null ? "" : body);
            return o instanceof Map ? (Map<String, Object>) o : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** An error's detail is a string, or a list of {msg}; anything else reads as empty. */
    private String detail(Map<String, Object> o) {
        Object d = o.get("detail");
        String text = d instanceof String ? (String) d : "";
        // Of a list, only the first message is used.
        if (d instanceof List && !((List<?>) d).isEmpty() && ((List<?>) d).get(0) instanceof Map) {
            Object m = ((Map<?, ?>) ((List<?>) d).get(0)).get("msg");
            text = m instanceof String ? (String) m : "";
        }
        // Control characters become spaces, so a detail stays on one line inside a message.
        text = text.replaceAll("[\\p{Cntrl}]", " ").trim();
        // The key is masked before the text reaches a message.
        if (!key.isEmpty()) text = text.replace(key, mask(key));
        // A long detail is cut to 160 characters, with "..." added.
        return text.length() > 160 ? text.substring(0, 160) + "..." : text;
    }

    /** A JSON string literal: quotes, backslashes and control characters escaped. */
    private static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 32) b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** Posts JSON and returns the status and the body, read up to 256 KiB. */
    private static Answer post(String url, String json, int timeoutSeconds, String version) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // A redirect is not followed: it leads to a page that is not Polar's answer.
        c.setInstanceFollowRedirects(false);
        // Seconds become milliseconds; a timeout of 0 means HttpURLConnection waits without limit.
        c.setConnectTimeout(timeoutSeconds * 1000);
        c.setReadTimeout(timeoutSeconds * 1000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("User-Agent", "GankGuard/" + version
            + " (Minecraft plugin; +https://vendor.example/plugins/gankguard)");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        // Error statuses have their body on the error stream, which can be null; the body is then
        // empty.
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream r = in) {
                // Reading stops once 256 KiB are held. The last chunk can take the body up to one
                // buffer, 4096 bytes, past that.
                byte[] buf = new byte[4096];
                int n;
                while ((n = r.read(buf)) > 0 && all.size() < 256 * 1024) all.write(buf, 0, n);
            }
        }
        c.disconnect();
        return new Answer(status, new String(all.toByteArray(), StandardCharsets.UTF_8));
    }

    /** One HTTP answer: its status and body. */
    static final class Answer {
        final int status;
        final String body;
        Answer(int status, String body) { this.status = status; this.body = body; }
    }

    /** Sends a JSON POST and returns the answer. */
    interface Http {
        Answer post(String url, String json, int timeoutSeconds) throws IOException;
    }
}
