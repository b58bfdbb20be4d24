// Stand-in for Bukkit's World: blocks with a type and redstone power, chunks that are loaded unless
// unloaded, and the entities in it. Spawning a living entity fires CreatureSpawnEvent. Only the block
// types are saved.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Consumer;

public class World {
    private final String name;
    private final UUID uid;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<String, Block> blocks = new HashMap<>();
    private final Set<String> unloadedChunks = new HashSet<>();

    public World(String name) {
        this.name = name;
        // The same name gives the same UUID, so saved locations find the world after a restart.
        this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + "," + y + "," + z, key -> new Block(this, x, y, z));
    }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /**
     * A chunk stays unloaded once unloaded, and its entities stay listed; Bukkit loads chunks
     * again on demand and drops their entities from the world's list.
     */
    public boolean isChunkLoaded(int x, int z) {
        return !unloadedChunks.contains(x + "," + z);
    }

    public boolean unloadChunk(int x, int z) {
        return unloadedChunks.add(x + "," + z);
    }

    public Chunk getChunkAt(Location location) {
        return new Chunk(this, location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z, Predicate<Entity> filter) {
        return entities.stream().filter(e -> Math.abs(e.getLocation().getX() - location.getX()) <= x
                && Math.abs(e.getLocation().getY() - location.getY()) <= y
                && Math.abs(e.getLocation().getZ() - location.getZ()) <= z
                && (filter == null || filter.test(e))).collect(Collectors.toList());
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        // Only a client draws particles.
    }

    public Entity spawnEntity(Location location, EntityType type) {
        return spawn(location, type, SpawnReason.CUSTOM, null);
    }

    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<T> function) {
        EntityType type = Arrays.stream(EntityType.values()).filter(t -> t.getEntityClass() == clazz).findFirst().orElseThrow();
        return clazz.cast(spawn(location, type, SpawnReason.CUSTOM, entity -> function.accept(clazz.cast(entity))));
    }

    /**
     * Spawns a mob or an armor stand. The function runs before the entity is in the world, as in
     * Bukkit, and the spawn event comes after it.
     */
    public Entity spawn(Location location, EntityType type, SpawnReason reason, Consumer<Entity> function) {
        Entity entity = type == EntityType.ARMOR_STAND ? new ArmorStand(location) : new Mob(type, location);
        if (function != null) {
            function.accept(entity);
        }
        addEntity(entity);
        // Fired after the entity is added, and a cancel is ignored; Bukkit fires it first and
        // leaves a cancelled entity out.
        Bukkit.getPluginManager().callEvent(new CreatureSpawnEvent((LivingEntity) entity, reason));
        return entity;
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        Item drop = new Item(location.clone().add(0.5, 0.5, 0.5), item.clone());
        addEntity(drop);
        return drop;
    }

    /**
     * Not in Bukkit: reads the block types that save wrote, so the world outlives a restart.
     */
    public void load(File file) throws IOException {
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath())) {
                String[] p = line.split(" ");
                getBlockAt(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])).setType(Material.valueOf(p[3]));
            }
        }
    }

    public void save(File file) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), blocks.entrySet().stream().filter(entry -> entry.getValue().getType() != Material.AIR)
                .map(entry -> entry.getKey().replace(',', ' ') + " " + entry.getValue().getType()).collect(Collectors.toList()));
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }
}
