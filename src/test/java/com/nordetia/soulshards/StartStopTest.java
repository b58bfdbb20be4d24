/*
 * Checks the plugin's lifecycle: enable logs, recipe registration, flatfile persistence across a
 * restart, an empty data file, and tier configs with missing keys. The first test also checks that
 * stopping saves the spawners and clears the static SoulShards instance and the Handler's tiers
 * and spawners.
 */
package com.nordetia.soulshards;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartStopTest extends ServerTest {
    @Test
    void enablesWithItsPartsAndCleansUpOnDisable() throws Exception {
        ts = new TestServer(dir, "").start();
        String out = ts.output();
        // An empty config loads the five default tiers and uses flatfile saving.
        assertTrue(out.contains("[INFO] [SoulShards] Loaded in 5 tiers"), out);
        assertTrue(out.contains("Setup recipes") && out.contains("Using flatfile for loading and saving"), out);
        assertFalse(out.contains("SEVERE"), out);
        assertTrue(ts.run("soulshards").contains("Usage: /soulshards <give|debug|killall>"));
        // The spawner task runs every 20 ticks: debug mode shows its runs.
        ts.run("soulshards debug-mode", "tick 19");
        // After 19 ticks the task has not run, and the 20th tick runs it.
        assertFalse(ts.output().contains("[DEBUG] Running spawn task"));
        assertTrue(ts.run("tick").contains("[DEBUG] Running spawn task"));
        assertTrue(ts.run("join Steve op", "soulshards give Steve cage", "place Steve 2 64 2").contains("placed a soul cage"));

        assertTrue(ts.run("stop").contains("Saved 1 spawners to flatfile!"));
        // After stop the static state is empty, so a later start in the same JVM begins clean.
        assertFalse(SoulShards.getInstance() != null || Handler.INSTANCE.getTiers().size() > 0 || Handler.INSTANCE.getSpawners().size() > 0);
        assertTrue(Files.exists(dir.resolve("plugins/SoulShards/data.json")));
    }

    @Test
    void registersCageAndShardRecipes() throws Exception {
        ts = new TestServer(dir, "").start();
        String out = ts.run("recipes");
        // A ring of iron bars around an air centre makes one cage. Smelting a diamond gives three
        // blank shards at tier 0 with 0 kills.
        assertTrue(out.contains("shaped soulshards:soul_cage [xxx, x x, xxx] {x=IRON_BARS,  =AIR} -> GLASS x1 Soul Cage"), out);
        assertTrue(out.contains("furnace soulshards:soul_shard DIAMOND -> BLAZE_POWDER x3 Soul Shard [Type: None, Tier 0, Kills: 0]"), out);
    }

    @Test
    void flatfileKeepsSpawnersAcrossRestarts() throws Exception {
        ts = new TestServer(dir, "").start();
        ts.run("join Steve op", "soulshards give Steve cage", "place Steve 2 64 2", "soulshards give Steve zombie 2", "click Steve 2 64 2", "stop");
        // data.json holds each spawner's block coordinates as JSON.
        assertTrue(Files.readString(dir.resolve("plugins/SoulShards/data.json")).contains("\"x\":2,\"y\":64,\"z\":2"));

        // Restarting in the same folder reloads the spawner with its tier 2 and 128 kills.
        ts.start();
        assertTrue(ts.output().contains("Loaded 1 spawners."));
        assertEquals("Zombie", ts.spawner(2, 64, 2).getTypeString());
        assertEquals(2, ts.spawner(2, 64, 2).getTier().getTier());
        assertEquals(128, ts.spawner(2, 64, 2).getKills());
        // A player joins first, and 200 ticks then give 4 mobs from the reloaded spawner.
        ts.run("join Steve op", "tick 200");
        assertEquals(4, ts.count("SKELETON") + ts.count("ZOMBIE"));
    }

    @Test
    void emptyDataFileLoadsNoSpawners() throws Exception {
        ts = new TestServer(dir, "");
        // An empty data.json is written before start. It loads as no spawners and enabling still
        // completes.
        Files.writeString(dir.resolve("plugins/SoulShards/data.json"), "");
        ts.start();
        assertTrue(ts.output().contains("Loaded 0 spawners."));
        assertTrue(ts.output().contains("Prepared!"));
    }

    @Test
    void tiersWithoutKillsOrSpawnAmountAreSkippedAndSpawnDelayDefaultsToFive() throws Exception {
        // Tier 1 lacks only a delay, tier 2 lacks kills and tier 3 lacks spawnAmount, so only tier
        // 1 loads and its delay defaults to 5 seconds.
        ts = new TestServer(dir, "tiers:\n  1:\n    kills: 10\n    spawnAmount: 2\n  2:\n    spawnAmount: 2\n  3:\n    kills: 30\n").start();
        assertTrue(ts.output().contains("Loaded in 1 tiers"));
        assertTrue(ts.output().contains("No spawn delay was specified, defaulting to 5 seconds!"));
        assertEquals(5, Handler.INSTANCE.getTierById(1).getSpawnDelay());
        assertNotNull(Handler.INSTANCE.getTierById(1));
    }
}
