// Stand-in for Bukkit's Plugin.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();

    boolean isEnabled();

    Logger getLogger();

    PluginDescriptionFile getDescription();

    FileConfiguration getConfig();
}
