/*
 * Records one placed spawner: its id, block location, mob type, tier number and kills, plus the id
 * of an invisible armor stand that shows a name hologram. setShard copies a shard's values in and
 * refreshes the hologram, while onPlace and onBreak create and remove the stand. getTier resolves
 * the tier number against Handler.INSTANCE and caches the result. The cached tier and the
 * countdown are transient, so after deserialisation they are null and 0, and getTier must run
 * before tick, which reads the cached tier when the countdown is 0.
 */
package com.nordetia.soulshards.obj;

import com.nordetia.soulshards.Handler;
import com.nordetia.soulshards.SoulShards;

import java.io.Serializable;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.Getter;
import lombok.ToString;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

@ToString
public class Spawner implements Serializable {
    @Getter private final UUID uuid;
    @Getter private final BlockLoc location;
    @Getter private EntityType type;
    /**
     * This is the raw tier number; getTier returns the matching Tier object, not this value.
     */
    private int tier;
    @Getter private int kills;
    /**
     * Null while no hologram stand exists, for example when holograms are off or after onBreak.
     */
    @Getter private UUID armorStandID;

    @Getter private transient Tier tierObj;
    @Getter private transient int timeTillSpawn;

    public Spawner(BlockLoc loc) {
        // A new random id; the full constructor below keeps an existing one instead.
        this.uuid = UUID.randomUUID();
        this.location = loc;
    }

    public void setShard(Shard shard) {
        this.type = shard.getType();
        this.tier = shard.getTier();
        this.kills = shard.getKills();
        // The cached tier belongs to the old tier number, so getTier looks it up again.
        this.tierObj = null;
        ArmorStand as = getArmorStand();
        if (as != null) setHologram(as);
    }

    /**
     * Only when hologramsEnabled is on (default true), writes a name such as "Zombie - Tier 2"
     * built from the stored tier number.
     */
    private void setHologram(@Nonnull ArmorStand armorStand) {
        if (SoulShards.getInstance().getConfig().getBoolean("hologramsEnabled", true)) {
            armorStand.setCustomNameVisible(true);
            armorStand.setCustomName(ChatColor.GOLD + getTypeString() + ChatColor.GRAY + " - " + ChatColor.GOLD + "Tier " + tier);
        }
    }

    private boolean hologramsNotEnabled() {
        return !SoulShards.getInstance().getConfig().getBoolean("hologramsEnabled", true);
    }

    public ArmorStand onPlace() {
        if (hologramsNotEnabled()) return null;
        World world = location.getWorld();
        if (world == null) return null;
        // Places the stand at the block's horizontal centre. The setup runs in spawn's callback
        // before the entity enters the world, and storing its id there is what lets getArmorStand
        // find it later.
        return world.spawn(location.toLocation().clone().add(0.5, 0, 0.5), ArmorStand.class, armorStand -> {
            armorStand.setVisible(false);
            armorStand.setSmall(true);
            armorStand.setBasePlate(false);
            armorStand.setArms(false);
            armorStand.setGravity(false);
            armorStand.setCollidable(false);
            armorStand.setAI(false);
            armorStand.setInvulnerable(true);
            armorStand.setCanPickupItems(false);
            armorStandID = armorStand.getUniqueId();
            setHologram(armorStand);
        });
    }

    public void onBreak() {
        ArmorStand armorStand = getArmorStand();
        if (armorStand != null) {
            armorStand.remove();
            armorStandID = null;
        }
    }

    /**
     * If the stored id no longer names an entity, a new stand is spawned and returned, or null
     * when holograms are off. The cast expects the id to name an armor stand.
     */
    private ArmorStand getArmorStand() {
        if (armorStandID == null) return null;
        World world = location.getWorld();
        if (world == null) return null;
        Entity entity = Bukkit.getEntity(armorStandID);
        if (entity == null) return onPlace();
        return (ArmorStand) entity;
    }

    @Nullable
    public Tier getTier() {
        // A match also resets the spawn countdown to that tier's delay, so the countdown restarts
        // on every fresh lookup.
        if (tierObj != null) return tierObj;
        for (Tier t : Handler.INSTANCE.getTiers()) {
            if (t.getTier() == tier) {
                tierObj = t;
                this.timeTillSpawn = t.getSpawnDelay();
                return tierObj;
            }
        }
        // Null when no configured tier has this number; the command code then files such a spawner
        // under tier 0.
        return null;
    }

    @Nonnull
    public String getTypeString() {
        if (type == null) return "None";
        // ZOMBIE_VILLAGER becomes "Zombie villager", and a null type becomes "None".
        return type.name().charAt(0) + type.name().substring(1).toLowerCase().replace('_', ' ');
    }

    public Block getBlock() {
        // Looks the world up by its stored id rather than through location.getWorld, and a world
        // that is not loaded gives null.
        World world = Bukkit.getWorld(location.getWorldId());
        if (world == null) return null;
        return world.getBlockAt(location.toLocation());
    }

    public boolean isActive() {
        // Active while the block's power is below 3: power 2 leaves it active, and power 3 or more
        // stops it. A block whose world is not loaded counts as inactive.
        return getBlock() != null && getBlock().getBlockPower() < 3;
    }

    public void tick() {
        // Counts down one step per call and refills from the cached tier on reaching 0, so a delay
        // of 3 runs 3, 2, 1, 0, 3. getTier must have set the cached tier first.
        if (timeTillSpawn == 0) timeTillSpawn = tierObj.getSpawnDelay();
        else timeTillSpawn--;
    }

    /**
     * Rebuilds a spawner from every field, including the transient cached tier and countdown.
     */
    public Spawner(UUID uuid, BlockLoc location, EntityType type, int tier, int kills, UUID armorStandID, Tier tierObj, int timeTillSpawn) {
        this.uuid = uuid;
        this.location = location;
        this.type = type;
        this.tier = tier;
        this.kills = kills;
        this.armorStandID = armorStandID;
        this.tierObj = tierObj;
        this.timeTillSpawn = timeTillSpawn;
    }
}
