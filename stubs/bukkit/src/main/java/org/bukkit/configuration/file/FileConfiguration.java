// Stand-in for Bukkit's FileConfiguration: a configuration read from a YAML file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {
    public FileConfiguration(Map<?, ?> map) {
        super(map);
    }

    /**
     * A missing or empty file gives an empty configuration.
     */
    public static FileConfiguration loadConfiguration(File file) throws IOException {
        if (!file.exists()) {
            return new FileConfiguration(Map.of());
        }
        try (Reader reader = new FileReader(file)) {
            Map<?, ?> map = new Yaml().load(reader);
            return new FileConfiguration(map == null ? Map.of() : map);
        }
    }
}
