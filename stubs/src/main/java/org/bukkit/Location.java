// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

public class Location implements Cloneable, ConfigurationSerializable {
    private World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0F, 0F);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYaw() {
        return yaw;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z, yaw, pitch);
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> data = new LinkedHashMap<>();
        if (world != null) {
            data.put("world", world.getName());
        }
        data.put("x", x);
        data.put("y", y);
        data.put("z", z);
        data.put("yaw", yaw);
        data.put("pitch", pitch);
        return data;
    }

    public static Location deserialize(Map<String, Object> args) {
        // An unknown world name gives a null world here; Bukkit's Location.deserialize throws
        // IllegalArgumentException instead.
        World world = args.containsKey("world") ? Bukkit.getWorld(String.valueOf(args.get("world"))) : null;
        return new Location(world,
                ((Number) args.get("x")).doubleValue(),
                ((Number) args.get("y")).doubleValue(),
                ((Number) args.get("z")).doubleValue(),
                ((Number) args.get("yaw")).floatValue(),
                ((Number) args.get("pitch")).floatValue());
    }

    @Override
    public boolean equals(Object other) {
        // Coordinates compare with ==, so 0.0 equals -0.0 and NaN never equals itself; Bukkit
        // compares bit patterns.
        return other instanceof Location location
                && Objects.equals(world, location.world)
                && x == location.x && y == location.y && z == location.z
                && yaw == location.yaw && pitch == location.pitch;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z, yaw, pitch);
    }
}
