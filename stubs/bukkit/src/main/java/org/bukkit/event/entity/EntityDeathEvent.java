// Stand-in for Bukkit's EntityDeathEvent: a living entity died.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;

public class EntityDeathEvent extends Event {
    private final LivingEntity entity;

    public EntityDeathEvent(LivingEntity what) {
        this.entity = what;
    }

    public LivingEntity getEntity() {
        return entity;
    }
}
