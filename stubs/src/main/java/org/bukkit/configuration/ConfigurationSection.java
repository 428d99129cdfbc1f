/*
 * Bukkit's version declares far more methods.
 */
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** Stand-in for Bukkit's ConfigurationSection: values by dotted path. */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    Object get(String path);
    void set(String path, Object value);
    ConfigurationSection getConfigurationSection(String path);
    String getString(String path);
    long getLong(String path);
    List<?> getList(String path, List<?> def);
}
