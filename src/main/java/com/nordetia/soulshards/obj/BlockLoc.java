package com.nordetia.soulshards.obj;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * A block position: the world's UUID and the block coordinates, so that it can be saved as JSON and
 * compared by value.
 */
@ToString
@EqualsAndHashCode
public class BlockLoc implements Serializable {
    /**
     * Block coordinates are kept as ints, so two locations inside the same block give equal
     * BlockLocs.
     */
    @Getter private final UUID worldId;
    @Getter private final int x;
    @Getter private final int y;
    @Getter private final int z;

    public BlockLoc(Location location) {
        // Throws NullPointerException for a location without a world, since a position without a
        // world UUID can't be stored.
        this.worldId = Objects.requireNonNull(location.getWorld()).getUID();
        this.x = location.getBlockX();
        this.y = location.getBlockY();
        this.z = location.getBlockZ();
    }

    /**
     * @return the world, or null if it isn't loaded
     */
    @Nullable
    public World getWorld() {
        return Bukkit.getWorld(worldId);
    }

    public Location toLocation() {
        // With the world unloaded the Location gets a null world, and the coordinates point at the
        // block's corner.
        return new Location(getWorld(), x, y, z);
    }
}
