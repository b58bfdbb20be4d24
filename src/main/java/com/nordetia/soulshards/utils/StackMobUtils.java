package com.nordetia.soulshards.utils;

import org.bukkit.entity.Entity;

import uk.antiperson.stackmob.api.entity.StackTools;

public class StackMobUtils {

    private StackMobUtils() {
        // this shouldn't be initialised
    }

    /**
     * Sets the stack size of the spawned entity
     *
     * @param origin the entity being stacked
     * @param amount the stack size to set
     */
    public static void spawnStacked(Entity origin, int amount) {
        // The entity is already spawned. amount becomes the number of mobs it stands for.
        StackTools.setSize(origin, amount);
    }

}
