// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public abstract class Command {
    private final String name;
    private final String description;
    private final String usage;
    private final List<String> aliases;
    private String permission;
    private String permissionMessage;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.usage = usageMessage == null ? "/" + name : usageMessage;
        this.aliases = aliases == null ? new ArrayList<>() : aliases;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /**
     * By default the names of online players that start with the last argument.
     */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) throws IllegalArgumentException {
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        // Unlike Bukkit, players hidden from the sender are not left out, the names are not
        // sorted, and a null argument is not rejected.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (args.length > 0 && player.getName().toLowerCase(Locale.ROOT).startsWith(typed)) {
                names.add(player.getName());
            }
        }
        return names;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args, Location location) throws IllegalArgumentException {
        return tabComplete(sender, alias, args);
    }

    public String getName() {
        return name;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    /**
     * True when the command needs no permission or the sender has it; else the sender is told.
     */
    public boolean testPermission(CommandSender target) {
        // Bukkit accepts any one of several permissions separated by semicolons; here the whole
        // string is checked as one.
        if (permission == null || permission.isEmpty() || target.hasPermission(permission)) {
            return true;
        }
        // Bukkit sends nothing for an empty message, replaces <permission> and splits lines, and
        // does not translate & codes; its default text also differs.
        boolean ownMessage = permissionMessage != null && !permissionMessage.isEmpty();
        target.sendMessage(ownMessage ? ChatColor.translateAlternateColorCodes('&', permissionMessage)
                : ChatColor.RED + "You may not use /" + name + ".");
        return false;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public String getPermissionMessage() {
        return permissionMessage;
    }

    public void setPermissionMessage(String permissionMessage) {
        this.permissionMessage = permissionMessage;
    }

    public String getDescription() {
        return description;
    }

    public String getUsage() {
        return usage;
    }
}
