// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final ClickType click;
    private final int clickedSlot;

    public InventoryClickEvent(InventoryView view, SlotType type, int slot, ClickType click, InventoryAction action) {
        super(view);
        this.clickedSlot = slot;
        this.click = click;
    }

    /**
     * The top inventory for a raw slot below its size, the player's own below that, none outside.
     */
    public Inventory getClickedInventory() {
        if (clickedSlot < 0) {
            return null;
        }
        return clickedSlot < getView().getTopInventory().getSize() ? getView().getTopInventory() : getView().getBottomInventory();
    }

    public int getSlot() {
        int topSize = getView().getTopInventory().getSize();
        return clickedSlot < topSize ? clickedSlot : clickedSlot - topSize;
    }

    public ClickType getClick() {
        return click;
    }
}
