// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.scheduler;

public interface BukkitTask {
}
