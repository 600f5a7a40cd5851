// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    /**
     * Public here, so that the stand-in's plug-in loader can make the commands of plugin.yml.
     */
    public PluginCommand(String name, String description, String usageMessage, List<String> aliases, Plugin owner) {
        super(name, description, usageMessage, aliases);
        this.owner = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owner.isEnabled() || !testPermission(sender)) {
            return true;
        }
        boolean handled = executor != null && executor.onCommand(sender, this, commandLabel, args);
        if (!handled && !getUsage().isEmpty()) {
            // A false answer shows the usage of plugin.yml, with the label typed for <command>.
            sender.sendMessage(getUsage().replace("<command>", commandLabel));
        }
        return handled;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) throws IllegalArgumentException {
        List<String> completions = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        return completions == null ? super.tabComplete(sender, alias, args) : completions;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }
}
