// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration kept as YAML text. Sections are written as mappings; a {@link ConfigurationSerializable}
 * value is written as a mapping whose first key, {@code "=="}, holds its alias, followed by its serialized
 * values; arrays and collections are written as sequences. Reading reverses this.
 */
public class YamlConfiguration extends FileConfiguration {
    private static final Logger LOGGER = Logger.getLogger("Minecraft");

    private final Yaml yaml;

    public YamlConfiguration() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setIndent(2);
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        yaml = new Yaml(new SafeConstructor(loaderOptions), new Representer(dumperOptions), dumperOptions,
                loaderOptions);
    }

    @Override
    public String saveToString() {
        Map<Object, Object> data = sectionToPlain(this);
        if (data.isEmpty()) {
            return "";
        }
        return yaml.dump(data);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        if (contents == null) {
            throw new IllegalArgumentException("Contents cannot be null");
        }
        for (String key : getKeys(false)) {
            set(key, null);
        }
        Object loaded;
        try {
            loaded = yaml.load(contents);
        } catch (YAMLException | ClassCastException e) {
            throw new InvalidConfigurationException("Invalid YAML", e);
        }
        if (loaded == null) {
            return;
        }
        if (!(loaded instanceof Map<?, ?> top)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        Map<String, Object> converted = new LinkedHashMap<>();
        try {
            for (Map.Entry<?, ?> entry : top.entrySet()) {
                converted.put(String.valueOf(entry.getKey()), fromPlain(entry.getValue()));
            }
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("Could not deserialize object", e);
        }
        for (Map.Entry<String, Object> entry : converted.entrySet()) {
            set(entry.getKey(), entry.getValue());
        }
    }

    public static YamlConfiguration loadConfiguration(File file) {
        if (file == null) {
            throw new IllegalArgumentException("File cannot be null");
        }
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException e) {
            if (file.exists()) {
                LOGGER.log(Level.WARNING, "Cannot load " + file, e);
            }
        } catch (IOException | InvalidConfigurationException e) {
            LOGGER.log(Level.WARNING, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        if (reader == null) {
            throw new IllegalArgumentException("Reader cannot be null");
        }
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            LOGGER.log(Level.WARNING, "Cannot load configuration from stream", e);
        }
        return config;
    }

    /** A section as plain maps, lists and scalars, ready for SnakeYAML. */
    private static Map<Object, Object> sectionToPlain(ConfigurationSection section) {
        Map<Object, Object> result = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            result.put(key, toPlain(section.get(key)));
        }
        return result;
    }

    private static Object toPlain(Object value) {
        if (value instanceof ConfigurationSection section) {
            return sectionToPlain(section);
        }
        if (value instanceof ConfigurationSerializable serializable) {
            Map<Object, Object> result = new LinkedHashMap<>();
            result.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY,
                    ConfigurationSerialization.getAlias(serializable.getClass()));
            Map<String, Object> values = serializable.serialize();
            if (values != null) {
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    if (!ConfigurationSerialization.SERIALIZED_TYPE_KEY.equals(entry.getKey())) {
                        result.put(entry.getKey(), toPlain(entry.getValue()));
                    }
                }
            }
            return result;
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                result.put(entry.getKey(), toPlain(entry.getValue()));
            }
            return result;
        }
        if (value instanceof Object[] array) {
            List<Object> result = new ArrayList<>(array.length);
            for (Object element : array) {
                result.add(toPlain(element));
            }
            return result;
        }
        if (value instanceof Collection<?> collection) {
            List<Object> result = new ArrayList<>(collection.size());
            for (Object element : collection) {
                result.add(toPlain(element));
            }
            return result;
        }
        return value;
    }

    /**
     * A value read by SnakeYAML with every mapping that carries {@code "=="} turned into its object (inner
     * values first). Other mappings stay maps here; {@link #set} turns those at section level into sections.
     */
    private static Object fromPlain(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                result.put(String.valueOf(entry.getKey()), fromPlain(entry.getValue()));
            }
            if (result.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) {
                return ConfigurationSerialization.deserializeObject(result);
            }
            return result;
        }
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>(list.size());
            for (Object element : list) {
                result.add(fromPlain(element));
            }
            return result;
        }
        return value;
    }
}
