// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.advancement;

import java.util.Collection;

import org.bukkit.NamespacedKey;

public interface Advancement {
    NamespacedKey getKey();

    Collection<String> getCriteria();
}
