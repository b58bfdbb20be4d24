// Stand-in for Bukkit's Entity: an id, a type, a location, per-plugin metadata and a custom name.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

public class Entity {
    private final UUID uuid = UUID.randomUUID();
    private final EntityType type;
    private final Map<String, Map<Plugin, MetadataValue>> metadata = new LinkedHashMap<>();
    private Location location;
    private String customName;

    public Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location.clone();
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public EntityType getType() {
        return type;
    }

    public Location getLocation() {
        return location.clone();
    }

    /**
     * Always true here, while in Bukkit a teleport can fail and return false.
     */
    public boolean teleport(Location location) {
        this.location = location.clone();
        return true;
    }

    public void remove() {
        location.getWorld().removeEntity(this);
    }

    public void setMetadata(String metadataKey, MetadataValue newMetadataValue) {
        metadata.computeIfAbsent(metadataKey, key -> new LinkedHashMap<>()).put(newMetadataValue.getOwningPlugin(), newMetadataValue);
    }

    public List<MetadataValue> getMetadata(String metadataKey) {
        return new ArrayList<>(metadata.getOrDefault(metadataKey, Map.of()).values());
    }

    public void setCustomName(String name) {
        this.customName = name;
    }

    public void setCustomNameVisible(boolean flag) {
        // Only a client shows names over entities.
    }

    public void setGravity(boolean gravity) {
        // Nothing moves by itself in the stand-in world.
    }

    public void setInvulnerable(boolean flag) {
        // Entities here only die by the console's kill line.
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type + " " + uuid + " " + location);
        if (customName != null) {
            sb.append(" \"").append(ChatColor.stripColor(customName)).append('"');
        }
        metadata.forEach((key, values) -> sb.append(' ').append(key).append('=').append(values.values()));
        return sb.toString();
    }
}
