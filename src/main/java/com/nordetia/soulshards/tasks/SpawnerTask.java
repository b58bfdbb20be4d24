/*
 * Drives the spawners on a repeating run, walking every spawner known to Handler and skipping any
 * whose type or tier is unset, whose chunk is not loaded, that has no player within 16 blocks
 * (unless the tier ignores distance), or whose block is not glass. Each remaining spawner is
 * ticked, and once its countdown reaches zero it spawns mobs 1.5 blocks up, either as one StackMob
 * stack or one by one under a per-chunk cap. Every mob it spawns gets "soul" metadata, and that
 * tag is what the cap counts. The time each run takes is kept in a rolling list of the last 100
 * runs.
 */
package com.nordetia.soulshards.tasks;

import com.nordetia.soulshards.Handler;
import com.nordetia.soulshards.SoulShards;
import com.nordetia.soulshards.obj.Spawner;
import com.nordetia.soulshards.utils.StackMobUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.ParametersAreNonnullByDefault;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;

public class SpawnerTask implements Runnable {

    private final ThreadLocalRandom random;
    /**
     * Run durations in nanoseconds, oldest first; run drops the oldest entry once there are more
     * than 100.
     */
    private final List<Long> timings;

    public SpawnerTask(){
        this.random = ThreadLocalRandom.current();
        this.timings = new ArrayList<>();
    }

    @Override
    public void run() {
        SoulShards.debug("Running spawn task");
        long timeStarted = System.nanoTime();
        for (Spawner spawner : Handler.INSTANCE.getSpawners()) {
            SoulShards.debug("Spawner located at: " + spawner.getLocation());
            SoulShards.debug("Type: " + spawner.getType() + ", Tier: " + spawner.getTier());
            if (spawner.getType() == null || spawner.getTier() == null) {
                SoulShards.debug("Type or Tier isn't set so moving onto the next...");
                continue;
            }
            Location loc = spawner.getLocation().toLocation();

            World world = spawner.getLocation().getWorld();
            // A spawner whose world no longer exists is removed from Handler for good, not just
            // skipped for this run.
            if (world == null) {
                SoulShards.debug("World doesn't exist anymore? Removing spawner");
                Handler.INSTANCE.removeSpawner(spawner);
                continue;
            }

            // Shifting right by 4 turns block coordinates into chunk coordinates, rounding toward
            // negative infinity: x=35 gives chunk 2, and x=-1 gives chunk -1.
            int chunkX = loc.getBlockX() >> 4;
            int chunkZ = loc.getBlockZ() >> 4;

            // The loaded state is checked by coordinates before getChunkAt, because in Bukkit
            // getChunkAt loads the chunk if it is not loaded.
            boolean chunkLoaded = world.isChunkLoaded(chunkX, chunkZ);

            SoulShards.debug("Chunk loaded: " + chunkLoaded);

            if (!chunkLoaded) {
                continue;
            }

            Chunk chunk = world.getChunkAt(loc);

            // Skip the spawner if no player is in the radius, unless the tier ignores distance
            if (!spawner.getTier().shouldIgnoreDistance()) {
                // The value is a half-extent, so players are searched for in a 32x32x32 box
                // centred on the spawner.
                int radius = 16;
                if (world.getNearbyEntities(loc, radius, radius, radius, entity -> entity instanceof Player).size() == 0) {
                    SoulShards.debug("No player in radius");
                    continue;
                }
            }

            Block block = world.getBlockAt(loc);

            // If block isn't glass don't do anything else
            if (block.getType() != Material.GLASS) continue;

            // Only spawners that pass every check above are ticked, so a spawner skipped in this
            // run is not ticked in it.
            spawner.tick();

            SoulShards.debug("Spawner ticked");

            Location partLoc = loc.clone().add(0.5, 0.5, 0.5);

            // Spawns when the countdown is at or below zero. For redstone-toggle tiers, a block
            // power above 3 holds spawning back: power 4 shows only the 5-particle idle effect.
            if (spawner.getTimeTillSpawn() <= 0 && (!spawner.getTier().isRedstoneToggle() || block.getBlockPower() <= 3)) {
                world.spawnParticle(Particle.FLAME, partLoc, 20, 0.3, 0.2, 0.3, 0.0);

                SoulShards.debug("Added 1.5 to y");
                // This shifts loc itself, which is safe because partLoc was cloned from it earlier
                // and loc is rebuilt from the spawner on every pass.
                loc.add(0, 1.5d, 0);

                // The stack path is used only for amounts above 2, so amounts of 1 or 2 are
                // spawned singly even when StackMob is present; this path does not apply the
                // maxMobs cap.
                if (SoulShards.getInstance().hasStackMob() && spawner.getTier().getSpawnAmount() > 2) {
                    // If user is using stackmob spawn the stack
                    StackMobUtils.spawnStacked(spawnEntity(loc, spawner), spawner.getTier().getSpawnAmount());
                } else {
                    spawnWithoutStackMob(chunk, spawner, loc);
                }
            } else {
                world.spawnParticle(Particle.FLAME, partLoc, 5, 0.3, 0.2, 0.3, 0.0);
            }
        }

        long taken = System.nanoTime() - timeStarted;
        SoulShards.debug("Task finished, took: " + taken + "ns");
        SoulShards.debug("----------------------------------------");

        timings.add(taken);
        if (timings.size() > 100) {
            timings.remove(0);
        }
    }

