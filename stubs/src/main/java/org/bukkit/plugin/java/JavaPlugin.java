// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Made by the stand-in's JavaPluginLoader, which hands each new instance its name, data folder,
 * class loader and the commands of its plugin.yml.
 */
public abstract class JavaPlugin implements Plugin {
    private boolean isEnabled;
    private final Server server;
    private final String name;
    private final File dataFolder;
    private final ClassLoader classLoader;
    private final Logger logger;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private FileConfiguration newConfig;

    @SuppressWarnings("unchecked")
    public JavaPlugin() {
        JavaPluginLoader.Context context = JavaPluginLoader.PENDING.get();
        if (context == null) {
            throw new IllegalStateException("JavaPlugin requires the plug-in loader");
        }
        this.server = context.server();
        this.name = context.name();
        this.dataFolder = context.dataFolder();
        this.classLoader = context.classLoader();
        String prefix = "[" + name + "] ";
        this.logger = new Logger(name, null) {
            @Override
            public void log(LogRecord logRecord) {
                logRecord.setMessage(prefix + logRecord.getMessage());
                super.log(logRecord);
            }
        };
        logger.setParent(server.getLogger());
        logger.setLevel(Level.ALL);
        Object commandsSection = context.description().get("commands");
        if (commandsSection instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Map<String, Object> command = entry.getValue() instanceof Map<?, ?> values ? (Map<String, Object>) values : Map.of();
                Object aliases = command.get("aliases");
                PluginCommand pluginCommand = new PluginCommand(String.valueOf(entry.getKey()),
                        (String) command.get("description"), (String) command.get("usage"),
                        aliases instanceof List<?> list ? (List<String>) list : aliases == null ? List.of() : List.of(aliases.toString()), this);
                pluginCommand.setPermission((String) command.get("permission"));
                commands.put(pluginCommand.getName().toLowerCase(Locale.ROOT), pluginCommand);
            }
        }
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public FileConfiguration getConfig() {
        if (newConfig == null) {
            reloadConfig();
        }
        return newConfig;
    }

    @Override
    public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    @Override
    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        File outFile = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            }
            if (outFile.exists() && !replace) {
                logger.warning("Could not save " + outFile.getName() + " to " + outFile + " because " + outFile.getName() + " already exists.");
                return;
            }
            outFile.getParentFile().mkdirs();
            Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, ex);
        }
    }

    /**
     * Read from the plug-in's own jar, or from the class path when the plug-in was loaded from it.
     */
    @Override
    public InputStream getResource(String filename) {
        try {
            URL url = classLoader instanceof URLClassLoader jarLoader ? jarLoader.findResource(filename) : classLoader.getResource(filename);
            if (url == null) {
                return null;
            }
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    protected final void setEnabled(boolean enabled) {
        if (isEnabled != enabled) {
            isEnabled = enabled;
            if (isEnabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    Map<String, PluginCommand> getCommands() {
        return commands;
    }
}
