// Part of the Minecraft server stand-in (stubs/): the host program, not the Bukkit API.
package standin;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * A chest menu, an ender chest, the crafting grid of a player's own view, or (as the subclass) a
 * player's inventory. Items are kept as given, so a changed item changes the slot, as on a server.
 */
public class StandInInventory implements Inventory {
    protected final ItemStack[] items;
    private final InventoryType type;
    private final InventoryHolder holder;
    private final String title;

    public StandInInventory(int size, InventoryType type, InventoryHolder holder, String title) {
        this.items = new ItemStack[size];
        this.type = type;
        this.holder = holder;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType() == Material.AIR ? null : item;
    }

    @Override
    public ItemStack[] getContents() {
        return Arrays.copyOf(items, items.length);
    }

    @Override
    public void setContents(ItemStack[] contents) throws IllegalArgumentException {
        for (int i = 0; i < items.length; i++) {
            setItem(i, i < contents.length ? contents[i] : null);
        }
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    /**
     * The first empty slot among the first count slots, or -1.
     */
    public int firstEmpty(int count) {
        for (int i = 0; i < count; i++) {
            if (items[i] == null) {
                return i;
            }
        }
        return -1;
    }
}
