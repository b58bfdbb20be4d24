// Stand-in for Bukkit's JavaPlugin: a plugin's description, jar, data folder plugins/<name>/, config,
// logger and commands. All are set before the plugin's own fields, as in Bukkit.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private static PluginDescriptionFile nextDescription;
    private static File nextFile;
    private static ClassLoader nextClassLoader;

    private final PluginDescriptionFile description = nextDescription;
    private final File file = nextFile;
    private final ClassLoader classLoader = nextClassLoader;
    private final File dataFolder = new File(new File(Bukkit.getServer().getRoot(), "plugins"), description.getName());
    /**
     * The log prefix always uses the plugin's name, whereas Bukkit uses the description's prefix
     * when one is set.
     */
    private final Logger logger = Bukkit.getServer().createLogger("[" + description.getName() + "] ");
    private FileConfiguration config;
    private boolean enabled;

    /**
     * Creates the plugin's main class, loaded by the plugin's class loader from its jar or folder.
     */
    public static JavaPlugin create(PluginDescriptionFile description, File file, ClassLoader classLoader) throws ReflectiveOperationException {
        nextDescription = description;
        nextFile = file;
        nextClassLoader = classLoader;
        return Class.forName(description.getMain(), true, classLoader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getName() {
        return description.getName();
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    public File getDataFolder() {
        return dataFolder;
    }

    protected File getFile() {
        return file;
    }

    public PluginCommand getCommand(String name) {
        PluginCommand command = Bukkit.getPluginManager().getCommand(name);
        // Unlike Bukkit, the name is neither lowercased nor retried under the plugin-name prefix,
        // so only an exact match owned by this plugin is returned.
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            try {
                // Unlike Bukkit, the jar's config.yml is not set as defaults, so keys missing from
                // the data folder's file have no values.
                config = FileConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        return config;
    }

    /**
     * Copies the jar's config.yml into the data folder when none is there.
     */
    public void saveDefaultConfig() {
        File configFile = new File(dataFolder, "config.yml");
        if (!configFile.exists()) {
            try (InputStream in = classLoader.getResourceAsStream("config.yml")) {
                dataFolder.mkdirs();
                Files.copy(in, configFile.toPath());
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
    }
}
