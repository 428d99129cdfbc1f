package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The loopback stand-ins for the web services that the plugin calls, each started by hand:
 * <pre>
 *   polar PORT            Polar's license-key API; as a licence server's stand-in it refuses every key
 *   collector PORT        the telemetry collector: prints each report and answers 202
 *   updates PORT JAR      the update endpoint: the version in the jar's plugin.yml, and the jar
 * </pre>
 */
public final class Web {
    private Web() {}

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[1]);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        switch (args[0]) {
            case "polar" -> http.createContext("/", x -> {
                // Deactivating what it never activated counts as freed; anything else is refused.
                boolean deactivate = x.getRequestURI().getPath().endsWith("/deactivate");
                System.out.println("polar: " + x.getRequestURI().getPath() + " " + body(x) + " refused");
                answer(x, deactivate ? 404 : 403, "{\"detail\":\"This stand-in licence server refuses every key\"}");
            });
            case "collector" -> http.createContext("/", x -> {
                System.out.println("report: " + body(x));
                answer(x, 202, "{}");
            });
            case "updates" -> {
                File jar = new File(args[2]);
                String version = version(jar);
                String download = "http://127.0.0.1:" + port + "/jar";
                http.createContext("/", x -> answer(x, 200,
                        "{\"version\":\"" + version + "\",\"download\":\"" + download + "\"}"));
                http.createContext("/jar", x -> {
                    byte[] bytes = Files.readAllBytes(jar.toPath());
                    x.sendResponseHeaders(200, bytes.length);
                    try (OutputStream out = x.getResponseBody()) {
                        out.write(bytes);
                    }
                });
                System.out.println("serving " + jar + " as version " + version);
            }
            default -> throw new IllegalArgumentException("polar, collector or updates");
        }
        http.start();
        System.out.println(args[0] + " stand-in on http://127.0.0.1:" + port + "/");
    }

    private static String body(HttpExchange x) throws IOException {
        return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange x, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The version line of the plugin.yml inside the jar. */
    private static String version(File jar) throws IOException {
        try (ZipFile zip = new ZipFile(jar)) {
            String yml = new String(zip.getInputStream(zip.getEntry("plugin.yml")).readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("(?m)^version:\\s*['\"]?([^'\"\\s]+)").matcher(yml);
            if (!m.find()) throw new IOException("no version in " + jar + "'s plugin.yml");
            return m.group(1);
        }
    }
}
