// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.permissions;

public interface Permissible {
    boolean hasPermission(String name);
}
