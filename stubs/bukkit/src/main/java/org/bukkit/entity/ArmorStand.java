// Stand-in for Bukkit's ArmorStand. How it looks is a client's matter, so its looks are not kept.
package org.bukkit.entity;

import org.bukkit.Location;

public class ArmorStand extends LivingEntity {
    public ArmorStand(Location location) {
        super(EntityType.ARMOR_STAND, location);
    }

    public void setVisible(boolean visible) {
    }

    public void setSmall(boolean small) {
    }

    public void setBasePlate(boolean basePlate) {
    }

    public void setArms(boolean arms) {
    }
}
