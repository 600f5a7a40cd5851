// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.entity;

import java.util.Collection;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.Statistic;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;

public interface Player extends HumanEntity {
    String getDisplayName();

    void setDisplayName(String name);

    String getPlayerListName();

    void setPlayerListName(String name);

    void kickPlayer(String message);

    boolean isOnline();

    Location getBedSpawnLocation();

    void setBedSpawnLocation(Location location, boolean force);

    Location getRespawnLocation();

    void setRespawnLocation(Location location, boolean force);

    void updateInventory();

    void setExp(float exp);

    float getExp();

    int getLevel();

    void setLevel(int level);

    int getTotalExperience();

    void setTotalExperience(int exp);

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    boolean isFlying();

    void setFlying(boolean value);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void updateCommands();

    void addCustomChatCompletions(Collection<String> completions);

    void removeCustomChatCompletions(Collection<String> completions);

    AdvancementProgress getAdvancementProgress(Advancement advancement);

    int getStatistic(Statistic statistic) throws IllegalArgumentException;

    void setStatistic(Statistic statistic, int newValue) throws IllegalArgumentException;

    Spigot spigot();

    /**
     * Overridden by the server's players.
     */
    class Spigot {
        /**
         * Does nothing unless overridden, unlike Bukkit's base class, which throws
         * UnsupportedOperationException.
         */
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
        }
    }
}
