// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    boolean teleport(Entity destination);

    int getFireTicks();

    void setFireTicks(int ticks);

    UUID getUniqueId();

    String getCustomName();

    void setCustomName(String name);

    void setCustomNameVisible(boolean flag);
}
