// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.serialization.ConfigurationSerializable;

public class PotionEffect implements ConfigurationSerializable {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this(type, duration, amplifier, false, true, true);
    }

    /**
     * Bukkit rejects a null type here; this stub accepts it.
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    /**
     * Every key must be present here, since a missing flag fails to unbox; Bukkit's map
     * constructor defaults missing flags.
     */
    public PotionEffect(Map<String, Object> map) {
        this(PotionEffectType.getByKey(NamespacedKey.fromString(String.valueOf(map.get("type")))),
                ((Number) map.get("ticks")).intValue(), ((Number) map.get("amplifier")).intValue(),
                (Boolean) map.get("ambient"), (Boolean) map.get("particles"), (Boolean) map.get("icon"));
    }

    /**
     * Bukkit writes different keys: effect, duration, has-particles and has-icon.
     */
    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("type", type.getKey().toString());
        result.put("ticks", duration);
        result.put("amplifier", amplifier);
        result.put("ambient", ambient);
        result.put("particles", particles);
        result.put("icon", icon);
        return result;
    }

    public PotionEffectType getType() {
        return type;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PotionEffect that && type == that.type && duration == that.duration
                && amplifier == that.amplifier && ambient == that.ambient && particles == that.particles
                && icon == that.icon;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, duration, amplifier, ambient, particles, icon);
    }
}
