// Part of the Minecraft server stand-in (stubs/): the host program, not the Bukkit API.
package standin;

import java.net.URL;

import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/**
 * A player profile and its textures in one: only the skin address is kept.
 */
public class StandInProfile implements PlayerProfile, PlayerTextures {
    private URL skin;

    @Override
    public PlayerTextures getTextures() {
        return this;
    }

    @Override
    public void setTextures(PlayerTextures textures) {
        this.skin = textures == null ? null : textures.getSkin();
    }

    @Override
    public URL getSkin() {
        return skin;
    }

    @Override
    public void setSkin(URL skinUrl) {
        this.skin = skinUrl;
    }
}
