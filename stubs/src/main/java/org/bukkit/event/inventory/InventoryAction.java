// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.event.inventory;

public enum InventoryAction {
    PICKUP_ALL
}
