/*
 * Checks the MySQL saving backend by reading the ss_spawners table over JDBC alongside the running
 * plugin. Each test starts from a dropped table. rows() joins the spawner_data column, one JSON
 * row per line, so fields can be matched by substring. Covers saving on stop and on the timed
 * task, loading on start, deleting on break, migrating data.json, and the enable failures for an
 * unreachable server or an unsupported method.
 */
package com.nordetia.soulshards;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Needs MariaDB on localhost:3306 with database soul_shards and user soulshards (see the README).
 */
class MySqlTest extends ServerTest {
    /**
     * Uses the same credentials as connect(). The failure test swaps in port 1.
     */
    static final String MYSQL = "saving:\n  method: mysql\n  host: localhost\n  port: 3306\n  database: soul_shards\n"
            + "  user: soulshards\n  password: soulshards\n  serverTimezone: UTC\n";

    @BeforeEach
    void dropTable() throws SQLException {
        try (Connection connection = connect()) {
            connection.createStatement().execute("DROP TABLE IF EXISTS ss_spawners");
        }
    }

    static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/soul_shards", "soulshards", "soulshards");
    }

    static String rows() throws SQLException {
        StringBuilder sb = new StringBuilder();
        // The query has no ORDER BY, so row order is not fixed, and tests only match substrings or
        // count lines.
        try (Connection connection = connect(); ResultSet set = connection.createStatement().executeQuery("SELECT spawner_data FROM ss_spawners")) {
            while (set.next()) {
                sb.append(set.getString(1)).append('\n');
            }
        }
        return sb.toString();
    }

    @Test
    void spawnersAreSavedToTheTableLoadedOnStartAndDeletedOnBreak() throws Exception {
        ts = new TestServer(dir, MYSQL).start();
        // The table was dropped before start and the SELECT still succeeds, so starting with this
        // config creates it, empty.
        assertEquals("", rows());
        ts.run("join Steve op", "soulshards give Steve cage", "place Steve 2 64 2", "soulshards give Steve zombie 1", "click Steve 2 64 2");
        assertTrue(ts.run("stop").contains("[INFO] [SoulShards] Saved 1 spawners!"));
        // Each row is the spawner's JSON with type, tier and kills. With MySQL, no data.json is
        // written.
        assertTrue(rows().contains("\"type\":\"ZOMBIE\",\"tier\":1,\"kills\":64"), rows());
        assertFalse(Files.exists(dir.resolve("plugins/SoulShards/data.json")));

        // Restarts the same TestServer, so it loads from the table just filled.
        ts.start();
        assertTrue(ts.output().contains("Loaded 1 spawners."));
        assertEquals("Zombie", ts.spawner(2, 64, 2).getTypeString());
        assertEquals(64, ts.spawner(2, 64, 2).getKills());
        ts.run("join Steve op", "break Steve 2 64 2");
        // Breaking the cage deletes its row.
        assertEquals("", rows());
    }

    @Test
    void anOldDataFileIsMigratedIntoTheTableAndDeleted() throws Exception {
        ts = new TestServer(dir, "").start();
        ts.run("join Steve op", "soulshards give Steve cage", "place Steve 2 64 2", "stop");
        Path dataFile = dir.resolve("plugins/SoulShards/data.json");
        // The default flatfile save wrote more than the two bytes of "[]", so the spawner is in
        // the file.
        assertTrue(Files.size(dataFile) > 2);

        ts = new TestServer(dir, MYSQL).start();
        // Starting with MySQL on the same folder moves the file's spawner into the table and
        // deletes the file.
        assertTrue(ts.output().contains("Migrated old data from flatfile, this will now be deleted!"));
        assertTrue(ts.output().contains("Loaded 1 spawners."));
        assertFalse(Files.exists(dataFile));
        ts.run("stop");
        // After stop the table holds exactly one row, so the migrated spawner is not saved twice.
        assertEquals(1, rows().split("\n").length);
    }

    @Test
    void theSaveTaskRunsEveryFifteenMinutes() throws Exception {
        ts = new TestServer(dir, MYSQL).start();
        ts.run("join Steve op", "soulshards give Steve cage", "place Steve 2 64 2");
        // Fifteen minutes is 18000 ticks at 20 per second. No save runs by tick 17999, the 18000th
        // tick saves, and every further 18000 ticks save again.
        assertFalse(ts.run("tick 17999").contains("Saved"));
        assertTrue(ts.run("tick").contains("Saved 1 spawners!"));
        assertTrue(rows().contains("\"x\":2,\"y\":64,\"z\":2"));
        assertTrue(ts.run("tick 18000").contains("Saved 1 spawners!"));
    }

    @Test
    void anUnreachableServerOrAnotherMethodDisablesThePlugin() throws Exception {
        // Pairs of config and expected log line: an unreachable port, a method that is not
        // implemented, and a method that is not recognised.
        String[][] cases = {
                {MYSQL.replace("port: 3306", "port: 1"), "[SEVERE] [SoulShards] Failed to setup MySQL! Tried to connect to 'soulshards@localhost:1'"},
                {"saving:\n  method: mongodb\n", "[WARNING] [SoulShards] MongoDB isn't implemented yet! Sorry :("},
                {"saving:\n  method: yaml\n", "[SEVERE] [SoulShards] Improper method for saving setup! Please correct this!"}};
        for (int i = 0; i < cases.length; i++) {
            ts = new TestServer(dir.resolve("case" + i), cases[i][0]);
            // A data.json of "[]" is written in each case's folder, to show that a failed setup
            // does not migrate or delete it.
            Path dataFile = Files.writeString(dir.resolve("case" + i + "/plugins/SoulShards/data.json"), "[]");
            ts.start();
            assertTrue(ts.output().contains(cases[i][1]), ts.output());
            // Each case leaves the plugin disabled.
            assertFalse(Bukkit.getPluginManager().getPlugin("SoulShards").isEnabled());
            // Enabling stops there: an old data.json is kept, and nothing fails on the way.
            assertTrue(Files.exists(dataFile));
            assertFalse(ts.output().contains("Error occurred while enabling"), ts.output());
            // Stopped before the next case starts in its own folder.
            ts.stop();
        }
    }
}
