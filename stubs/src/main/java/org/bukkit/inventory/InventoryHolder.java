// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
