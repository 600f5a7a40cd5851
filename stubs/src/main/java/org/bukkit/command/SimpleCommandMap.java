// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.command;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Server;

/**
 * The API's command map; a server's own map extends it. Plug-ins reach knownCommands by reflection.
 */
public class SimpleCommandMap {
    protected final Map<String, Command> knownCommands = new HashMap<>();

    public SimpleCommandMap(Server server) {
    }
}
