// Stand-in for Bukkit's Chunk: a 16 by 16 column of a world.
package org.bukkit;

import org.bukkit.entity.Entity;

/**
 * Lacks Bukkit's getX, getZ, getWorld and isLoaded.
 */
public class Chunk {
    private final World world;
    private final int x;
    private final int z;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public Entity[] getEntities() {
        return world.getEntities().stream()
                .filter(e -> e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z)
                .toArray(Entity[]::new);
    }
}
