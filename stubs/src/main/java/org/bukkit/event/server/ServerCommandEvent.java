// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.event.server;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;

public class ServerCommandEvent extends ServerEvent implements Cancellable {
    /**
     * This stub fixes the command at construction and has no setCommand, whereas Bukkit lets
     * listeners replace it.
     */
    private final String command;
    private final CommandSender sender;
    private boolean cancel;

    public ServerCommandEvent(CommandSender sender, String command) {
        this.command = command;
        this.sender = sender;
    }

    public String getCommand() {
        return command;
    }

    public CommandSender getSender() {
        return sender;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }
}
