// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.profile;

public interface PlayerProfile {
    PlayerTextures getTextures();

    void setTextures(PlayerTextures textures);
}
