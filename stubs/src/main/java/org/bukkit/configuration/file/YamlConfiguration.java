package org.bukkit.configuration.file;

import java.io.File;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** Stand-in for Bukkit's YamlConfiguration: SnakeYAML reads and writes the text. */
public class YamlConfiguration extends FileConfiguration {

    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new org.yaml.snakeyaml.representer.Representer(dump), dump);
    }

    @Override
    public String saveToString() {
        Map<String, Object> values = values();
        return values.isEmpty() ? "" : yaml().dump(values);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object top;
        try {
            top = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage());
        }
        if (top != null && !(top instanceof Map)) throw new InvalidConfigurationException("Top level is not a map.");
        map.clear();
        if (top != null) fill((Map<?, ?>) top);
    }

    /** The file read, or an empty configuration with the error printed, as Bukkit does. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration y = new YamlConfiguration();
        try {
            y.load(file);
        } catch (Exception e) {
            // Any failure is printed, a missing file too, unlike Bukkit, which returns the empty
            // configuration silently when the file is not found.
            Bukkit.getServer().print("[SEVERE] Cannot load " + file + ": " + e.getMessage());
        }
        return y;
    }
}
