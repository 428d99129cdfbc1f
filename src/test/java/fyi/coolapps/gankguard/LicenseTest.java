/*
 * Tests license handling. It checks how license-server answers map to a tier and a message, that
 * Pro holds offline only within a grace period, that the license file moves out of the plugins
 * folder, and that the key survives through config.yml and a saved key file when the plugin folder
 * is wiped. The HTTP hook is replaced with a queue of canned answers, so no network is used.
 */
package fyi.coolapps.gankguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseTest {

    /**
     * A key in the shape the plugin accepts as a Pro key.
     */
    static final String KEY = "GGPRO-0123ABCD-0123-4567-89AB-0123456789AB";
    private static final Logger LOG = Logger.getAnonymousLogger();

    /**
     * Consumed one per request, in order; an empty queue gives null.
     */
    private final Deque<Object> answers = new ArrayDeque<>();
    /**
     * The last path segment of each request, so the order of calls can be asserted.
     */
    private final List<String> asked = new ArrayList<>();

    /** A license whose Polar is this test's queue of answers; an IOException in it is no answer. */
    private License license(Path home) {
        License license = new License(home.toFile(), LOG, "0.1.1");
        // Matches the organization in granted(), so an answer naming any other organization is
        // refused.
        license.orgId = "org";
        license.http = (url, json, timeout) -> {
            asked.add(url.substring(url.lastIndexOf('/')));
            Object a = answers.poll();
            // Thrown as it stands, so the license sees a failed request.
            if (a instanceof IOException e) throw e;
            return (License.Answer) a;
        };
        return license;
    }

    private static License.Answer key(int status, String id, String key) {
        // With a null id, the key argument is the whole body; otherwise it is embedded as JSON
        // beside the id.
        return new License.Answer(status, id == null ? key : "{\"id\":\"" + id + "\",\"license_key\":" + key + "}");
    }

    private static String granted(String org, String status, String expires) {
        // A null expiry becomes JSON null, meaning no end.
        return "{\"status\":\"" + status + "\",\"organization_id\":\"" + org + "\",\"benefit_id\":\"b\",\"expires_at\":"
                + (expires == null ? "null" : "\"" + expires + "\"") + "}";
    }

    @Test
    void polarsAnswersGiveTheTier(@TempDir Path home) {
        License license = license(home);
        answers.add(key(200, "a1", granted("org", "granted", "2999-01-01T00:00:00Z")));
        assertTrue(license.check(KEY, "test", 1).startsWith("Checked with Polar: Pro, until 2999"));
        assertEquals(License.Tier.PRO, license.tier());

        // A saved activation is validated first; a 404 makes it activate again, which gives the
        // order of calls checked below.
        answers.add(key(404, null, "{\"detail\":\"Activation not found\"}"));
        answers.add(key(200, "a2", granted("org", "granted", null)));
        assertEquals("Checked with Polar: Pro.", license.check(KEY, "test", 1));
        assertEquals(List.of("/activate", "/validate", "/activate"), asked);

        answers.add(key(200, null, granted("org", "granted", "2020-01-01T00:00:00Z")));
        assertTrue(license.check(KEY, "test", 1).startsWith("The key expired on 2020-01-01"));
        answers.add(key(200, null, granted("org", "revoked", null)));
        assertTrue(license.check(KEY, "test", 1).startsWith("The key was revoked"));
        answers.add(key(200, null, granted("other", "granted", null)));
        assertEquals("That key is not for GankGuard Pro.", license.check(KEY, "test", 1));
        // Any of the refusals above leaves the tier Free.
        assertEquals(License.Tier.FREE, license.tier());
    }

    @Test
    void withNoAnswerProHoldsWithinTheGraceOnly(@TempDir Path home) throws Exception {
        long day = 86_400_000L;
        // Two days is within the seven-day grace and eight days is past it, as the daysAgo < 7
        // assertion spells out.
        for (long daysAgo : new long[] {2, 8}) {
            Files.writeString(home.resolve("license.properties"), "key=" + KEY + "\nactivation=a1\ntier=pro\nexpires=0\nlast-valid="
                    + (System.currentTimeMillis() - daysAgo * day) + "\n");
            License license = license(home);
            license.load(KEY);
            // The check's only request fails, as a timeout would.
            answers.add(new IOException("timed out"));
            String why = license.check(KEY, "test", 1);
            assertEquals(daysAgo < 7, license.pro(), why);
            assertTrue(why.startsWith("Polar could not be reached (timed out)"), why);
        }
    }

    @Test
    void theFolderTakesTheLicenseOutOfThePluginsFolderAndKeepsTheKey(@TempDir Path server) throws Exception {
        File data = server.resolve("plugins/GankGuard").toFile();
        data.mkdirs();
        Files.writeString(data.toPath().resolve("license.properties"), "key=" + KEY + "\n");
        File home = LicenseFolder.prepare(data, "gankguard", LOG, "license.properties");
        // The license now lives in a per-plugin folder under the server root, outside the plugin's
        // own data folder.
        assertEquals(server.resolve(".coolapps/gankguard").toFile().getAbsoluteFile(), home);
        assertTrue(new File(home, "license.properties").isFile() && !new File(data, "license.properties").exists());
        assertTrue(LicenseFolder.saveKey(home, KEY, "config.yml"));
        assertEquals(KEY, LicenseFolder.savedKey(home));
        assertTrue(LicenseFolder.saveKey(home, "", "config.yml"));
        assertFalse(new File(home, LicenseFolder.KEY_FILE).exists());
    }

    @Test
    void theLicenseCommandsAndTheKeysReturnToAFreshConfig(@TempDir Path dir) throws Exception {
        try (Run run = new Run(dir)) {
            // Checks the status when no key is set.
            assertTrue(run.lines("wait 0.3", "gankguard license", "wait 0.3").contains("License: Free. No key: Free. Key: none."));
            key(run, "nope");
            assertTrue(run.lines("wait 0.3").contains("The key in config.yml is not a GankGuard Pro key"));
            // A lowercase key is still taken as a Pro key; the status then shows it masked.
            key(run, KEY.toLowerCase());
            assertTrue(run.lines("wait 0.3").contains("Pro is not on sale"));
            assertTrue(run.lines("gankguard license").contains("Key: GGPRO-0...89AB."));
            assertTrue(run.file(".coolapps/gankguard/license-key.properties").contains("key=" + KEY.toLowerCase()));
        }
        // Wiping the plugin folder acts as a fresh install; the new config.yml gets the key back
        // from the saved key file.
        deleteAll(dir.resolve("plugins/GankGuard"));
        try (Run run = new Run(dir)) {
            assertTrue(run.file("plugins/GankGuard/config.yml").contains("  key: \"" + KEY.toLowerCase() + "\"\n"));
            // Deactivating empties the key in config.yml, keeps its comment and deletes the saved
            // key file.
            assertTrue(run.lines("wait 0.3", "gankguard license deactivate", "wait 0.3").contains("The license is deactivated and license.key is empty."));
            String config = run.file("plugins/GankGuard/config.yml");
            assertTrue(config.contains("  # Your GankGuard Pro key, if you have one.\n  key: \"\"\n"), config);
            assertFalse(Files.exists(dir.resolve(".coolapps/gankguard/license-key.properties")));
        }
    }

    private static void key(Run run, String key) throws Exception {
        // Rewrites only the key in the current config text, then reloads so it takes effect.
        Files.writeString(run.config(), ConfigText.withKey(Files.readString(run.config()), key));
        run.lines("gankguard reload");
    }

    private static void deleteAll(Path folder) throws IOException {
        try (var walk = Files.walk(folder)) {
            // Reverse order deletes files before their folders, because a folder that is not empty
            // cannot be deleted.
            walk.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
