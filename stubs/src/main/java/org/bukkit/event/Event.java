// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.event;

public abstract class Event {
}
