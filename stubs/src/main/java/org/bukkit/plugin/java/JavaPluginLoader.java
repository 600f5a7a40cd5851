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

    public void enablePlugin(Plugin plugin) {
        JavaPlugin javaPlugin = (JavaPlugin) plugin;
        javaPlugin.getLogger().info("Enabling " + plugin.getName());
        try {
            javaPlugin.setEnabled(true);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName() + " (Is it up to date?)", ex);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        JavaPlugin javaPlugin = (JavaPlugin) plugin;
        if (!javaPlugin.isEnabled()) {
            return;
        }
        javaPlugin.getLogger().info("Disabling " + plugin.getName());
        try {
            javaPlugin.setEnabled(false);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName() + " (Is it up to date?)", ex);
        }
        server.getScheduler().cancelTasks(plugin);
    }
}
