// Part of the Minecraft server stand-in (stubs/): the host program, not the Bukkit API.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * A connected player: the state a server keeps for one, and what the player is sent, printed.
 */
public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uniqueId;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final StandInInventory enderChest = new StandInInventory(27, InventoryType.ENDER_CHEST, this, "Ender Chest");
    private final InventoryView ownView = new StandInView(this, new StandInInventory(5, InventoryType.CRAFTING, this, "Crafting"), inventory);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final Map<Statistic, Integer> statistics = new EnumMap<>(Statistic.class);
    private final Map<Advancement, Set<String>> advancements = new HashMap<>();
    private final MaxHealth maxHealth = new MaxHealth();
    private InventoryView openView = ownView;
    private String displayName;
    private String playerListName;
    private String customName;
    private Location location;
    private Location spawnPoint;
    private double health = 20.0D;
    private int foodLevel = 20;
    private float saturation = 5.0F;
    private float exhaustion;
    private int level;
    private float exp;
    private int totalExperience;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight;
    private boolean flying;
    private int fireTicks;
    private int remainingAir = 300;
    private boolean online = true;

    public StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        // As a server in offline mode makes it.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.displayName = name;
        this.playerListName = name;
        this.location = server.getWorld().getSpawnLocation();
    }

    private final class MaxHealth implements AttributeInstance {
        @Override
        public double getValue() {
            // Maximum health is always 20 here; on a server it is the attribute's base value with
            // its modifiers, and plug-ins can change it.
            return 20.0D;
        }
    }

    private final class Progress implements AdvancementProgress {
        private final Advancement advancement;
        private final Set<String> awarded;

        private Progress(Advancement advancement) {
            this.advancement = advancement;
            this.awarded = advancements.computeIfAbsent(advancement, key -> new LinkedHashSet<>());
        }

        @Override
        public boolean awardCriteria(String criteria) {
            return advancement.getCriteria().contains(criteria) && awarded.add(criteria);
        }

        @Override
        public boolean revokeCriteria(String criteria) {
            return awarded.remove(criteria);
        }

        @Override
        public Collection<String> getAwardedCriteria() {
            return new ArrayList<>(awarded);
        }
    }

    void disconnect() {
        online = false;
    }

    private void print(String text) {
        server.print("[" + name + "] " + text);
    }

    @Override
    public void sendMessage(String message) {
        for (String line : message.split("\n")) {
            print(line);
        }
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // The fade-in, stay and fade-out ticks are ignored, where a server sends them to the
        // client.
        print("title: " + (title == null ? "" : title) + " / " + (subtitle == null ? "" : subtitle));
    }

    @Override
    public Player.Spigot spigot() {
        return new Player.Spigot() {
            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                String text = BaseComponent.toLegacyText(components);
                print(position == ChatMessageType.ACTION_BAR ? "action bar: " + text : text);
            }
        };
    }

    @Override
    public void kickPlayer(String message) {
        // No PlayerKickEvent is fired, so a plug-in can't cancel the kick or change its message as
        // it can on a server; only the quit event from server.quit runs.
        if (online) {
            print("kicked: " + message);
            server.quit(this);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /**
     * An op has every permission; others have the commands that a server gives everyone.
     */
    @Override
    public boolean hasPermission(String permission) {
        return server.isOp(name) || StandInServer.DEFAULT_PERMISSIONS.contains(permission);
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name == null ? this.name : name;
    }

    @Override
    public String getPlayerListName() {
        return playerListName;
    }

    @Override
    public void setPlayerListName(String name) {
        this.playerListName = name == null ? this.name : name;
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    @Override
    public void setCustomName(String name) {
        this.customName = name;
    }

    /**
     * Empty: the flag is not kept, unlike a server's entity, which stores it.
     */
    @Override
    public void setCustomNameVisible(boolean flag) {
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location location) {
        // No PlayerTeleportEvent is fired and the result is always true; on a server a cancelled
        // event leaves the player in place and gives false.
        this.location = location.clone();
        return true;
    }

    @Override
    public boolean teleport(Entity destination) {
        return teleport(destination.getLocation());
    }

    /**
     * The API's older name of getRespawnLocation: one spawn point.
     */
    @Override
    public Location getBedSpawnLocation() {
        return getRespawnLocation();
    }

    @Override
    public void setBedSpawnLocation(Location location, boolean force) {
        setRespawnLocation(location, force);
    }

    @Override
    public Location getRespawnLocation() {
        return spawnPoint == null ? null : spawnPoint.clone();
    }

    @Override
    public void setRespawnLocation(Location location, boolean force) {
        this.spawnPoint = location == null ? null : location.clone();
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView;
    }

    /**
     * Closes the open menu first, with its close event, as a server does.
     */
    @Override
    public InventoryView openInventory(Inventory menu) {
        // No InventoryOpenEvent is fired before the menu opens, so plug-ins can't cancel the
        // opening as they can on a server.
        closeInventory();
        String title = menu instanceof StandInInventory standIn ? standIn.getTitle() : menu.getType().name();
        openView = new StandInView(this, menu, inventory);
        print("opened: " + title);
        for (int slot = 0; slot < menu.getSize(); slot++) {
            String shown = StandInServer.describe(menu.getItem(slot));
            if (shown != null) {
                server.print("  " + slot + ": " + shown);
            }
        }
        return openView;
    }

    @Override
    public void closeInventory() {
        if (openView != ownView) {
            server.getPluginManager().callEvent(new InventoryCloseEvent(openView));
            openView = ownView;
        }
    }

    @Override
    public void updateInventory() {
    }

    @Override
    public void updateCommands() {
    }

    /**
     * Chat completions only change what a client offers while typing chat, which the stand-in has not.
     */
    @Override
    public void addCustomChatCompletions(Collection<String> completions) {
    }

    @Override
    public void removeCustomChatCompletions(Collection<String> completions) {
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        return attribute == Attribute.GENERIC_MAX_HEALTH ? maxHealth : null;
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double health) {
        if (health < 0 || health > maxHealth.getValue()) {
            throw new IllegalArgumentException(health + " is outside the health a player can have");
        }
        this.health = health;
    }

    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    @Override
    public void setFoodLevel(int value) {
        this.foodLevel = value;
    }

    @Override
    public float getSaturation() {
        return saturation;
    }

    @Override
    public void setSaturation(float value) {
        this.saturation = value;
    }

    @Override
    public float getExhaustion() {
        return exhaustion;
    }

    @Override
    public void setExhaustion(float value) {
        this.exhaustion = value;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public float getExp() {
        return exp;
    }

    @Override
    public void setExp(float exp) {
        this.exp = exp;
    }

    @Override
    public int getTotalExperience() {
        return totalExperience;
    }

    @Override
    public void setTotalExperience(int exp) {
        this.totalExperience = exp;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        this.gameMode = mode;
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean flight) {
        this.allowFlight = flight;
        if (!flight) {
            flying = false;
        }
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) {
            throw new IllegalArgumentException(name + " may not fly");
        }
        this.flying = value;
    }

    @Override
    public int getFireTicks() {
        return fireTicks;
    }

    @Override
    public void setFireTicks(int ticks) {
        this.fireTicks = ticks;
    }

    @Override
    public int getRemainingAir() {
        return remainingAir;
    }

    @Override
    public void setRemainingAir(int ticks) {
        this.remainingAir = ticks;
    }

    @Override
    public int getMaximumAir() {
        // A fixed 300; on a server the maximum can be changed with setMaximumAir.
        return 300;
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        // No EntityPotionEffectEvent is fired, so the result is always true, where a server gives
        // false when that event is cancelled; durations are never counted down, as nothing ticks
        // the effects.
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    @Override
    public AdvancementProgress getAdvancementProgress(Advancement advancement) {
        return new Progress(advancement);
    }

    @Override
    public int getStatistic(Statistic statistic) {
        requireUntyped(statistic);
        return statistics.getOrDefault(statistic, 0);
    }

    @Override
    public void setStatistic(Statistic statistic, int newValue) {
        requireUntyped(statistic);
        statistics.put(statistic, newValue);
    }

    private void requireUntyped(Statistic statistic) {
        if (statistic.getType() != Statistic.Type.UNTYPED) {
            throw new IllegalArgumentException(statistic + " is counted per block, item or entity");
        }
    }

    /**
     * The lines of the console's show command.
     */
    void show() {
        print("names: " + name + ", display " + displayName + ", tab list " + playerListName + ", name tag " + customName);
        print("location: " + location.getWorld().getName() + " " + location.getX() + " " + location.getY() + " " + location.getZ()
                + ", game mode " + gameMode + ", health " + health + ", food " + foodLevel + ", level " + level);
        print("spawn point: " + (spawnPoint == null ? "none" : spawnPoint.getX() + " " + spawnPoint.getY() + " " + spawnPoint.getZ()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                String shown = StandInServer.describe(item);
                print("item " + slot + ": " + item.getType() + " x" + item.getAmount() + (shown == null ? "" : " " + shown));
            }
        }
    }
}
