package fyi.coolapps.gankguard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import standin.Console;

/** The stand-in server in a folder, with this plugin loaded from the class path as a server loads
 * its jar, driven by console lines. No run reaches a real host: both endpoints point here. */
final class Run implements AutoCloseable {

    final Path folder;
    final Server server;
    final Console console;
    final GankGuard plugin;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    /** @param settings config paths and values to write over the default config.yml; none
     *     leaves the plugin to write its own */
    Run(Path folder, Object... settings) throws Exception {
        this.folder = folder;
        // A test that serves one of them sets it first.
        System.getProperties().putIfAbsent("gankguard.updatesUrl", "http://127.0.0.1:9/");
        System.getProperties().putIfAbsent("gankguard.telemetryUrl", "http://127.0.0.1:9/");
        if (settings.length > 0) {
            write(new String(Run.class.getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8), settings);
        }
        server = new Server(folder.toFile(), new PrintStream(bytes, true, StandardCharsets.UTF_8));
        plugin = (GankGuard) server.load(Run.class.getClassLoader(), new File("GankGuard.jar"));
        server.enablePlugins();
        console = new Console(server);
    }

    /** Sets the config paths to the values over the config.yml that is there, and reloads. */
    String set(Object... settings) throws Exception {
        write(Files.readString(config()), settings);
        return lines("gankguard reload");
    }

    private void write(String text, Object... settings) throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(text);
        for (int i = 0; i < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        config.save(config().toFile());
    }

    Path config() {
        return folder.resolve("plugins/GankGuard/config.yml");
    }

    /** Runs the lines and returns what they printed. */
    String lines(String... lines) {
        int from = out().length();
        for (String l : lines) {
            console.line(l);
        }
        return out().substring(from);
    }

    /** Everything printed so far. */
    String out() {
        return bytes.toString(StandardCharsets.UTF_8);
    }

    static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    String file(String path) throws Exception {
        return Files.readString(folder.resolve(path));
    }

    @Override
    public void close() {
        if (!console.stopped()) {
            console.line("stop");
        }
    }
}
