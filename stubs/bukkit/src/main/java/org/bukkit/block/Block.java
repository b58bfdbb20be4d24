// Stand-in for Bukkit's Block: a position in a world with a material and the redstone power it receives.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    private int power;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public int getBlockPower() {
        return power;
    }

    /**
     * Not in Bukkit, where power comes from redstone around the block: the console's power line sets it.
     */
    public void setBlockPower(int power) {
        this.power = power;
    }
}
