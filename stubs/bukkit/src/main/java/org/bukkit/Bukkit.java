// Stand-in for Bukkit's Bukkit: static access to the one running server.
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /**
     * Unlike Bukkit, a later server replaces the earlier one, so tests can start one after another.
     */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static boolean addRecipe(Recipe recipe) {
        return server.addRecipe(recipe);
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static World getWorld(UUID uid) {
        return getWorlds().stream().filter(world -> world.getUID().equals(uid)).findFirst().orElse(null);
    }

    public static Entity getEntity(UUID uuid) {
        return getWorlds().stream().flatMap(world -> world.getEntities().stream())
                .filter(entity -> entity.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    public static Player getPlayer(String name) {
        return server.getPlayer(name);
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }
}
