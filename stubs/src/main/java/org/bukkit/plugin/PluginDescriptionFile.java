package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** Stand-in for Bukkit's PluginDescriptionFile: what plugin.yml says. */
public class PluginDescriptionFile {
    private final Map<?, ?> yml;

    public PluginDescriptionFile(InputStream stream) {
        yml = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
    }

    public String getName() { return String.valueOf(yml.get("name")); }
    public String getVersion() { return String.valueOf(yml.get("version")); }
    public String getMain() { return String.valueOf(yml.get("main")); }

    /** The commands' names; what is under each is not read here. */
    public Map<String, Map<String, Object>> getCommands() { return section("commands"); }

    /** The permissions, each with its settings ("default": op, true, false or not op). */
    public Map<String, Map<String, Object>> getPermissionSettings() { return section("permissions"); }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> section(String key) {
        Object v = yml.get(key);
        return v instanceof Map ? (Map<String, Map<String, Object>>) v : new LinkedHashMap<>();
    }
}
