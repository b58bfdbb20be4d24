/*
 * Stores spawners as Gson JSON rows in an SQL table, ss_spawners, keyed by the spawner's UUID,
 * through a static HikariCP pool. init must run first to build the pool; setupTables then creates
 * the table, loadSpawners reads the rows into Handler's spawner set, saveSpawners upserts every
 * spawner from that set, and deleteSpawner removes one row. SQL errors are logged and printed, not
 * thrown. cleanUp closes the pool and resets the state, so init can be called again later.
 */
package com.nordetia.soulshards.utils;

import com.google.gson.Gson;
import com.nordetia.soulshards.Handler;
import com.nordetia.soulshards.SoulShards;
import com.nordetia.soulshards.obj.Spawner;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

public class DBController {

    private static final Gson gson = new Gson();
    /**
     * The pool is shared by every method; initialised is set by init and cleared by cleanUp, and
     * deleteSpawner returns early while it is false.
     */
    private static HikariDataSource ds;
    private static boolean initialised = false;

    private DBController() {

    }

    /**
     * Wraps the given DataSource in a pool and passes driver properties for prepared-statement
     * caching (30 statements), the server timezone and auto-reconnect.
     */
    public static void init(String username, String password, String timezone, DataSource dataSource) {
        HikariConfig config = new HikariConfig();
        config.setDataSource(dataSource);
        config.setUsername(username);
        config.setPassword(password);
        config.addDataSourceProperty("cachePrepStmts", true);
        config.addDataSourceProperty("prepStmtCacheSize", 30);
        config.addDataSourceProperty("serverTimezone", timezone);
        config.addDataSourceProperty("autoReconnect", true);

        ds = new HikariDataSource(config);
        initialised = true;
    }

    public static void setupTables() {

        //create table
        try (Connection connection = ds.getConnection()) {
            // A VARCHAR(40) id holds the 36-character UUID string; spawner_data holds the whole
            // spawner as Gson JSON.
            connection.createStatement().execute("CREATE TABLE IF NOT EXISTS ss_spawners(spawner_id VARCHAR(40) NOT NULL PRIMARY KEY, spawner_data LONGTEXT NOT NULL)");
        } catch (SQLException ex) {
            SoulShards.getInstance().getLogger().severe("Failed SQL Query! " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    public static Set<Spawner> loadSpawners() {
        Set<Spawner> spawners = new HashSet<>();

        try (Connection connection = ds.getConnection()) {
            ResultSet set = connection.createStatement().executeQuery("SELECT spawner_data FROM ss_spawners");

            while (set.next()) {
                // Rows whose JSON parses to null are skipped rather than added.
                Spawner spawner = gson.fromJson(set.getString("spawner_data"), Spawner.class);
                if (spawner == null) {
                    continue;
                }
                spawners.add(spawner);
            }

            // The loaded spawners are added to Handler as well as returned; if the query fails
            // partway, rows read so far are returned but not added.
            Handler.INSTANCE.getSpawners().addAll(spawners);

        } catch (SQLException ex) {
            SoulShards.getInstance().getLogger().severe("Failed SQL Query! " + ex.getMessage());
            ex.printStackTrace();
        }

        return spawners;
    }

    public static void saveSpawners(boolean async) {
        try (Connection connection = ds.getConnection()) {
            // One prepared upsert is reused for each spawner; ON DUPLICATE KEY UPDATE
            // (MySQL/MariaDB syntax) overwrites the JSON of an existing id.
            PreparedStatement ps = connection.prepareStatement("INSERT INTO ss_spawners(spawner_id, spawner_data) VALUES (?, ?) ON DUPLICATE KEY UPDATE spawner_data = VALUES(spawner_data)");
            for (Spawner spawner : Handler.INSTANCE.getSpawners()) {
                saveSpawner(ps, spawner);
            }
        } catch (SQLException ex) {
            SoulShards.getInstance().getLogger().severe("Failed SQL Query! " + ex.getMessage());
            ex.printStackTrace();
        }
        // The count logged is the size of Handler's set, which includes any spawners whose save
        // failed.
        SoulShards.getInstance().getLogger().info("Saved " + Handler.INSTANCE.getSpawners().size() + " spawners!");
    }

    /**
     * A failed row is logged with its UUID, and the remaining spawners are still saved.
     */
    private static void saveSpawner(PreparedStatement ps, Spawner spawner) {
        try {
            ps.setString(1, spawner.getUuid().toString());
            ps.setString(2, gson.toJson(spawner));
            ps.executeUpdate();
        } catch (SQLException ex) {
            SoulShards.getInstance().getLogger().severe("Failed to save spawner (" + spawner.getUuid() + ")!");
            ex.printStackTrace();
        }
    }

    public static void deleteSpawner(UUID spawnerId) {
        if (!isInitialised()) return;

        try (Connection connection = ds.getConnection()) {
            PreparedStatement ps = connection.prepareStatement("DELETE FROM ss_spawners WHERE spawner_id = ?");
            ps.setString(1, spawnerId.toString());
            ps.executeUpdate();
        } catch (SQLException ex) {
            SoulShards.getInstance().getLogger().severe("Failed SQL Query! " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    public static boolean isInitialised() {
        return initialised;
    }

    public static void cleanUp() {
        // Closes the pool only while it is running, then clears both fields so that isInitialised
        // reports false.
        if (ds != null && ds.isRunning()) {
            ds.close();
        }
        ds = null;
        initialised = false;
    }
}
