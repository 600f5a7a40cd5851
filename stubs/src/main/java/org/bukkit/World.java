// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit;

public interface World {
    String getName();

    Location getSpawnLocation();
}
