// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.event.server;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class TabCompleteEvent extends Event implements Cancellable {
    private final String buffer;
    private List<String> completions;
    private boolean cancelled;

    /**
     * This stub drops the sender; Bukkit's event keeps it and returns it from getSender.
     */
    public TabCompleteEvent(CommandSender sender, String buffer, List<String> completions) {
        this.buffer = buffer;
        this.completions = completions;
    }

    public String getBuffer() {
        return buffer;
    }

    public List<String> getCompletions() {
        return completions;
    }

    public void setCompletions(List<String> completions) {
        this.completions = completions;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
