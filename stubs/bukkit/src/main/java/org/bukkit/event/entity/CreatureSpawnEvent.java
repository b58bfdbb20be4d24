// Stand-in for Bukkit's CreatureSpawnEvent: a living entity came into the world, and why.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's, it cannot be cancelled.
 */
public class CreatureSpawnEvent extends Event {
    private final LivingEntity entity;
    private final SpawnReason spawnReason;

    public CreatureSpawnEvent(LivingEntity spawnee, SpawnReason spawnReason) {
        this.entity = spawnee;
        this.spawnReason = spawnReason;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public SpawnReason getSpawnReason() {
        return spawnReason;
    }

    public enum SpawnReason {
        NATURAL, SPAWNER, CUSTOM
    }
}
