// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.event.server;

import org.bukkit.event.Event;

public abstract class ServerEvent extends Event {
}
