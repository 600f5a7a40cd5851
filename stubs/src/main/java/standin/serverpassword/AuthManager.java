// Part of the Minecraft server stand-in (stubs/): a plain stand-in for the ServerPassword plug-in.
package standin.serverpassword;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

public class AuthManager {
    private final Set<UUID> authed = new HashSet<>();

    public boolean isAuthed(Player player) {
        return authed.contains(player.getUniqueId());
    }

    void login(Player player) {
        authed.add(player.getUniqueId());
    }

    void logout(Player player) {
        authed.remove(player.getUniqueId());
    }
}
