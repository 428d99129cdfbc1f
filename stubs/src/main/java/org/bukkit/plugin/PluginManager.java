package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Stand-in for Bukkit's PluginManager: calls each listener's handlers for an event, lowest
 * priority first, and knows the permissions' defaults from plugin.yml. */
public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler how) {}

    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, String> defaults = new HashMap<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler how = m.getAnnotation(EventHandler.class);
            if (how != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                // Listeners may be classes the server's package cannot see, as a plugin's often are.
                m.setAccessible(true);
                handlers.add(new Handler(plugin, listener, m, how));
            }
        }
        handlers.sort(Comparator.comparing(h -> h.how().priority()));
    }

    public void callEvent(Event event) {
        for (Handler h : new ArrayList<>(handlers)) {
            if (!h.plugin().isEnabled() || !h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.how().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                Bukkit.getServer().print("[SEVERE] Could not pass " + event.getClass().getSimpleName()
                        + " to " + h.plugin().getName() + ": " + e.getCause());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Drops the plugin's handlers, as a server does when it disables the plugin. */
    public void unregister(Plugin plugin) {
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    /** Takes the permissions' defaults from a plugin's plugin.yml. */
    public void addPermissions(PluginDescriptionFile description) {
        for (Map.Entry<String, Map<String, Object>> e : description.getPermissionSettings().entrySet()) {
            Object d = e.getValue() == null ? null : e.getValue().get("default");
            defaults.put(e.getKey(), d == null ? "op" : String.valueOf(d));
        }
    }

    /** Whether a player who was granted nothing has the permission; an unknown one is an
     * operator's. */
    public boolean byDefault(String permission, boolean op) {
        switch (defaults.getOrDefault(permission, "op").toLowerCase()) {
            case "true": return true;
            case "false": return false;
            case "not op": case "!op": return !op;
            default: return op;
        }
    }
}
