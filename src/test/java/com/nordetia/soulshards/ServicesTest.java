/*
 * Covers the outward services: the startup update check, the bStats chart data and the StackMob
 * integration. The update test writes a releases JSON under project id 94846 into
 * TestServer.RELEASES. Updater picks the last release and takes the last word of its name as the
 * version to compare with the running 1.0.0. The metrics test counts ticks to the submission
 * times, and the StackMob test starts the server with the StackTools jar loaded.
 */
package com.nordetia.soulshards;

import java.nio.file.Files;
import java.util.Arrays;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import uk.antiperson.stackmob.api.entity.StackTools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServicesTest extends ServerTest {
    @Test
    void theUpdateCheckComparesTheNewestReleaseWithThePlugin() throws Exception {
        // The last entry wins, and "v1.1.0" is higher than 1.0.0. The older entry needs only a
        // name, since only the newest is read.
        Files.writeString(TestServer.RELEASES, "{\"94846\": [{\"name\": \"SoulShards v0.9.0\"}, {\"name\": \"SoulShards v1.1.0\","
                + " \"gameVersion\": \"1.16\", \"releaseType\": \"release\", \"downloadUrl\": \"http://localhost/ss.jar\"}]}");
        ts = new TestServer(dir.resolve("newer"), "").start();
        assertTrue(ts.output().contains("[INFO] [SoulShards] A new version is available: SoulShards v1.1.0 for 1.16 (release), "
                + "download it from http://localhost/ss.jar"), ts.output());
        ts.stop();

        // A single release at v1.0.0 equals the running version, so the up-to-date line is logged.
        Files.writeString(TestServer.RELEASES, "{\"94846\": [{\"name\": \"SoulShards v1.0.0\"}]}");
        ts = new TestServer(dir.resolve("same"), "").start();
        assertTrue(ts.output().contains("[INFO] [SoulShards] You are running the latest version (1.0.0)"));
        ts.stop();

        // With the URL pointing at port 1, the project id is still appended. The failure is only a
        // warning and the plugin stays enabled.
        ts = new TestServer(dir.resolve("down"), "updateUrl: http://localhost:1/servermods/files?projectIds=\n").start();
        assertTrue(ts.output().contains("[WARNING] [SoulShards] Failed to check for updates from http://localhost:1/servermods/files?projectIds=94846"));
        assertTrue(Bukkit.getPluginManager().getPlugin("SoulShards").isEnabled());
    }

    @Test
    void metricsLogsBothChartsFromTheLiveSpawnersWhenBStatsWouldSubmit() throws Exception {
        ts = new TestServer(dir, "").start();
        // Four cages: two tier 1 zombie spawners, one tier 2 skeleton spawner and one unbound
        // cage.
        ts.run("join Steve op", "soulshards give Steve cage", "place Steve 2 64 2", "soulshards give Steve zombie 1", "click Steve 2 64 2",
                "soulshards give Steve cage", "place Steve 4 64 4", "soulshards give Steve zombie 1", "click Steve 4 64 4",
                "soulshards give Steve cage", "place Steve 6 64 6", "soulshards give Steve skeleton 2", "click Steve 6 64 6",
                "soulshards give Steve cage", "place Steve 8 64 8");
        // The first submission comes at tick 6000, so nothing is logged after 5999.
        assertFalse(ts.run("tick 5999").contains("[bStats]"));
        String[] lines = ts.run("tick").split("\n");
        String types = Arrays.stream(lines).filter(line -> line.startsWith("[INFO] [SoulShards] [bStats] spawner_types: ")).findFirst().orElseThrow();
        String tiers = Arrays.stream(lines).filter(line -> line.startsWith("[INFO] [SoulShards] [bStats] spawner_tiers: ")).findFirst().orElseThrow();
        assertTrue(types.contains("Zombie=2") && types.contains("Skeleton=1") && types.contains("None=1"), types);
        // Types count each spawner, with the unbound cage as None=1. Tiers leave out the unbound
        // cage's tier 0.
        assertTrue(tiers.contains("1=2") && tiers.contains("2=1") && !tiers.contains("0="), tiers);

        ts.run("break Steve 6 64 6");
        // The next submission comes 36000 ticks later and reflects the live spawners, so the
        // broken skeleton cage drops out.
        assertFalse(ts.run("tick 35999").contains("[bStats]"));
        String next = ts.run("tick");
        assertTrue(next.contains("[bStats] spawner_types: ") && next.contains("Zombie=2") && !next.contains("Skeleton"), next);
    }

    @Test
    void withStackMobOneMobSpawnsCarryingTheWholeAmount() throws Exception {
        // Loading the jar that holds StackTools turns the integration on.
        ts = new TestServer(dir, "").start(TestServer.jarOf(StackTools.class));
        assertTrue(ts.output().contains("[INFO] [SoulShards] Found StackMob - Enabling integration"));
        ts.run("join Steve op", "soulshards give Steve cage", "place Steve 2 64 2", "soulshards give Steve skeleton 2", "click Steve 2 64 2", "tick 200");
        // After 200 ticks the tier 2 skeleton spawner has made one entity carrying stack-size 4,
        // its whole spawn amount, marked as a soul mob.
        assertEquals(1, ts.count("SKELETON"));
        assertTrue(ts.run("entities").matches("(?s).*SKELETON .* soul=\\[true] stack-size=\\[4].*"));
    }
}
