/*
 * Drives the /soulshards command through a TestServer: each test sends console or player command
 * lines with ts.run and checks the text replied, inventory slots, the spawner registry or entity
 * counts. The setup joins an op Steve and a plain Alex, so admin and non-admin senders can be
 * compared. The paste helper follows the link that debug-locations prints and fetches the report
 * body, so the location tests check the uploaded text rather than the chat reply. Kill counts and
 * tier numbers asserted here come from the default tier table.
 */
package com.nordetia.soulshards;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandTest extends ServerTest {
    @BeforeEach
    void start() throws Exception {
        // An empty config string keeps the plugin's defaults, such as five tiers with tier 1 at 64
        // kills and tier 2 at 128.
        ts = new TestServer(dir, "").start();
        // Only Steve gets op, so Alex lacks the admin permission that the permission test relies
        // on.
        ts.run("join Steve op", "join Alex");
    }

    @Test
    void givePutsCagesAndShardsIntoThePlayersInventory() {
        // A shard given at tier N carries that tier's kill threshold: tier 2 gives 128 kills and
        // tier 1 gives 64. "none" is accepted as a mob and gives a blank shard. Each give fills
        // the next free slot, 0, 1, 2.
        ts.run("soulshards give Steve cage", "soulshards give Steve zombie 2", "soulshards give Steve none 1");
        assertEquals("GLASS x1 Soul Cage [Put a soul shard in and make it a spawner!]", String.valueOf(ts.slot("Steve", 0)));
        assertEquals("BLAZE_POWDER x1 Soul Shard [Type: Zombie, Tier 2, Kills: 128]", String.valueOf(ts.slot("Steve", 1)));
        assertEquals("BLAZE_POWDER x1 Soul Shard [Type: None, Tier 1, Kills: 64]", String.valueOf(ts.slot("Steve", 2)));
    }

    @Test
    void giveAnswersBadArgumentsAndChangesNothing() {
        String usage = "Usage: /soulshards give <user> <cage|mob> [tier]";
        assertEquals(usage, ts.run("soulshards give"));
        // A known mob with no tier gives the usage text, while an unknown mob with no tier gets
        // the mob list further down, so the mob is checked before the missing tier.
        assertEquals(usage, ts.run("soulshards give Steve zombie"));
        assertEquals("That player isn't online!", ts.run("soulshards give Nobody cage"));
        assertEquals("That player isn't online!", ts.run("soulshards give Nobody zombie 1"));
        String mobs = ts.run("soulshards give Steve dragon 1");
        assertTrue(mobs.startsWith("Invalid mob, possible types: none, zombie, skeleton"), mobs);
        // The mob list offered leaves out armor_stand and player.
        assertFalse(mobs.contains("armor_stand") || mobs.contains("player"), mobs);
        assertEquals(mobs, ts.run("soulshards give Steve dragon"));
        // Both an out-of-range number (9, with five tiers) and a non-number give the same reply.
        assertEquals("Invalid tier!", ts.run("soulshards give Steve zombie 9"));
        assertEquals("Invalid tier!", ts.run("soulshards give Steve zombie one"));
        assertEquals("Usage: /soulshards <give|debug|killall>", ts.run("soulshards"));
        // None of the failed gives above puts anything in the inventory.
        assertEquals("empty", ts.run("inv Steve"));
    }

    @Test
    void everySubcommandNeedsTheAdminPermission() {
        // The empty entry covers the bare command. Replies carry the "[Alex]" prefix because they
        // go to the player.
        for (String sub : new String[]{"", " give Alex cage", " give Alex zombie 1", " debug", " debug-tiers", " debug-shard",
                " debug-mode", " debug-locations", " debug-locations 1", " killall"}) {
            assertEquals("[Alex] You don't have permission for that command!", ts.run("as Alex soulshards" + sub));
        }
        assertEquals("empty", ts.run("inv Alex"));
        // debug-mode sent by Alex must not flip the plugin's debug flag.
        assertFalse(SoulShards.getInstance().isInDebugMode());
    }

    @Test
    void debugCommandsReportSpawnersTiersShardsAndToggleDebugLines() {
        // Places a cage, gives a tier 1 zombie shard, clicks to bind it, then runs 40 ticks, which
        // is two runs of the 20-tick spawn task.
        ts.run("soulshards give Steve cage", "place Steve 2 64 2", "soulshards give Steve zombie 1", "click Steve 2 64 2", "tick 40");
        String debug = ts.run("soulshards debug");
        for (String line : new String[]{"Version: 1.0.0", "Spawners: 1", "Tiers: 5", "Tier 1 - Spawners: 1", "Timings (2):"}) {
            assertTrue(debug.contains(line), debug);
        }
        String tiers = ts.run("soulshards debug-tiers");
        // Each tier line reads kills, then spawn amount and delay in seconds: tier 1 spawns 2
        // every 20 seconds at 64 kills, and tier 5 spawns 6 every 2 seconds at 1024.
        assertTrue(tiers.contains("Amount: 5") && tiers.contains("1 - 64, Spawn: 2/ 20") && tiers.contains("5 - 1024, Spawn: 6/ 2"), tiers);

        // From the console the shard check refuses, because it reads the sender's held item.
        assertEquals("Need to be a player for this", ts.run("soulshards debug-shard"));
        assertEquals("[Steve] Not holding a shard?", ts.run("as Steve soulshards debug-shard"));
        ts.run("soulshards give Steve skeleton 3");
        // The held shard is reported with the enum type name and the tier 3 threshold of 256
        // kills.
        assertTrue(ts.run("as Steve soulshards debug-shard").contains("Type: SKELETON\nTier: 3\nKills: 256"));

        assertTrue(ts.run("soulshards debug-mode").startsWith("Enabled Debug Mode"));
        // While debug mode is on, each run of the spawn task logs a line.
        assertTrue(ts.run("tick 20").contains("[INFO] [SoulShards] [DEBUG] Running spawn task"));
        assertTrue(ts.run("soulshards debug-mode").startsWith("Disabled Debug Mode"));
        assertFalse(ts.run("tick 20").contains("[DEBUG]"));
    }

    @Test
    void debugLocationsPastesTheSpawnersByTierAndSendsTheLink() throws Exception {
        // Two cages bound at different tiers, so the report must show separate tier sections.
        ts.run("soulshards give Steve cage", "place Steve 2 64 2", "soulshards give Steve zombie 1", "click Steve 2 64 2",
                "soulshards give Steve cage", "place Steve 4 64 4", "soulshards give Steve skeleton 2", "click Steve 4 64 4");
        String all = paste(ts.run("soulshards debug-locations"));
        // Each tier section is a heading, a blank line, two-space "TYPE - uuid" lines and
        // four-space lines from the Lombok toString of BlockLoc, such as "BlockLoc(worldId=...,
        // x=4, y=64, z=4)".
        assertTrue(all.contains("Tier 1\n\n  ZOMBIE - " + ts.spawner(2, 64, 2).getUuid() + "\n    BlockLoc("), all);
        assertTrue(all.contains("Tier 2\n\n  SKELETON - " + ts.spawner(4, 64, 4).getUuid()), all);
        assertTrue(all.contains("x=4, y=64, z=4)"), all);

        String tierTwo = paste(ts.run("soulshards debug-locations 2"));
        // Given a tier argument, only that tier's section is uploaded.
        assertTrue(tierTwo.startsWith("Tier 2\n") && tierTwo.contains("SKELETON") && !tierTwo.contains("ZOMBIE"), tierTwo);
    }

    /**
     * Expects a two-line reply. The prefix is checked before it is cut off, so a missing link
     * fails with the whole reply in the message, and the rest is opened as a URL and read fully as
     * UTF-8.
     */
    private String paste(String reply) throws Exception {
        String[] lines = reply.split("\n");
        assertEquals("Generating debug report...", lines[0]);
        assertTrue(lines[1].startsWith("Pasted debug to Hastebin: " + TestServer.WEB + "/"), reply);
        try (InputStream in = new URL(lines[1].substring("Pasted debug to Hastebin: ".length())).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void killallRemovesEntitiesWhoseFirstSoulValueIsFalse() {
        // 400 ticks is the 20-second delay of a tier 1 spawner, so its first batch of two zombies
        // is out, next to its hologram armor stand.
        ts.run("soulshards give Steve cage", "place Steve 2 64 2", "soulshards give Steve zombie 1", "click Steve 2 64 2", "tick 400");
        // One entity is spawned with a spawn reason and a null callback, and the other through
        // spawnEntity. The assertions below keep the first and expect the second to be removed.
        Bukkit.getWorlds().get(0).spawn(ts.at(5, 64, 5), EntityType.PIG, SpawnReason.NATURAL, null);
        Bukkit.getWorlds().get(0).spawnEntity(ts.at(6, 64, 6), EntityType.COW);
        assertEquals(1, ts.count("ARMOR_STAND"));
        // killall replies with no text.
        assertEquals("", ts.run("soulshards killall"));
        // Both the hologram and the cow are gone, while the two spawned zombies and the pig
        // remain.
        assertEquals(0, ts.count("ARMOR_STAND") + ts.count("COW"));
        assertEquals(2, ts.count("ZOMBIE"));
        assertEquals(1, ts.count("PIG"));
    }

    @Test
    void tabCompletesSubcommandsPlayersMobsAndTiers() {
        // With an empty last word all three subcommands are offered in order, and a prefix filters
        // them.
        assertEquals("[give, debug, killall]", ts.run("tab soulshards "));
        assertEquals("[debug]", ts.run("tab soulshards de"));
        assertEquals("[Steve]", ts.run("tab soulshards give St"));
        // The third word completes "cage" and mob names from one list, so "ca" matches both kinds.
        assertEquals("[cage, cave_spider]", ts.run("tab soulshards give Steve ca"));
        // The tier word is not filtered by what is typed: "3" still lists all five tiers.
        assertEquals("[1, 2, 3, 4, 5]", ts.run("tab soulshards give Steve zombie 3"));
        // Nothing is offered after a cage, since a cage takes no tier.
        assertEquals("[]", ts.run("tab soulshards give Steve cage "));
    }
}
