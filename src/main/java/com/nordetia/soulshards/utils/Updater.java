package com.nordetia.soulshards.utils;

import com.google.gson.Gson;
import com.nordetia.soulshards.updater.api.model.Release;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.bukkit.plugin.Plugin;

/**
 * Checks the update API for the newest release of a project and logs whether it is newer than the
 * running plugin. A failed check only logs a warning.
 */
public class Updater {

    public Updater(Plugin plugin, int id, File file, boolean download) {
        // The project id is appended to the end, so a configured updateUrl must end with the query
        // parameter, e.g. "...projectIds=" + 94846.
        String url = plugin.getConfig().getString("updateUrl", "https://servermods.forgesvc.net/servermods/files?projectIds=") + id;
        try {
            Release[] releases;
            try (Reader reader = new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8)) {
                releases = new Gson().fromJson(reader, Release[].class);
            }
            if (releases == null || releases.length == 0) {
                plugin.getLogger().warning("No releases found for project " + id);
                return;
            }
            // The API lists releases oldest first, and the version is the last word of the name.
            Release latest = releases[releases.length - 1];
            // With no space in the name, lastIndexOf gives -1 and the whole name is taken;
            // "SoulShards v1.1.0" gives "v1.1.0".
            String version = latest.name.substring(latest.name.lastIndexOf(' ') + 1);
            if (Utils.isHigherVersion(plugin.getDescription().getVersion(), version)) {
                plugin.getLogger().info("A new version is available: " + latest.name + " for " + latest.gameVersion
                        + " (" + latest.releaseType + "), download it from " + latest.downloadUrl);
            } else {
                plugin.getLogger().info("You are running the latest version (" + plugin.getDescription().getVersion() + ")");
            }
        } catch (IOException | RuntimeException ex) {
            // RuntimeException also covers bad JSON and a release without a name, so a broken
            // response never stops the plugin enabling.
            plugin.getLogger().warning("Failed to check for updates from " + url + ": " + ex);
        }
    }
}
