// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * A configuration kept as YAML text through SnakeYAML. Sections are written as mappings; a
 * {@link ConfigurationSerializable} value as a mapping whose first key, {@code "=="}, names its class,
 * followed by its serialized values; arrays and collections as sequences. Reading reverses this.
 */
public class YamlConfiguration extends FileConfiguration {
    private final Yaml yaml;

    public YamlConfiguration() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        yaml = new Yaml(options);
    }

    @Override
    public String saveToString() {
        // Only the values are written, never a header or comments, unlike Bukkit's version, which
        // writes both when the configuration has them.
        return getKeys(false).isEmpty() ? "" : yaml.dump(toPlain(this));
    }

    /**
     * Replaces every value with those of the text; text that can't be read leaves none.
     */
    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        // Old values are removed before parsing, unlike Bukkit, which clears only after the text
        // parses and so keeps the old values when reading fails.
        getKeys(false).forEach(key -> set(key, null));
        Map<String, Object> read = new LinkedHashMap<>();
        try {
            Object top = yaml.load(contents);
            if (top != null && !(top instanceof Map<?, ?>)) {
                throw new InvalidConfigurationException("a configuration must be a YAML mapping", null);
            }
            if (top != null) {
                ((Map<?, ?>) top).forEach((key, value) -> read.put(String.valueOf(key), fromPlain(value)));
            }
        } catch (YAMLException | IllegalArgumentException ex) {
            throw new InvalidConfigurationException("unreadable configuration: " + ex.getMessage(), ex);
        }
        read.forEach(this::set);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try {
                config.loadFromString(Files.readString(file.toPath()));
            } catch (IOException | InvalidConfigurationException ex) {
                // Logged at WARNING here, where Bukkit logs at SEVERE.
                Bukkit.getServer().getLogger().log(Level.WARNING, file + " could not be read, so it counts as empty", ex);
            }
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (BufferedReader lines = new BufferedReader(reader)) {
            config.loadFromString(lines.lines().collect(Collectors.joining("\n")));
        } catch (IOException | InvalidConfigurationException ex) {
            Bukkit.getServer().getLogger().log(Level.WARNING, "A configuration could not be read, so it counts as empty", ex);
        }
        return config;
    }

    /** A value as the plain maps, lists and scalars that SnakeYAML writes. */
    private static Object toPlain(Object value) {
        Map<Object, Object> mapping = new LinkedHashMap<>();
        if (value instanceof ConfigurationSection section) {
            section.getKeys(false).forEach(key -> mapping.put(key, toPlain(section.get(key))));
        } else if (value instanceof ConfigurationSerializable serializable) {
            // Always the full class name, where Bukkit writes the alias registered for the class,
            // which can be a short name.
            mapping.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, serializable.getClass().getName());
            serializable.serialize().forEach((key, inner) -> mapping.put(key, toPlain(inner)));
        } else if (value instanceof Map<?, ?> map) {
            map.forEach((key, inner) -> mapping.put(key, toPlain(inner)));
        } else if (value instanceof Object[] || value instanceof Collection<?>) {
            Collection<?> elements = value instanceof Object[] array ? Arrays.asList(array) : (Collection<?>) value;
            List<Object> list = new ArrayList<>();
            elements.forEach(element -> list.add(toPlain(element)));
            return list;
        } else {
            return value;
        }
        return mapping;
    }

    /** A value read by SnakeYAML, with each mapping that names a class under "==" made into its object. */
    private static Object fromPlain(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> mapping = new LinkedHashMap<>();
            map.forEach((key, inner) -> mapping.put(String.valueOf(key), fromPlain(inner)));
            return mapping.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)
                    ? ConfigurationSerialization.deserializeObject(mapping) : mapping;
        }
        if (value instanceof List<?> list) {
            List<Object> elements = new ArrayList<>();
            list.forEach(element -> elements.add(fromPlain(element)));
            return elements;
        }
        return value;
    }
}
