// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.attribute;

public interface AttributeInstance {
    double getValue();
}
