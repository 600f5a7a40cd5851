// Part of the Minecraft server stand-in (stubs/): a plain stand-in for the ServerPassword plug-in,
// another program that no registry serves. The stand-in server loads it with --server-password.
package standin.serverpassword;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Players join logged out; /login with any argument logs them in.
 */
public class ServerPassword extends JavaPlugin implements Listener {
    public static final Map<String, Object> DESCRIPTION = Map.of(
            "name", "ServerPassword",
            "main", ServerPassword.class.getName(),
            "commands", Map.of("login", Map.of("description", "Logs you in", "usage", "/login <password>")));

    private final AuthManager authManager = new AuthManager();

    @Override
    public void onEnable() {
        getCommand("login").setExecutor(this::onLogin);
        Bukkit.getPluginManager().registerEvents(this, this);
    }

    private boolean onLogin(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player) || args.length == 0) {
            return false;
        }
        authManager.login(player);
        sender.sendMessage("You are logged in.");
        return true;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        authManager.logout(event.getPlayer());
    }
}
