// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST,
    ENDER_CHEST,
    PLAYER,
    CRAFTING;

    public enum SlotType {
        CONTAINER
    }
}
