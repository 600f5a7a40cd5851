// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

/**
 * The effect types that the tests name.
 */
public abstract class PotionEffectType {
    private static final Map<NamespacedKey, PotionEffectType> BY_KEY = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = register("speed");

    private static PotionEffectType register(String key) {
        NamespacedKey namespacedKey = NamespacedKey.minecraft(key);
        PotionEffectType type = new PotionEffectType() {
            @Override
            public NamespacedKey getKey() {
                return namespacedKey;
            }
        };
        BY_KEY.put(namespacedKey, type);
        return type;
    }

    public abstract NamespacedKey getKey();

    public static PotionEffectType getByKey(NamespacedKey key) {
        return BY_KEY.get(key);
    }
}
