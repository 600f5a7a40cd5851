// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack[] getArmorContents();

    ItemStack[] getExtraContents();

    void setArmorContents(ItemStack[] items);

    void setExtraContents(ItemStack[] items);
}
