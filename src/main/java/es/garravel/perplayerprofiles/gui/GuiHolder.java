/*
 * Marks a plugin inventory with its menu kind and the profile it concerns; instances serve only as
 * markers.
 */
package es.garravel.perplayerprofiles.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class GuiHolder implements InventoryHolder {
    private final GuiType type;
    private final String profileName;

    public GuiHolder(GuiType type, String profileName) {
        this.type = type;
        this.profileName = profileName;
    }

    public GuiType getType() {
        return type;
    }

    public String getProfileName() {
        return profileName;
    }

    @Override
    public Inventory getInventory() {
        // No inventory reference is kept, so this returns null.
        return null;
    }
}
