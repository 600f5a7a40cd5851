// Part of the Minecraft server stand-in (stubs/): the host program, not the Bukkit API.
package standin;

import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;

public class StandInSkullMeta extends StandInItemMeta implements SkullMeta {
    private PlayerProfile ownerProfile;

    @Override
    public PlayerProfile getOwnerProfile() {
        return ownerProfile;
    }

    @Override
    public void setOwnerProfile(PlayerProfile profile) {
        this.ownerProfile = profile;
    }

    @Override
    public StandInSkullMeta clone() {
        return (StandInSkullMeta) super.clone();
    }
}
