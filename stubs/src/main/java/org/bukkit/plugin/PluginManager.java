// Stand-in for the Bukkit server API (not served by any registry here): the enabled plug-ins and their listeners.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Listener, Plugin> listeners = new LinkedHashMap<>();

    /**
     * Only records the plug-in by name in this stub, where Bukkit also calls its onEnable.
     */
    public void enablePlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public void disablePlugin(Plugin plugin) {
        plugins.remove(plugin.getName());
        listeners.values().remove(plugin);
        System.out.println("[" + plugin.getName() + "] Disabling " + plugin.getName());
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public boolean isPluginEnabled(String name) {
        return plugins.containsKey(name);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.put(listener, plugin);
    }

    /** Hands the event to each registered @EventHandler method that takes its type. */
    public <T> T callEvent(T event) {
        for(Listener listener : listeners.keySet()) {
            for(Method method : listener.getClass().getMethods()) {
                // Handlers run in listener registration order here and ignore the priority and
                // ignoreCancelled settings, which Bukkit honours.
                if(method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        new IllegalStateException("Could not pass " + event.getClass().getSimpleName() + " to " + listeners.get(listener).getName(), e).printStackTrace();
                    }
                }
            }
        }
        return event;
    }
}
