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
    ENDER_PEARL,
    IRON_HELMET,
    LIME_STAINED_GLASS_PANE,
    NAME_TAG,
    PAPER,
    PLAYER_HEAD,
    RED_STAINED_GLASS_PANE,
    REDSTONE,
    REDSTONE_BLOCK,
    SHIELD,
    WHITE_STAINED_GLASS_PANE;

    /**
     * By name in any case, with or without the minecraft: namespace; null when none has it.
     */
    public static Material matchMaterial(String name) {
        String key = name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "");
        for (Material material : values()) {
            if (material.name().equals(key)) {
                return material;
            }
        }
        return null;
    }
}
