// Part of the Minecraft server stand-in (stubs/): the host program, not the Bukkit API.
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Laid out as a server's: slots 0-35 storage, 36-39 armour (boots first), 40 the off-hand.
 */
public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    private static final int ARMOR_START = 36;
    private static final int EXTRA_START = 40;

    public StandInPlayerInventory(HumanEntity owner) {
        super(41, InventoryType.PLAYER, owner, "Inventory");
    }

    @Override
    public ItemStack[] getArmorContents() {
        return slice(ARMOR_START, 4);
    }

    @Override
    public ItemStack[] getExtraContents() {
        return slice(EXTRA_START, 1);
    }

    @Override
    public void setArmorContents(ItemStack[] contents) {
        fill(ARMOR_START, 4, contents);
    }

    @Override
    public void setExtraContents(ItemStack[] contents) {
        fill(EXTRA_START, 1, contents);
    }

    private ItemStack[] slice(int start, int length) {
        ItemStack[] result = new ItemStack[length];
        System.arraycopy(items, start, result, 0, length);
        return result;
    }

    private void fill(int start, int length, ItemStack[] contents) {
        for (int i = 0; i < length; i++) {
            // Null or short arrays empty the leftover slots and longer ones are cut short; a
            // server throws for one longer than the section.
            setItem(start + i, contents != null && i < contents.length ? contents[i] : null);
        }
    }
}
