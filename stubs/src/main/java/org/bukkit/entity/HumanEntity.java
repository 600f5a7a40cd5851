// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/**
 * Unlike Bukkit's HumanEntity, this stub does not also extend AnimalTamer.
 */
public interface HumanEntity extends LivingEntity, InventoryHolder {
    @Override
    PlayerInventory getInventory();

    Inventory getEnderChest();

    InventoryView getOpenInventory();

    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    float getExhaustion();

    void setExhaustion(float value);

    float getSaturation();

    void setSaturation(float value);

    int getFoodLevel();

    void setFoodLevel(int value);
}
