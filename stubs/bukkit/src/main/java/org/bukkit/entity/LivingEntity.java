// Stand-in for Bukkit's LivingEntity: an entity that can be killed, by a player or not.
package org.bukkit.entity;

import org.bukkit.Location;

public class LivingEntity extends Entity {
    private Player killer;

    public LivingEntity(EntityType type, Location location) {
        super(type, location);
    }

    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }

    public void setAI(boolean ai) {
        // No entity here moves or thinks.
    }

    public void setCollidable(boolean collidable) {
        // Nothing collides in the stand-in world.
    }

    public void setCanPickupItems(boolean pickup) {
        // Only players pick items up here, by the console's pickup line.
    }
}
