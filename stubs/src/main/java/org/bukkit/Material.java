// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit;

import java.util.Locale;

/**
 * The materials the plug-in names, and a few to give.
 */
public enum Material {
    AIR,
    ARROW,
    BARRIER,
    BLACK_STAINED_GLASS_PANE,
    BREAD,
    CLOCK,
    DIAMOND,
    DIAMOND_SWORD,
    ENDER_PEARL,
    IRON_HELMET,
    IRON_INGOT,
    LIME_STAINED_GLASS_PANE,
    NAME_TAG,
    PAPER,
    PLAYER_HEAD,
    RED_STAINED_GLASS_PANE,
    REDSTONE,
    REDSTONE_BLOCK,
    SHIELD,
    WHITE_STAINED_GLASS_PANE;

    public static Material matchMaterial(String name) {
        String key = name.toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        try {
            return valueOf(key);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
