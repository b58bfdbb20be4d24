// Stand-in for Bukkit's Mob: every living entity type that is not a player or an armor stand.
package org.bukkit.entity;

import org.bukkit.Location;

public class Mob extends LivingEntity {
    public Mob(EntityType type, Location location) {
        super(type, location);
    }
}
