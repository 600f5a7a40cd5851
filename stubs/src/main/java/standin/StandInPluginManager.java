// Part of the Minecraft server stand-in (stubs/): the host program, not the Bukkit API.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Holds the loaded plug-ins and their @EventHandler methods, and calls them by priority.
 */
public class StandInPluginManager implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler annotation) {
    }

    private final Logger logger;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public StandInPluginManager(Logger logger) {
        this.logger = logger;
    }

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(), plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase());
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Listeners of a plug-in that is not enabled are taken too; Bukkit's manager throws for
        // them.
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            // A handler takes one event; other methods are passed over.
            if (annotation == null || method.isBridge() || method.isSynthetic() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, annotation));
        }
    }

    @Override
    public void callEvent(Event event) {
        // Handlers run on the calling thread whatever the event's isAsynchronous says, where
        // Bukkit's manager throws for an asynchronous event called on the server thread.
        for (EventPriority priority : EventPriority.values()) {
            for (Handler handler : new ArrayList<>(handlers)) {
                if (handler.annotation.priority() != priority || !handler.plugin.isEnabled()
                        || !handler.method.getParameterTypes()[0].isInstance(event)) {
                    continue;
                }
                if (handler.annotation.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                    continue;
                }
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (InvocationTargetException ex) {
                    logger.log(Level.SEVERE, handler.plugin.getName() + "'s " + handler.method.getName() + " failed on "
                            + event.getClass().getSimpleName(), ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
    }
}
