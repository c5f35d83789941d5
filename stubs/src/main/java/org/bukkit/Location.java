// Stand-in for the Bukkit API: a position in a world with a facing.
package org.bukkit;

import java.util.List;

import org.bukkit.block.Block;

public class Location {
    private final World world;
    private double x, y, z;
    private final float yaw, pitch;

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }

    @Override
    public Location clone() { return new Location(world, x, y, z, yaw, pitch); }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    public Location subtract(double dx, double dy, double dz) { return add(-dx, -dy, -dz); }

    /**
     * Returns a fresh Block holding only a type, unlike Bukkit, whose Block also knows its world
     * and position.
     */
    public Block getBlock() {
        List<Integer> at = List.of((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        return new Block(world.blocks.getOrDefault(at, Material.AIR));
    }
}
