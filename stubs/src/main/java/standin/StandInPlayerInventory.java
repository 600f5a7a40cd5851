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

    private final HumanEntity owner;

    public StandInPlayerInventory(HumanEntity owner) {
        super(41, InventoryType.PLAYER, owner, "Inventory");
        this.owner = owner;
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

    @Override
    public HumanEntity getHolder() {
        return owner;
    }

    private ItemStack[] slice(int start, int length) {
        ItemStack[] result = new ItemStack[length];
        System.arraycopy(items, start, result, 0, length);
        return result;
    }

    private void fill(int start, int length, ItemStack[] contents) {
        if (contents == null) {
            contents = new ItemStack[length];
        }
        if (contents.length > length) {
            throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + length + " or less");
        }
        for (int i = 0; i < length; i++) {
            setItem(start + i, i < contents.length ? contents[i] : null);
        }
    }
}
