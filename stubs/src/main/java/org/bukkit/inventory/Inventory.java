// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    ItemStack[] getContents();

    void setContents(ItemStack[] items) throws IllegalArgumentException;

    InventoryType getType();

    InventoryHolder getHolder();
}
