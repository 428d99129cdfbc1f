package fyi.coolapps.gankguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpanishTest {

    private static Properties spanish() throws Exception {
        Properties es = new Properties();
        try (Reader r = new InputStreamReader(SpanishTest.class.getResourceAsStream("/es.properties"), StandardCharsets.UTF_8)) {
            es.load(r);
        }
        return es;
    }

    @Test
    void everyKeyTheCodeAsksForHasItsSpanish() throws Exception {
        Properties es = spanish();
        List<String> missing = new ArrayList<>();
        int keys = 0;
        // The relative path resolves against the working directory, so the scan finds the sources
        // only when the test runs from the project root.
        try (var files = Files.list(Path.of("src/main/java/fyi/coolapps/gankguard"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String prefix = file.endsWith("License.java") ? "license.why." : "";
                // Only a call named t whose first argument is a literal of lowercase letters,
                // digits, dots and hyphens is counted; a key held in a variable is not seen.
                Matcher m = Pattern.compile("\\bt\\(\\s*\"([a-z0-9.-]+)\"").matcher(Files.readString(file));
                while (m.find()) {
                    keys++;
                    if (es.getProperty(prefix + m.group(1)) == null) missing.add(prefix + m.group(1));
                }
            }
        }
        // The floor of 80 fails the test if the pattern stops matching, which would otherwise
        // leave missing empty and let it pass.
        assertTrue(keys > 80, "keys found: " + keys);
        assertEquals(List.of(), missing);
    }

    @Test
    void licenseReasonsArriveTranslatedWithTheirValues(@TempDir Path home) throws Exception {
        Properties es = spanish();
        License license = new License(home.toFile(), Logger.getAnonymousLogger(), "0.1.1");
        license.words(es::getProperty);
        assertEquals("La clave de config.yml no es una clave de GankGuard Pro: tienen este aspecto: "
                + License.KEY_EXAMPLE + ".", license.check("nope", "test", 1));
    }

    @Test
    void languageEsSpeaksSpanishUntilAReloadBringsEnglishBack(@TempDir Path dir) throws Exception {
        try (Run run = new Run(dir, "language", "es", "protection.seconds", 5)) {
            String out = run.lines("join alice", "join bob", "hit bob alice", "gankguard license");
            assertTrue(out.contains("[alice] Estás protegido del PvP durante 5s.") && out.contains("[bob] alice está protegido durante 5s."), out);
            assertTrue(out.contains("Licencia: Free. Sin clave: Free."), out);
            // set rewrites config.yml and runs gankguard reload, so English for carol shows the
            // language is taken up again on reload.
            run.set("language", "en");
            assertTrue(run.lines("join carol").contains("[carol] You are protected from PvP for 5s."));
        }
    }
}
