/*
 * Boots a plugin test server: a static block starts one web services server, shared by all
 * instances, on a free port, and the constructor writes a config pointed at it. start then loads
 * the plugin's jar, and run feeds console lines and returns only the output they added. The other
 * helpers read from the first world. stop does nothing before start.
 */
package com.nordetia.soulshards;

import com.nordetia.soulshards.obj.Spawner;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import standin.WebServices;

/**
 * The Bukkit stand-in started in a folder with the plugin loaded through its plugin.yml, as the runnable
 * server loads it, and the web services stand-in that the config points at.
 */
class TestServer {
    static final Path RELEASES;
    static final String WEB;

    static {
        try {
            RELEASES = Files.createTempFile("releases", ".json");
            Files.writeString(RELEASES, "{}");
            // Port 0 lets the system pick a free port, which is then read back from the bound
            // address.
            HttpServer web = WebServices.start(0, RELEASES);
            WEB = "http://localhost:" + web.getAddress().getPort();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    final Path dir;
    Server server;

    /**
     * Writes the plugin's default config pointed at the web stand-in, and then the given lines, which override keys.
     */
    TestServer(Path dir, String config) throws IOException {
        this.dir = dir;
        Path folder = Files.createDirectories(dir.resolve("plugins/SoulShards"));
        String defaults = new String(SoulShards.class.getResourceAsStream("/config.yml").readAllBytes());
        Files.writeString(folder.resolve("config.yml"), defaults.replaceAll("(?m)^hastebinUrl: .*$", "hastebinUrl: " + WEB)
                .replaceAll("(?m)^updateUrl: https://[^/]*", "updateUrl: " + WEB) + config);
    }

    static File jarOf(Class<?> clazz) {
        try {
            return new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException ex) {
            throw new IllegalStateException(ex);
        }
    }

    TestServer start(File... morePlugins) throws IOException {
        // Constructing a Server makes it Bukkit's current one, replacing any earlier test's
        // server.
        server = new Server(dir.toFile());
        File[] plugins = new File[morePlugins.length + 1];
        System.arraycopy(morePlugins, 0, plugins, 1, morePlugins.length);
        // This jar comes first among the given files, though Server.start loads any jars in
        // plugins/ before all of them.
        plugins[0] = jarOf(SoulShards.class);
        server.start(plugins);
        return this;
    }

    /**
     * Runs console lines and returns what they printed.
     */
    String run(String... lines) {
        // Output is appended to as lines print, so its size now marks where these lines' output
        // begins.
        int from = server.getOutput().size();
        for (String line : lines) {
            server.console(line);
        }
        return String.join("\n", server.getOutput().subList(from, server.getOutput().size()));
    }

    String output() {
        return String.join("\n", server.getOutput());
    }

    void stop() {
        if (server != null) {
            server.shutdown();
        }
    }

    Player player(String name) {
        // This is null when no such player joined, so slot then throws NullPointerException.
        return Bukkit.getPlayer(name);
    }

    ItemStack slot(String name, int slot) {
        return player(name).getInventory().getItem(slot);
    }

    Location at(int x, int y, int z) {
        return new Location(Bukkit.getWorlds().get(0), x, y, z);
    }

    Spawner spawner(int x, int y, int z) {
        return Handler.INSTANCE.getSpawner(at(x, y, z));
    }

    long count(String type) {
        return Bukkit.getWorlds().get(0).getEntities().stream().filter(entity -> entity.getType().name().equals(type)).count();
    }
}
