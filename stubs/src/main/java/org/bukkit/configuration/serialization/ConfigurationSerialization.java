// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.configuration.serialization;

import java.util.Map;

/**
 * The way back from a serialized map to its object: the map names the object's class under
 * {@link #SERIALIZED_TYPE_KEY}.
 */
public class ConfigurationSerialization {
    public static final String SERIALIZED_TYPE_KEY = "==";

    private ConfigurationSerialization() {
    }

    /**
     * Made by the class's public static deserialize(Map), or else by its constructor taking the map.
     */
    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        String className = String.valueOf(args.get(SERIALIZED_TYPE_KEY));
        try {
            Class<? extends ConfigurationSerializable> type = Class.forName(className, true,
                    ConfigurationSerialization.class.getClassLoader()).asSubclass(ConfigurationSerializable.class);
            try {
                return (ConfigurationSerializable) type.getMethod("deserialize", Map.class).invoke(null, args);
            } catch (NoSuchMethodException ex) {
                return type.getConstructor(Map.class).newInstance(args);
            }
        } catch (ReflectiveOperationException | ClassCastException ex) {
            throw new IllegalArgumentException("no " + className + " can be made of " + args, ex);
        }
    }
}
