// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.configuration.serialization;

import java.util.Map;

/**
 * An object that a configuration can store: it turns itself into a map of plain values, and its class
 * offers a public static {@code deserialize(Map<String, Object>)}, or a constructor taking a
 * {@code Map<String, Object>}, to build it back.
 */
public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
