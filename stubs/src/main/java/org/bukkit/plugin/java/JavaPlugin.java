// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Made by the stand-in's JavaPluginLoader, which hands each new instance its name, data folder,
 * class loader and the commands of its plugin.yml, and turns it on and off.
 */
public abstract class JavaPlugin implements Plugin {
    boolean enabled;
    private final String name;
    private final File dataFolder;
    private final ClassLoader classLoader;
    private final Logger logger;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private FileConfiguration config;

    @SuppressWarnings("unchecked")
    public JavaPlugin() {
        JavaPluginLoader.Context context = JavaPluginLoader.PENDING.get();
        this.name = context.name();
        this.dataFolder = context.dataFolder();
        this.classLoader = context.classLoader();
        // A logger of its own name, whose lines the server prints with that name.
        this.logger = new Logger(name, null) {
        };
        logger.setParent(context.server().getLogger());
        if (context.description().get("commands") instanceof Map<?, ?> section) {
            section.forEach((label, settings) -> {
                Map<String, Object> values = settings instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
                Object aliases = values.get("aliases");
                PluginCommand command = new PluginCommand(String.valueOf(label), (String) values.get("description"),
                        (String) values.get("usage"), aliases instanceof List<?> list ? (List<String>) list
                        : aliases == null ? List.of() : List.of(aliases.toString()), this);
                command.setPermission((String) values.get("permission"));
                commands.put(command.getName().toLowerCase(Locale.ROOT), command);
            });
        }
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    @Override
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    @Override
    public void saveDefaultConfig() {
        saveResource("config.yml", false);
    }

    /**
     * Copies a file of the jar into the data folder, unless it is there already and replace is false.
     */
    @Override
    public void saveResource(String resourcePath, boolean replace) {
        File target = new File(dataFolder, resourcePath);
        if (target.exists() && !replace) {
            return;
        }
        try (InputStream in = getResource(resourcePath)) {
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, resourcePath + " could not be written to " + dataFolder, ex);
        }
    }

    /**
     * From the plug-in's own jar alone, or from the class path for a plug-in loaded from it.
     */
    @Override
    public InputStream getResource(String filename) {
        URL url = classLoader instanceof URLClassLoader jar ? jar.findResource(filename) : classLoader.getResource(filename);
        try {
            return url == null ? null : url.openStream();
        } catch (IOException ex) {
            return null;
        }
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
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
