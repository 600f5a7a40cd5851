// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.configuration.serialization;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registry of {@link ConfigurationSerializable} classes by alias, and the way back from a serialized map
 * (one holding the alias under {@link #SERIALIZED_TYPE_KEY}) to an object.
 */
public class ConfigurationSerialization {
    public static final String SERIALIZED_TYPE_KEY = "==";

    private static final Map<String, Class<? extends ConfigurationSerializable>> ALIASES = new LinkedHashMap<>();

    private ConfigurationSerialization() {
    }

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz, String alias) {
        if (clazz == null || alias == null) {
            throw new IllegalArgumentException("Class and alias cannot be null");
        }
        synchronized (ALIASES) {
            ALIASES.put(alias, clazz);
        }
    }

    /**
     * The name written under {@link #SERIALIZED_TYPE_KEY}: the alias registered for the class (or, failing
     * that, for its nearest superclass that has one), else the class's full name.
     */
    public static String getAlias(Class<? extends ConfigurationSerializable> clazz) {
        synchronized (ALIASES) {
            for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
                for (Map.Entry<String, Class<? extends ConfigurationSerializable>> entry : ALIASES.entrySet()) {
                    if (entry.getValue() == current) {
                        return entry.getKey();
                    }
                }
            }
        }
        return clazz.getName();
    }

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        if (args == null || !args.containsKey(SERIALIZED_TYPE_KEY)) {
            throw new IllegalArgumentException("Args doesn't contain type key ('" + SERIALIZED_TYPE_KEY + "')");
        }
        Object aliasValue = args.get(SERIALIZED_TYPE_KEY);
        if (!(aliasValue instanceof String alias)) {
            throw new IllegalArgumentException("Type key ('" + SERIALIZED_TYPE_KEY + "') is not a string: " + aliasValue);
        }
        Class<? extends ConfigurationSerializable> clazz = classFor(alias);
        if (clazz == null) {
            throw new IllegalArgumentException("Specified class does not exist ('" + alias + "')");
        }
        return deserialize(clazz, args);
    }

    private static Class<? extends ConfigurationSerializable> classFor(String alias) {
        synchronized (ALIASES) {
            Class<? extends ConfigurationSerializable> registered = ALIASES.get(alias);
            if (registered != null) {
                return registered;
            }
        }
        try {
            Class<?> found = Class.forName(alias, true, ConfigurationSerialization.class.getClassLoader());
            if (ConfigurationSerializable.class.isAssignableFrom(found)) {
                return found.asSubclass(ConfigurationSerializable.class);
            }
        } catch (ClassNotFoundException | LinkageError ignored) {
            // Not a loadable class name either.
        }
        return null;
    }

    private static ConfigurationSerializable deserialize(Class<? extends ConfigurationSerializable> clazz,
                                                         Map<String, ?> args) {
        Method factory = staticFactory(clazz, "deserialize");
        if (factory == null) {
            factory = staticFactory(clazz, "valueOf");
        }
        try {
            if (factory != null) {
                return (ConfigurationSerializable) factory.invoke(null, args);
            }
            Constructor<? extends ConfigurationSerializable> constructor = mapConstructor(clazz);
            if (constructor != null) {
                return constructor.newInstance(args);
            }
        } catch (InvocationTargetException e) {
            log(clazz, e.getCause() == null ? e : e.getCause());
            return null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            log(clazz, e);
            return null;
        }
        throw new IllegalArgumentException("Could not find a way to deserialize " + clazz.getName());
    }

    private static Method staticFactory(Class<?> clazz, String name) {
        try {
            Method method = clazz.getMethod(name, Map.class);
            if (Modifier.isStatic(method.getModifiers())
                    && ConfigurationSerializable.class.isAssignableFrom(method.getReturnType())) {
                return method;
            }
        } catch (NoSuchMethodException ignored) {
            // Try the next way.
        }
        return null;
    }

    private static Constructor<? extends ConfigurationSerializable> mapConstructor(
            Class<? extends ConfigurationSerializable> clazz) {
        try {
            return clazz.getConstructor(Map.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static void log(Class<?> clazz, Throwable error) {
        Logger.getLogger(ConfigurationSerialization.class.getName()).log(Level.SEVERE,
                "Could not deserialize an object of class " + clazz.getName(), error);
    }
}
