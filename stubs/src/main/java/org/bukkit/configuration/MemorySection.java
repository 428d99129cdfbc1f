/*
 * Paths split at the first dot and recurse into child sections, so a.b.c reads key c of section b
 * under a; unlike Bukkit's, no defaults back a missing value.
 */
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Stand-in for Bukkit's MemorySection: a section held in a map, nested sections for nested maps. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    /** A section of the given map, with every nested map made a section and every key a string. */
    protected MemorySection(Map<?, ?> values) {
        fill(values);
    }

    protected final void fill(Map<?, ?> values) {
        for (Map.Entry<?, ?> e : values.entrySet()) {
            Object v = e.getValue();
            map.put(String.valueOf(e.getKey()), v instanceof Map ? new MemorySection((Map<?, ?>) v) : v);
        }
    }

    /** The section as plain nested maps, for writing. */
    protected Map<String, Object> values() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            out.put(e.getKey(), v instanceof MemorySection ? ((MemorySection) v).values() : v);
        }
        return out;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection) {
                for (String k : ((MemorySection) e.getValue()).getKeys(true)) keys.add(e.getKey() + "." + k);
            }
        }
        return keys;
    }

    @Override
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        Object child = map.get(path.substring(0, dot));
        return child instanceof MemorySection ? ((MemorySection) child).get(path.substring(dot + 1)) : null;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path); else map.put(path, value);
            return;
        }
        Object child = map.get(path.substring(0, dot));
        // Unlike Bukkit, which returns without making sections when the value is null, this makes
        // an empty section for a missing or non-section parent even when the value is null.
        if (!(child instanceof MemorySection)) map.put(path.substring(0, dot), child = new MemorySection(Map.of()));
        ((MemorySection) child).set(path.substring(dot + 1), value);
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path);
        return v instanceof ConfigurationSection ? (ConfigurationSection) v : null;
    }

    @Override
    public String getString(String path) {
        Object v = get(path);
        return v == null || v instanceof ConfigurationSection ? null : v.toString();
    }

    @Override
    public long getLong(String path) {
        Object v = get(path);
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        Object v = get(path);
        return v instanceof List ? (List<?>) v : def;
    }
}
