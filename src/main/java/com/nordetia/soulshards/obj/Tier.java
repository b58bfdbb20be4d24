/*
 * Holds the fixed settings for one tier number: the kill count that reaches it, the spawn delay
 * and amount, and the redstone and distance flags. All fields are final, so a Tier never changes
 * after it is built.
 */
package com.nordetia.soulshards.obj;

import lombok.Getter;
import lombok.ToString;

@ToString
public class Tier {

    @Getter private final int tier;
    @Getter private final int kills;
    @Getter private final int spawnDelay;
    @Getter private final int spawnAmount;
    @Getter private final boolean redstoneToggle;
    private final boolean ignoreDistance;

    /**
     * Exposes the distance flag under this name rather than through a generated getter.
     */
    public boolean shouldIgnoreDistance() {
        return ignoreDistance;
    }

    public Tier(int tier, int kills, int spawnDelay, int spawnAmount, boolean redstoneToggle, boolean ignoreDistance) {
        this.tier = tier;
        this.kills = kills;
        this.spawnDelay = spawnDelay;
        this.spawnAmount = spawnAmount;
        this.redstoneToggle = redstoneToggle;
        this.ignoreDistance = ignoreDistance;
    }
}
