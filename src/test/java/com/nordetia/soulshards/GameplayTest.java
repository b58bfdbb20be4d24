/*
 * Exercises the gameplay loop end to end: charging shards by kills, tier thresholds, placing and
 * binding cages, timed spawning and its conditions, the per-chunk mob cap, and breaking cages. The
 * start helpers build a TestServer with the given config, join an op Steve, then run setup lines.
 * The folder overload lets one test stop its server and start a second in a subfolder. FAST_TIERS
 * replaces the default tiers with four tiers at a one-second delay, so spawning shows within a few
 * dozen ticks, and it gives tier 2 redstone toggling and tier 3 ignoreDistance. Shards are read as
 * slot strings of material, amount, name and lore.
 */
package com.nordetia.soulshards;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GameplayTest extends ServerTest {
    /**
     * Tier 4 spawns four per batch, which the maxMobs test uses to hit the cap.
     */
    static final String FAST_TIERS = "tiers:\n"
            + "  1: {kills: 1, spawnDelay: 1, spawnAmount: 1}\n"
            + "  2: {kills: 2, spawnDelay: 1, spawnAmount: 1, redstoneToggle: true}\n"
            + "  3: {kills: 3, spawnDelay: 1, spawnAmount: 1, ignoreDistance: true}\n"
            + "  4: {kills: 4, spawnDelay: 1, spawnAmount: 4}\n";
    /**
     * Start of a tier 1 zombie shard's text. Tests append the kill count and "]".
     */
    static final String ZOMBIE_SHARD = "BLAZE_POWDER x1 Soul Shard [Type: Zombie, Tier 1, Kills: ";

    TestServer start(String config, String... lines) throws Exception {
        return start(dir, config, lines);
    }

    /**
     * Assigns the field so that ServerTest's after-each hook stops this server.
     */
    TestServer start(Path folder, String config, String... lines) throws Exception {
        ts = new TestServer(folder, config).start();
        ts.run("join Steve op");
        ts.run(lines);
        return ts;
    }

    World world() {
        return Bukkit.getWorlds().get(0);
    }

    @Test
    void killChargesAHotbarShardSplitOffABlankStack() throws Exception {
        // The two blank shards share slot 0. The kill takes one of them, binds it to Zombie, adds
        // a kill (64 to 65) and puts it in slot 1, leaving a blank x1 behind.
        start("", "soulshards give Steve none 1", "soulshards give Steve none 1", "kill Steve zombie");
        assertEquals("BLAZE_POWDER x1 Soul Shard [Type: None, Tier 1, Kills: 64]", String.valueOf(ts.slot("Steve", 0)));
        assertEquals(ZOMBIE_SHARD + "65]", String.valueOf(ts.slot("Steve", 1)));
        assertTrue(ts.run("inv Steve").contains("1: " + ZOMBIE_SHARD + "65]"));
    }

    @Test
    void tiersAreReachedInConfigOrderAtEachThreshold() throws Exception {
        start("", "soulshards give Steve zombie 1");
        // Expected tiers per kill count: below 64 is tier 0, 64 to 127 tier 1, 128 to 255 tier 2,
        // 256 tier 3, 1023 tier 4, and 1024 or more, even 5000, stays at the top tier 5.
        int[] kills = {0, 63, 64, 127, 128, 255, 256, 1023, 1024, 5000};
        int[] tiers = {0, 0, 1, 1, 2, 2, 3, 4, 5, 5};
        for (int i = 0; i < kills.length; i++) {
            assertEquals(tiers[i], Handler.INSTANCE.getTier(kills[i]), "kills " + kills[i]);
        }
        // 63 kills take the shard from 64 to 127, still tier 1. The 64th kill reaches 128 and the
        // shard text switches to tier 2.
        for (int i = 0; i < 63; i++) {
            ts.run("kill Steve zombie");
        }
        assertEquals(ZOMBIE_SHARD + "127]", String.valueOf(ts.slot("Steve", 0)));
        ts.run("kill Steve zombie");
        assertEquals("BLAZE_POWDER x1 Soul Shard [Type: Zombie, Tier 2, Kills: 128]", String.valueOf(ts.slot("Steve", 0)));
    }

    @Test
    void soulBlacklistedAndPlayerlessKillsChargeNothing() throws Exception {
        start("", "soulshards give Steve none 1");
        String blank = String.valueOf(ts.slot("Steve", 0));
        world().spawnEntity(ts.at(1, 64, 0), EntityType.ZOMBIE);
        // The assertions below require that neither of these kills, nor the death event without a
        // killer, changes the blank shard or splits one off. Only the last kill charges it.
        ts.run("kill Steve zombie", "kill Steve wither");
        LivingEntity natural = (LivingEntity) world().spawn(ts.at(1, 64, 0), EntityType.ZOMBIE, SpawnReason.NATURAL, null);
        // A death event built directly has no killing player.
        Bukkit.getPluginManager().callEvent(new EntityDeathEvent(natural));
        assertEquals(blank, String.valueOf(ts.slot("Steve", 0)));
        assertNull(ts.slot("Steve", 1));
        ts.run("kill Steve zombie");
        assertEquals(ZOMBIE_SHARD + "65]", String.valueOf(ts.slot("Steve", 0)));
    }

    @Test
    void aShardBoundToTheMobWinsOverABlankOne() throws Exception {
        // The blank shard sits in slot 0, yet the kill charges the zombie shard in slot 1.
        start("", "soulshards give Steve none 1", "soulshards give Steve zombie 1", "kill Steve zombie");
        assertEquals("BLAZE_POWDER x1 Soul Shard [Type: None, Tier 1, Kills: 64]", String.valueOf(ts.slot("Steve", 0)));
        assertEquals(ZOMBIE_SHARD + "65]", String.valueOf(ts.slot("Steve", 1)));
    }

    @Test
    void placingACageRegistersASpawnerWithAHologram() throws Exception {
        start("", "soulshards give Steve cage");
        // Placing the given cage item registers a spawner at the block.
        assertTrue(ts.run("place Steve 2 64 2").contains("[Steve] You have placed a soul cage, you can now give it a soul to hold!"));
        assertNotNull(ts.spawner(2, 64, 2));
        // An unbound cage's hologram is an armor stand named "None - Tier 0".
        assertTrue(ts.run("entities").contains("ARMOR_STAND") && ts.run("entities").contains("\"None - Tier 0\""));

        // Plain glass with no cage meta places silently and registers nothing.
        ts.player("Steve").getInventory().setItem(0, new ItemStack(Material.GLASS));
        assertEquals("", ts.run("place Steve 4 64 4"));
        assertNull(ts.spawner(4, 64, 4));
        // A cancelled place event with the real cage item also registers nothing. The size of 1
        // confirms that only the first placement counted.
        BlockPlaceEvent cancelled = new BlockPlaceEvent(world().getBlockAt(6, 64, 6), SoulShards.getInstance().getSoulCage(), ts.player("Steve"));
        cancelled.setCancelled(true);
        Bukkit.getPluginManager().callEvent(cancelled);
        assertNull(ts.spawner(6, 64, 6));
        assertEquals(1, Handler.INSTANCE.getSpawners().size());
    }

    @Test
    void bindingTakesOneShardOfTierOneOrMoreIntoAnEmptyCage() throws Exception {
        // The two zombie shards stack in slot 0. Binding takes one and copies its type, tier and
        // 64 kills into the spawner.
        start("", "soulshards give Steve cage", "soulshards give Steve cage", "place Steve 2 64 2", "place Steve 4 64 4",
                "soulshards give Steve zombie 1", "soulshards give Steve zombie 1", "click Steve 2 64 2");
        assertEquals(EntityType.ZOMBIE, ts.spawner(2, 64, 2).getType());
        assertEquals(1, ts.spawner(2, 64, 2).getTier().getTier());
        assertEquals(64, ts.spawner(2, 64, 2).getKills());
        assertEquals(1, ts.slot("Steve", 0).getAmount());
        assertTrue(ts.run("entities").contains("\"Zombie - Tier 1\""));

        // Clicking an already bound cage takes no second shard.
        ts.run("click Steve 2 64 2");
        assertEquals(1, ts.slot("Steve", 0).getAmount());
        // A shard built by getSoulShard with these arguments is refused by the empty cage: it
        // stays unbound and the shard stays in the hand.
        ts.player("Steve").getInventory().setItem(0, SoulShards.getInstance().getSoulShard(EntityType.SKELETON, 0, 0, 1));
        ts.run("click Steve 4 64 4");
        assertNull(ts.spawner(4, 64, 4).getType());
        assertNotNull(ts.slot("Steve", 0));
    }

    @Test
    void bindingACageWhoseTierWasLookedUpTakesTheShardsTierAndDelay() throws Exception {
        // Tier 0 has a 60-second delay, which is 1200 ticks, and tier 1 has one second, which is
        // 20 ticks. The debug command looks up the unbound cage's tier first. Zombies within 60
        // ticks show that binding replaced both the tier and its delay.
        start("tiers:\n  0: {kills: 0, spawnDelay: 60, spawnAmount: 1}\n  1: {kills: 1, spawnDelay: 1, spawnAmount: 1}\n",
                "soulshards give Steve cage", "place Steve 2 64 2", "soulshards debug", "soulshards give Steve zombie 1", "click Steve 2 64 2", "tick 60");
        assertEquals(1, ts.spawner(2, 64, 2).getTier().getTier());
        assertTrue(ts.count("ZOMBIE") > 0);
    }

    @Test
    void aBoundCageSpawnsItsMobsBesideItAfterTheDelay() throws Exception {
        // Default tier 1 waits 20 seconds, or 400 ticks. At 399 ticks nothing has spawned, and the
        // 400th tick brings its spawn amount of 2.
        start("", "soulshards give Steve cage", "place Steve 2 64 2", "soulshards give Steve zombie 1", "click Steve 2 64 2", "tick 399");
        assertEquals(0, ts.count("ZOMBIE"));
        ts.run("tick");
        assertEquals(2, ts.count("ZOMBIE"));
        for (Entity zombie : world().getEntities()) {
            if (zombie.getType() == EntityType.ZOMBIE) {
                Location loc = zombie.getLocation();
                // Each spawned mob carries "soul" metadata whose first value is true.
                assertTrue(zombie.getMetadata("soul").get(0).asBoolean());
                // Mobs stand at y 65.5, which is one block above the cage at 64 plus half a block.
                assertEquals(65.5, loc.getY());
                // On each horizontal axis a mob is 1 to 2 blocks from the cage's coordinate of 2.
                assertTrue(Math.abs(loc.getX() - 2) >= 1 && Math.abs(loc.getX() - 2) <= 2 && Math.abs(loc.getZ() - 2) >= 1 && Math.abs(loc.getZ() - 2) <= 2);
            }
        }
        assertEquals(2, ts.run("kill Steve zombie", "inv Steve").split("\n").length);
    }

    @Test
    void spawningWaitsForAPlayerALoadedChunkAndLowRedstone() throws Exception {
        // Cages at (2,64,2) tier 1, (40,64,40) tier 2 with redstone power 4, and (80,64,80) tier
        // 3. With Steve far away at 100,100, only the tier 3 creepers spawn, since that tier
        // ignores distance.
        start(FAST_TIERS, "soulshards give Steve cage", "soulshards give Steve cage", "soulshards give Steve cage",
                "place Steve 2 64 2", "place Steve 40 64 40", "place Steve 80 64 80",
                "soulshards give Steve zombie 1", "click Steve 2 64 2", "soulshards give Steve skeleton 2", "click Steve 40 64 40",
                "soulshards give Steve creeper 3", "click Steve 80 64 80", "power 40 64 40 4", "tp Steve 100 64 100", "tick 60");
        assertEquals(0, ts.count("ZOMBIE") + ts.count("SKELETON"));
        long creepers = ts.count("CREEPER");
        assertTrue(creepers > 0);
        // Chunk 5,5 holds block 80,80 (80 / 16 = 5), so once it is unloaded the creeper count
        // stays fixed.
        ts.run("unload 5 5", "tick 60");
        assertEquals(creepers, ts.count("CREEPER"));

        ts.run("tp Steve 40 64 40", "tick 60");
        // Even with Steve beside it, the tier 2 cage stays idle at power 4. Lowering the power to
        // 3 lets it spawn.
        assertEquals(0, ts.count("SKELETON"));
        ts.run("power 40 64 40 3", "tick 60");
        assertTrue(ts.count("SKELETON") > 0);
        ts.run("tp Steve 0 64 0", "tick 60");
        assertTrue(ts.count("ZOMBIE") > 0);
    }

    @Test
    void maxMobsCapsSoulMobsPerChunkAndZeroMeansNoCap() throws Exception {
        // A tier 4 zombie spawner makes batches of 4 under FAST_TIERS' one-second delay for 100
        // ticks.
        String[] bindAndTick = {"soulshards give Steve cage", "place Steve 2 64 2", "soulshards give Steve zombie 4", "click Steve 2 64 2", "tick 100"};
        start("maxMobs: 3\n" + FAST_TIERS, bindAndTick);
        // The hologram is a soul entity too, so the first batch of 4 is clipped to 2.
        assertEquals(2, ts.count("ZOMBIE"));
        // Stopped here so a second server can start in another folder within the same test.
        ts.stop();

        start(dir.resolve("uncapped"), "maxMobs: 0\n" + FAST_TIERS, bindAndTick);
        // With no cap the same run yields 12 zombies, three full batches of 4.
        assertEquals(12, ts.count("ZOMBIE"));
    }

    @Test
    void breakingACageDropsTheCageAndItsShard() throws Exception {
        start("", "soulshards give Steve cage", "soulshards give Steve cage", "place Steve 2 64 2", "place Steve 4 64 4",
                "soulshards give Steve zombie 1", "click Steve 2 64 2");
        // A cancelled break event leaves the spawner registered.
        BlockBreakEvent cancelled = new BlockBreakEvent(world().getBlockAt(2, 64, 2), ts.player("Steve"));
        cancelled.setCancelled(true);
        Bukkit.getPluginManager().callEvent(cancelled);
        assertNotNull(ts.spawner(2, 64, 2));

        // Breaking the bound cage drops the cage and its shard with the shard's 64 kills back, and
        // removes that cage's hologram, leaving only the other cage's armor stand.
        ts.run("break Steve 2 64 2", "pickup Steve");
        assertNull(ts.spawner(2, 64, 2));
        assertEquals(1, ts.count("ARMOR_STAND"));
        assertEquals("GLASS x1 Soul Cage [Put a soul shard in and make it a spawner!]", String.valueOf(ts.slot("Steve", 0)));
        assertEquals(ZOMBIE_SHARD + "64]", String.valueOf(ts.slot("Steve", 1)));

        // The unbound cage drops only the cage, which stacks with slot 0 to 2. No holograms or
        // loose items remain.
        ts.run("break Steve 4 64 4", "pickup Steve");
        assertEquals(2, ts.slot("Steve", 0).getAmount());
        assertNull(ts.slot("Steve", 2));
        assertEquals(0, ts.count("ARMOR_STAND") + ts.count("DROPPED_ITEM"));
    }
}
