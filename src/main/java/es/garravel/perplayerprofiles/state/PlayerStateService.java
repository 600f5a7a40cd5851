/*
 * Snapshots a player's location, spawn points, inventories, vitals, experience, game mode, potion
 * effects, untyped statistics and advancement criteria into a YamlConfiguration, and writes such a
 * snapshot back onto a player. capture and createFreshProfileState fill the same paths, so apply
 * accepts the output of either. The fresh state puts a new profile at the world spawn with empty
 * inventories and zeroed progress. apply restores the parts in a fixed order, and private helpers
 * convert statistics, advancements and item lists.
 */
package es.garravel.perplayerprofiles.state;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Statistic;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

public class PlayerStateService {
    public YamlConfiguration capture(Player player) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("location", player.getLocation());
        // Setting null removes the path, so a player without a bed spawn stores no key, and apply
        // then reads null.
        yaml.set("bed-spawn", player.getBedSpawnLocation());
        yaml.set("respawn-location", player.getRespawnLocation());
        // Item arrays are stored as they are, and readItemArray reads them back by slot index.
        yaml.set("inventory.contents", player.getInventory().getContents());
        yaml.set("inventory.armor", player.getInventory().getArmorContents());
        yaml.set("inventory.extra", player.getInventory().getExtraContents());
        yaml.set("ender-chest", player.getEnderChest().getContents());
        yaml.set("health", player.getHealth());
        yaml.set("food-level", player.getFoodLevel());
        yaml.set("saturation", player.getSaturation());
        yaml.set("exhaustion", player.getExhaustion());
        yaml.set("level", player.getLevel());
        yaml.set("exp", player.getExp());
        yaml.set("total-experience", player.getTotalExperience());
        // The enum name is stored so apply can rebuild it with GameMode.valueOf.
        yaml.set("game-mode", player.getGameMode().name());
        yaml.set("allow-flight", player.getAllowFlight());
        yaml.set("flying", player.isFlying());
        yaml.set("fire-ticks", player.getFireTicks());
        yaml.set("remaining-air", player.getRemainingAir());
        // Copied into a list so the configuration holds a plain List that getList can return in
        // apply.
        yaml.set("potion-effects", new ArrayList<>(player.getActivePotionEffects()));
        saveUntypedStatistics(player, yaml.createSection("statistics"));
        saveAdvancements(player, yaml.createSection("advancements"));
        return yaml;
    }

    /**
     * Advancements come first, so the rewards of one completed again are overwritten by the
     * restored items and experience. Health is set after potion effects so the clamp sees any
     * max-health change they bring. Teleport comes after all state changes.
     */
    public void apply(Player player, YamlConfiguration yaml) {
        applyAdvancements(player, yaml.getConfigurationSection("advancements"));
        // Sizes come from the current player, so a longer stored list is cut short and a shorter
        // one leaves the trailing slots empty.
        player.getInventory().setContents(readItemArray(yaml, "inventory.contents", player.getInventory().getSize()));
        player.getInventory().setArmorContents(readItemArray(yaml, "inventory.armor", 4));
        player.getInventory().setExtraContents(readItemArray(yaml, "inventory.extra", player.getInventory().getExtraContents().length));
        player.getEnderChest().setContents(readItemArray(yaml, "ender-chest", player.getEnderChest().getSize()));
        player.setFoodLevel(yaml.getInt("food-level", 20));
        player.setSaturation((float) yaml.getDouble("saturation", 5.0D));
        player.setExhaustion((float) yaml.getDouble("exhaustion", 0.0D));
        player.setLevel(yaml.getInt("level", 0));
        player.setExp((float) yaml.getDouble("exp", 0.0D));
        player.setTotalExperience(yaml.getInt("total-experience", 0));
        player.setGameMode(GameMode.valueOf(yaml.getString("game-mode", GameMode.SURVIVAL.name())));
        player.setAllowFlight(yaml.getBoolean("allow-flight", false));
        // Flying is enabled only when flight is allowed, since Bukkit rejects setFlying(true)
        // without allowed flight.
        player.setFlying(yaml.getBoolean("flying", false) && player.getAllowFlight());
        player.setFireTicks(yaml.getInt("fire-ticks", 0));
        player.setRemainingAir(yaml.getInt("remaining-air", player.getMaximumAir()));
        // Existing effects are removed first so effects from the previous profile do not carry
        // over.
        for (PotionEffect effect : player.getActivePotionEffects()) {
            player.removePotionEffect(effect.getType());
        }
        List<?> effects = yaml.getList("potion-effects", List.of());
        for (Object effect : effects) {
            // Entries that did not load as PotionEffect objects are skipped.
            if (effect instanceof PotionEffect potionEffect) {
                player.addPotionEffect(potionEffect);
            }
        }
        // A missing health value restores the player to full health.
        applyHealth(player, yaml.getDouble("health", getMaxHealth(player)));
        applyUntypedStatistics(player, yaml.getConfigurationSection("statistics"));
        Location location = yaml.getLocation("location");
        // Teleport is skipped when the stored location has no world, leaving the player where they
        // are.
        if (location != null && location.getWorld() != null) {
            player.teleport(location);
        }
        Location bedSpawn = yaml.getLocation("bed-spawn");
        // Null when the state stores no spawn point: the player is then left with none.
        player.setBedSpawnLocation(bedSpawn, true);
        // Applied only when the key exists; a state with no stored respawn location leaves the
        // player's current one unchanged.
        if (yaml.contains("respawn-location")) {
            player.setRespawnLocation(yaml.getLocation("respawn-location"), true);
        }
        // Resends the inventory to the client after the direct content changes above.
        player.updateInventory();
    }

    public YamlConfiguration createFreshProfileState(Player player) {
        YamlConfiguration yaml = new YamlConfiguration();
        // Uses the spawn of the world the player is in at call time.
        yaml.set("location", player.getWorld().getSpawnLocation());
        yaml.set("bed-spawn", null);
        yaml.set("respawn-location", null);
        // Empty arrays sized like the player's inventories clear every slot when applied.
        yaml.set("inventory.contents", new ItemStack[player.getInventory().getSize()]);
        yaml.set("inventory.armor", new ItemStack[4]);
        yaml.set("inventory.extra", new ItemStack[player.getInventory().getExtraContents().length]);
        yaml.set("ender-chest", new ItemStack[player.getEnderChest().getSize()]);
        yaml.set("health", getMaxHealth(player));
        yaml.set("food-level", 20);
        yaml.set("saturation", 5.0D);
        yaml.set("exhaustion", 0.0D);
        yaml.set("level", 0);
        yaml.set("exp", 0.0D);
        yaml.set("total-experience", 0);
        yaml.set("game-mode", GameMode.SURVIVAL.name());
        yaml.set("allow-flight", false);
        yaml.set("flying", false);
        yaml.set("fire-ticks", 0);
        yaml.set("remaining-air", player.getMaximumAir());
        yaml.set("potion-effects", List.of());
        ConfigurationSection statistics = yaml.createSection("statistics");
        // Untyped statistics are written as zero so the new profile starts counting from nothing,
        // rather than keeping the previous profile's totals.
        for (Statistic statistic : Statistic.values()) {
            if (statistic.getType() == Statistic.Type.UNTYPED) {
                statistics.set(statistic.name(), 0);
            }
        }
        // An empty section makes applyAdvancements revoke every criterion and award none.
        yaml.createSection("advancements");
        return yaml;
    }

    public boolean hasState(YamlConfiguration yaml) {
        // Either key marks a stored snapshot; an empty configuration has neither.
        return yaml.contains("inventory.contents") || yaml.contains("location");
    }

    private void saveUntypedStatistics(Player player, ConfigurationSection section) {
        for (Statistic statistic : Statistic.values()) {
            if (statistic.getType() == Statistic.Type.UNTYPED) {
                section.set(statistic.name(), player.getStatistic(statistic));
            }
        }
    }

    private void applyUntypedStatistics(Player player, ConfigurationSection section) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            try {
                // Names that are not Statistic constants throw, and the catch below skips them.
                Statistic statistic = Statistic.valueOf(key);
                if (statistic.getType() == Statistic.Type.UNTYPED) {
                    // Only untyped statistics are set, since typed ones would also need a material
                    // or entity argument.
                    player.setStatistic(statistic, section.getInt(key));
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    private void saveAdvancements(Player player, ConfigurationSection section) {
        Iterator<Advancement> advancements = Bukkit.advancementIterator();
        while (advancements.hasNext()) {
            Advancement advancement = advancements.next();
            AdvancementProgress progress = player.getAdvancementProgress(advancement);
            List<String> awardedCriteria = new ArrayList<>();
            for (String criterion : progress.getAwardedCriteria()) {
                awardedCriteria.add(criterion);
            }
            // Advancements with no awarded criteria are not written, so the section lists only
            // those with progress.
            if (!awardedCriteria.isEmpty()) {
                // The key is stored as "namespace:key" text, which applyAdvancements parses back
                // with NamespacedKey.fromString.
                section.set(advancement.getKey().toString(), awardedCriteria);
            }
        }
    }

    /**
     * Awarded criteria that the section does not list are revoked first, so a missing section
     * leaves the player with no advancement progress. The ones it lists are kept, and are not
     * completed again.
     */
    private void applyAdvancements(Player player, ConfigurationSection section) {
        Iterator<Advancement> advancements = Bukkit.advancementIterator();
        while (advancements.hasNext()) {
            Advancement advancement = advancements.next();
            AdvancementProgress progress = player.getAdvancementProgress(advancement);
            List<String> kept = section == null ? List.of() : section.getStringList(advancement.getKey().toString());
            // Iterates a copy, because revoking changes the awarded set while it is being read.
            for (String criterion : new ArrayList<>(progress.getAwardedCriteria())) {
                if (!kept.contains(criterion)) {
                    progress.revokeCriteria(criterion);
                }
            }
        }

        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            Advancement advancement = Bukkit.getAdvancement(NamespacedKey.fromString(key));
            // Keys that name no advancement on this server are skipped.
            if (advancement == null) {
                continue;
            }
            AdvancementProgress progress = player.getAdvancementProgress(advancement);
            for (String criterion : section.getStringList(key)) {
                try {
                    // An IllegalArgumentException from one criterion is ignored so the remaining
                    // criteria are still awarded.
                    progress.awardCriteria(criterion);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    private ItemStack[] readItemArray(YamlConfiguration yaml, String path, int expectedSize) {
        List<?> list = yaml.getList(path, List.of());
        ItemStack[] result = new ItemStack[expectedSize];
        // The bound is the shorter of the two lengths: a stored list of 41 entries read into 36
        // slots fills 36.
        for (int i = 0; i < Math.min(result.length, list.size()); i++) {
            Object item = list.get(i);
            // Entries that are not items, including nulls, leave the slot empty.
            if (item instanceof ItemStack itemStack) {
                result[i] = itemStack;
            }
        }
        return result;
    }

    private void applyHealth(Player player, double health) {
        double maxHealth = getMaxHealth(player);
        // Example: with max health 20, a stored 30 becomes 20 and a stored 0 becomes 0.1, so
        // restoring a state never kills the player.
        player.setHealth(Math.max(0.1D, Math.min(maxHealth, health)));
    }

    @SuppressWarnings("deprecation")
    private double getMaxHealth(Player player) {
        AttributeInstance attribute = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        // Falls back to 20 when the player has no max-health attribute.
        return attribute == null ? 20.0D : attribute.getValue();
    }
}
