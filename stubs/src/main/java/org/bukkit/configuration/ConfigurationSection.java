// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

import org.bukkit.Location;

/** A tree of values addressed by dotted paths ("a.b.c"). */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    boolean isConfigurationSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    ConfigurationSection createSection(String path);

    Object get(String path);

    void set(String path, Object value);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path);

    long getLong(String path, long def);

    double getDouble(String path, double def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    List<?> getList(String path, List<?> def);

    List<String> getStringList(String path);

    List<Integer> getIntegerList(String path);

    Location getLocation(String path);
}
