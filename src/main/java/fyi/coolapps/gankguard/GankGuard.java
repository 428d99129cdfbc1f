package fyi.coolapps.gankguard;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** The class the server loads: it reads config.yml and joins the plugin's parts to the server. */
public final class GankGuard extends JavaPlugin {

    Settings settings;
    Records records;
    KillLog kills;
    License license;
    Telemetry telemetry;
    /** Where the license's files live: the shared folder from LicenseFolder.prepare. */
    File licenseHome;
    /** license.key as config.yml last gave it, read by the license checks off the server thread. */
    volatile String key = "";
    /** The Spanish texts when the language is es; none otherwise. */
    private volatile License.Words words = k -> null;

    @Override
    public void onEnable() {
        File config = new File(getDataFolder(), "config.yml");
        boolean fresh = !config.exists();
        saveDefaultConfig();
        licenseHome = LicenseFolder.prepare(getDataFolder(), "gankguard", getLogger(), "license.properties");
        // A config.yml written anew gets the key back from the copy kept beside the license.
        String saved = fresh ? LicenseFolder.savedKey(licenseHome) : "";
        if (!saved.isEmpty()) {
            writeKey(saved);
        }
        license = new License(licenseHome, getLogger(), version());
        loadSettings();
        license.load(key);
        String tier = license.tier().label;
        getLogger().info(settings.banner ? Banner.art(version(), tier)
                : Banner.line(version(), tier, Banner.consoleIsUtf8()));

        records = new Records(new File(getDataFolder(), "records.yml"), getLogger());
        records.load();
        kills = new KillLog(getDataFolder(), getLogger());
        kills.load();

        Protection protection = new Protection(this);
        PluginManager events = Bukkit.getPluginManager();
        events.registerEvents(protection, this);
        events.registerEvents(new Deaths(this, protection), this);
        Commands commands = new Commands(this);
        getCommand("gankguard").setExecutor(commands);
        getCommand("gankguard").setTabCompleter(commands);
        telemetry = new Telemetry(this, getDataFolder());
        events.registerEvents(telemetry, this);
        telemetry.setEnabled(settings.telemetry);

        Bukkit.getScheduler().runTaskTimer(this, protection::second, 20L, 20L);
        Bukkit.getScheduler().runTaskTimer(this, this::minute, 1200L, 1200L);
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, this::checkLicense, 0L, License.EVERY / 50L);
        checkUpdates();
    }

    @Override
    public void onDisable() {
        Bukkit.getScheduler().cancelTasks(this);
        if (telemetry != null) {
            telemetry.stop();
        }
        if (records != null) {
            records.save();
        }
    }

    /** config.yml read again: the settings, the texts, telemetry, a changed key and updates. */
    void reload() {
        String before = key;
        loadSettings();
        if (!before.equals(key)) {
            Bukkit.getScheduler().runTaskAsynchronously(this, this::checkLicense);
        }
        checkUpdates();
    }

    /** config.yml read into the settings, which every part reads from here. */
    void loadSettings() {
        reloadConfig();
        settings = Settings.load(getConfig(), getLogger());
        String k = getConfig().getString("license.key");
        key = k == null ? "" : k;
        Properties es = new Properties();
        if (settings.language.equals("es")) {
            try (InputStream in = getResource("es.properties");
                    Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                es.load(r);
            } catch (IOException e) {
                getLogger().warning("The Spanish texts could not be read: " + e.getMessage());
            }
        }
        words = es::getProperty;
        license.words(words);
        if (telemetry != null) {
            telemetry.setEnabled(settings.telemetry);
        }
    }

    private void minute() {
        long now = System.currentTimeMillis();
        records.cleanup(now, settings.forgetMinutes * 60_000L, settings.harassMinutes * 60_000L);
        records.saveIfDirty();
    }

    /** Asks Polar about the key, off the server thread, and keeps the key's copy in step. */
    void checkLicense() {
        String k = key;
        String why = license.check(k, "GankGuard on " + Bukkit.getServer().getName() + " at "
                + getDataFolder().getAbsoluteFile().toPath().normalize().getParent().getParent(), 10);
        LicenseFolder.saveKey(licenseHome, k, "config.yml");
        getLogger().info(t("license.log", "License: {tier}. {why}", "tier", license.tier().label, "why", why));
    }

    private void checkUpdates() {
        if (settings.updatesCheck) {
            boolean download = settings.updatesDownload;
            String jar = getFile() == null ? getName() + ".jar" : getFile().getName();
            Bukkit.getScheduler().runTaskAsynchronously(this, () -> Updates.check(this, download, jar));
        }
    }

    /** Writes license.key into config.yml, every comment kept. */
    void writeKey(String k) {
        File config = new File(getDataFolder(), "config.yml");
        try {
            String text = ConfigText.withKey(Files.readString(config.toPath(), StandardCharsets.UTF_8), k);
            if (text == null) {
                getLogger().warning("config.yml has no license.key to write the key into.");
                return;
            }
            Files.writeString(config.toPath(), text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            getLogger().warning("config.yml could not be written: " + e.getMessage());
        }
    }

    /** Whether the world is one that the worlds rule guards. */
    boolean guards(World world) {
        return settings.worlds.guards(world.getName());
    }

    /** The text in the configured language, else the English, with each {name} filled in. */
    String t(String id, String english, String... pairs) {
        String text = words.text(id);
        if (text == null) text = english;
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            text = text.replace("{" + pairs[i] + "}", pairs[i + 1]);
        }
        return text;
    }

    String version() {
        return getDescription().getVersion();
    }

    String language() {
        return settings.language;
    }

    String licenseTier() {
        return license.tier().id;
    }
}
