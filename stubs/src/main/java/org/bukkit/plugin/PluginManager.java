// Stand-in for the Bukkit API: holds the registered listeners and calls them with events of their exact class.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private final Map<Class<?>, List<Map.Entry<Listener, Method>>> handlers = new HashMap<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class)) {
                handlers.computeIfAbsent(m.getParameterTypes()[0], k -> new ArrayList<>()).add(Map.entry(listener, m));
            }
        }
    }

    public void callEvent(Object event) {
        // Unlike Bukkit, priority is ignored: handlers run in registration order.
        for (Map.Entry<Listener, Method> h : handlers.getOrDefault(event.getClass(), List.of())) {
            try {
                h.getValue().invoke(h.getKey(), event);
            } catch (InvocationTargetException e) {
                // Unlike Bukkit, which logs a failing handler and continues, this rethrows.
                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
