// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

/**
 * Makes a plug-in from its plugin.yml and class loader, and enables or disables it.
 */
public final class JavaPluginLoader {
    record Context(Server server, String name, File dataFolder, ClassLoader classLoader, Map<String, Object> description) {
    }

    /** What the plug-in being made reads in its constructor. */
    static final ThreadLocal<Context> PENDING = new ThreadLocal<>();

    private final Server server;

    public JavaPluginLoader(Server instance) {
        this.server = instance;
    }

    /**
     * description is plugin.yml as read: name, main and commands are used.
     */
    public JavaPlugin loadPlugin(Map<String, Object> description, ClassLoader classLoader, File pluginsFolder) throws ReflectiveOperationException {
        String name = String.valueOf(description.get("name"));
        PENDING.set(new Context(server, name, new File(pluginsFolder, name), classLoader, description));
        try {
            Class<?> main = Class.forName(String.valueOf(description.get("main")), true, classLoader);
            return (JavaPlugin) main.getDeclaredConstructor().newInstance();
        } finally {
            PENDING.remove();
        }
    }

    public Collection<PluginCommand> getCommands(Plugin plugin) {
        return ((JavaPlugin) plugin).getCommands().values();
    }

    /**
     * A plug-in whose onEnable throws is disabled again.
     */
    public void enablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).enabled = true;
        try {
            plugin.onEnable();
            server.getLogger().info(plugin.getName() + " is enabled");
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, plugin.getName() + " failed to start", ex);
            disablePlugin(plugin);
        }
    }

    /**
     * The plug-in counts as disabled while its onDisable runs; its tasks are dropped after it.
     */
    public void disablePlugin(Plugin plugin) {
        JavaPlugin javaPlugin = (JavaPlugin) plugin;
        if (!javaPlugin.enabled) {
            return;
        }
        javaPlugin.enabled = false;
        try {
            plugin.onDisable();
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, plugin.getName() + " failed while stopping", ex);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getLogger().info(plugin.getName() + " is disabled");
    }
}
