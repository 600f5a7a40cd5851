// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT,
    RIGHT;

    public boolean isRightClick() {
        return this == RIGHT;
    }
}
