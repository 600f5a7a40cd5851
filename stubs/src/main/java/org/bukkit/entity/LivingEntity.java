// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.attribute.Attributable;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Attributable, Entity {
    double getHealth();

    void setHealth(double health);

    int getRemainingAir();

    void setRemainingAir(int ticks);

    int getMaximumAir();

    boolean addPotionEffect(PotionEffect effect);

    void removePotionEffect(PotionEffectType type);

    Collection<PotionEffect> getActivePotionEffects();
}
