// Stand-in for Bukkit's PluginDescriptionFile: what a plugin.yml says.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<String, Object> map;

    public PluginDescriptionFile(InputStream stream) {
        // Unchecked: a missing name gives "null", where Bukkit rejects a plugin.yml lacking name,
        // version or main.
        this.map = new Yaml().load(stream);
    }

    public String getName() {
        return String.valueOf(map.get("name"));
    }

    public String getVersion() {
        return String.valueOf(map.get("version"));
    }

    public String getMain() {
        return String.valueOf(map.get("main"));
    }

    public String getFullName() {
        return getName() + " v" + getVersion();
    }

    public Set<String> getCommandNames() {
        return map.get("commands") instanceof Map ? ((Map<String, ?>) map.get("commands")).keySet() : Set.of();
    }
}
