package fyi.coolapps.gankguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TelemetryTest {

    /**
     * A thread-safe list because the server's handler thread adds while the test thread reads.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    /**
     * volatile so the handler thread sees an answer the test changes mid-run.
     */
    private volatile String answer = "";
    private HttpServer http;

    /** A loopback server that records each request's body and answers with {@link #answer}. */
    private String serve(String property) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", x -> {
            asked.add(x.getRequestURI().getPath() + " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = (x.getRequestURI().getPath().equals("/jar") ? "the new jar" : answer).getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(x.getRequestMethod().equals("POST") ? 202 : 200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        System.setProperty(property, base + "/");
        return base;
    }

    @AfterEach
    void stop() {
        // Every test calls serve first, so http is set; clearing both properties sends the next
        // test's Run back to its loopback defaults.
        http.stop(0);
        System.clearProperty("gankguard.telemetryUrl");
        System.clearProperty("gankguard.updatesUrl");
    }

    private static void minute(Run run) throws InterruptedException {
        // 1210 ticks is just past the 1200 of a minute at 20 ticks a second; the sleep then gives
        // the asynchronous send time to arrive.
        for (int i = 0; i < 1210; i++) run.server.getScheduler().tick();
        Thread.sleep(500);
    }

    @Test
    void aReportGoesAMinuteAfterStartUntilTelemetryIsTurnedOff(@TempDir Path dir) throws Exception {
        serve("gankguard.telemetryUrl");
        try (Run run = new Run(dir, "updates.check", false)) {
            assertEquals(1, Run.count(run.out(), "Anonymous usage statistics are on"));
            run.lines("join alice", "join bob", "quit bob");
            minute(run);
            assertEquals(1, asked.size(), asked.toString());
            // substring(2) drops the two-character prefix of path and space that serve records,
            // leaving the posted JSON body.
            Map<?, ?> report = (Map<?, ?>) Json.parse(asked.get(0).substring(2));
            assertEquals(Telemetry.FIELDS, new ArrayList<>(report.keySet()));
            // Two players joined within the window, so the count is 2 though bob has already quit.
            assertEquals(2L, report.get("players_24h"));
            assertTrue(run.lines("gankguard telemetry").contains("Last report: DELIVERED (HTTP 202)"));
            run.set("telemetry.enabled", false);
            minute(run);
            assertEquals(1, asked.size());
        }
        try (Run run = new Run(dir, "updates.check", false)) {
            assertFalse(run.out().contains("Anonymous usage statistics are on"));
        }
    }

    @Test
    void aNewerVersionIsLoggedAndSavedIntoTheUpdateFolder(@TempDir Path dir) throws Exception {
        String base = serve("gankguard.updatesUrl");
        answer = "{\"version\": \"0.1.2\", \"download\": \"" + base + "/jar\"}";
        try (Run run = new Run(dir, "telemetry.enabled", false)) {
            String out = run.lines("wait 0.5");
            assertTrue(out.contains("GankGuard 0.1.2 is out; this is 0.1.1.") && out.contains("saved as update/GankGuard.jar"), out);
            assertEquals("the new jar", Files.readString(dir.resolve("plugins/update/GankGuard.jar")));
            answer = "{\"version\": \"0.1.0\", \"download\": \"" + base + "/jar\"}";
            assertFalse(run.lines("gankguard reload", "wait 0.5").contains("is out"));
            // Three requests: the version and the jar at start, then the version again after the
            // reload, with no download for the older 0.1.0.
            assertEquals(3, asked.size(), asked.toString());
            run.set("updates.check", false);
            run.lines("wait 0.5");
            assertEquals(3, asked.size());
        }
    }
}