    /**
     * Run checks to see if the spawner is still able to spawn,
     * if it can then spawn the new entitys
     *
     * @param chunk   the chunk the spawner spawns in
     * @param spawner the spawner
     * @param loc     the location the entities are spawned around
     */
    @ParametersAreNonnullByDefault
    private void spawnWithoutStackMob(Chunk chunk, Spawner spawner, Location loc) {
        // A maxMobs value of 0 turns the per-chunk cap off; when the key is absent the cap is 100.
        int max = SoulShards.getInstance().getConfig().getInt("maxMobs", 100);

        // Only entities carrying "soul" metadata count, which is the tag spawnEntity sets, so
        // other mobs in the chunk do not use up the cap.
        int ssEntities = (int) Arrays.stream(chunk.getEntities()).filter(e -> !e.getMetadata("soul").isEmpty()).count();

        SoulShards.debug("Entities in chunk: " + ssEntities + ", max: " + max);

        // Max mobs is disabled or Soul Shards entities are below the limit
        if (max == 0 || ssEntities < max) {
            int toSpawn = spawner.getTier().getSpawnAmount();
            // Clamps the batch to the room left: with max 100, 97 tagged entities and a spawn
            // amount of 8, only 3 are spawned.
            if (max != 0 && toSpawn + ssEntities > max) {
                toSpawn = max - ssEntities;
            }

            SoulShards.debug("Spawning " + toSpawn + " entities");

            spawn(spawner, loc, toSpawn);
        }
    }

    private void spawn(Spawner spawner, Location location, int toSpawn) {
        if (location.getWorld() == null) return;

        for (int i = 0; i < toSpawn; i++) {
            spawnEntity(location, spawner);
        }
    }

    @ParametersAreNonnullByDefault
    private Entity spawnEntity(Location loc, Spawner spawner) {
        if (loc.getWorld() == null) return null;

        double x = random.nextDouble();
        double z = random.nextDouble();

        Location newLoc = loc.clone();
        // so location isn't spawned directly on the middle
        if (random.nextBoolean()) {
            // Because of precedence this computes x*nextInt(2)+1, and nextInt(2) is 0 or 1, so
            // each axis is offset by either exactly 1 or 1+x in [1,2). Both axes share one sign,
            // e.g. +1.4 and +1.0.
            newLoc.add(x * random.nextInt(2) + 1, 0, z * random.nextInt(2) + 1);
        } else {
            newLoc.subtract(x * random.nextInt(2) + 1, 0, z * random.nextInt(2) + 1);
        }

        Entity entity = loc.getWorld().spawnEntity(newLoc, spawner.getType());

        // This tag marks the entity as spawned here; spawnWithoutStackMob counts it against
        // maxMobs.
        entity.setMetadata("soul", new FixedMetadataValue(SoulShards.getInstance(), true));
        return entity;
    }

    /**
     * Returns the list itself, not a copy.
     */
    public List<Long> getTimings() {
        return timings;
    }

}
