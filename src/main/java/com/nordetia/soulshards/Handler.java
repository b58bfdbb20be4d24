package com.nordetia.soulshards;

import com.nordetia.soulshards.obj.BlockLoc;
import com.nordetia.soulshards.obj.Shard;
import com.nordetia.soulshards.obj.Spawner;
import com.nordetia.soulshards.obj.Tier;
import com.nordetia.soulshards.utils.DBController;
import com.nordetia.soulshards.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Singleton holding in-memory spawners and tiers; cleanUp() empties them between plugin loads.
 */
public class Handler {

    public static final Handler INSTANCE = new Handler();

    private final Set<Spawner> spawners = new HashSet<>();
    private final List<Tier> tiers = new ArrayList<>();

    /**
     * @return The set of all current spawners
     */
    @Nonnull
    public Set<Spawner> getSpawners() {
        return spawners;
    }

    /**
     * @return The list of all current {@link Tier}s, in config order
     */
    public List<Tier> getTiers() {
        return tiers;
    }

    /**
     * Gets a spawner by location
     *
     * @param location the location of the spawner
     * @return {@link Spawner} if found, null otherwise
     */
    @Nullable
    public Spawner getSpawner(Location location){
        // Normalising to BlockLoc makes block-coordinate equality work regardless of sub-block
        // offsets.
        BlockLoc loc = new BlockLoc(location);
        for(Spawner spawner : spawners){
            if(spawner.getLocation().equals(loc)){
                return spawner;
            }
        }
        return null;
    }

    /**
     * Checks if an item is a shard, and returns it if so
     *
     * @param is
     *          The {@link ItemStack} to check
     *
     * @return the {@link Shard} or null whether invalid item, doesn't have metadata
     */
    public Shard getShard(ItemStack is) {
        // Initial check for the item
        if (is.getType() == Material.BLAZE_POWDER
                && is.getItemMeta() != null
                && is.getItemMeta().getDisplayName().equals(ChatColor.DARK_PURPLE + "Soul Shard")
                && is.getItemMeta().getLore() != null
                && !is.getItemMeta().getLore().isEmpty()) {

            // Get lore and type
            List<String> lore = is.getItemMeta().getLore();
            // Lore is expected in the order written by getSoulShard: type, tier, kills.
            String loreType = ChatColor.stripColor(lore.get(0));
            EntityType entityType = null;
            // An unknown type (e.g. "None") leaves the type as null
            try {
                // Reverses the friendly name, e.g. "Type: Zombie" becomes ZOMBIE.
                entityType = EntityType.valueOf(loreType.replace("Type: ", "").replace(" ", "_").toUpperCase());
            } catch (IllegalArgumentException ignored) {
            }
            // Get tier and kills against 'non-numeric characters removed' values
            // If is -1 then something probably went wrong or the wrong items passed
            int tier = Utils.getInt(ChatColor.stripColor(lore.get(1)).replace("Tier ", ""), -1);
            // Missing or non-numeric tier or kills fall back to -1, which rejects the item as a
            // shard below.
            int kills = Utils.getInt(ChatColor.stripColor(lore.get(2)).replace("Kills: ", ""), -1);
            // If all is good create the instance and return it
            if (kills != -1 && tier != -1) {
                return new Shard(is, entityType, tier, kills);
            }

        }
        return null;
    }

    /**
     * Gets the shard for the entity-type - if not found will return one with 'null' type
     * If entityType is null and shard type is null, will return shard
     *
     * @param player     the player
     * @param type the entity type
     * @return the {@link Shard}
     */
    @Nullable
    Shard getShard(Player player, EntityType type) {
        // Attempt to get empty
        ItemStack emptyShard = null;
        // Iterate over the 9 hotbar slots
        for (int i = 0; i < 9; i++) {
            // Slots 0 to 8 are the hotbar; shards elsewhere in the inventory never collect kills.
            ItemStack is = player.getInventory().getItem(i);
            // See if its a shard
            if (is != null && is.getType() == Material.BLAZE_POWDER) {
                Shard shard = getShard(is);
                // Return if type matches
                if (shard != null && shard.getType() == type) {
                    // A shard already bound to the killed type wins over any unbound one.
                    return shard;
                } else if (shard != null && shard.getType() == null) {
                    // Otherwise set empty shard - this will mean we don't have to iterate the hotbar twice
                    emptyShard = is;
                }
            }
        }

        // If empty shard isn't null then we have an empty shard
        if (emptyShard != null) {
            // If the shard has >1 amount we want to move it into the inventory rather than modify a stack
            if (emptyShard.getAmount() > 1) {
                // Find an empty slot to move to
                int emptySlot = -1;
                // Get empty slot or stay at -1
                for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
                    ItemStack item = player.getInventory().getItem(slot);
                    if (item == null || item.getType() == Material.AIR) {
                        // First free slot is used; the unbound shard stays stacked if the
                        // inventory is full.
                        emptySlot = slot;
                        break;
                    }
                }

                // If we have an empty slot, clone the item and move 1 to that slot, and reduce the current stack by 1
                if (emptySlot != -1) {
                    // Splitting off one item keeps the rest of the stack unbound when the single
                    // shard gets a type.
                    ItemStack tmp = emptyShard.clone();
                    tmp.setAmount(1);
                    emptyShard.setAmount(emptyShard.getAmount() - 1);
                    player.getInventory().setItem(emptySlot, tmp);
                    // Re-reads the stack from the inventory so the Shard wraps the item actually
                    // stored in that slot.
                    emptyShard = player.getInventory().getItem(emptySlot);
                }
            }
            // An unbound shard keeps the tier and kills on its lore; incrementKills then assigns the
            // type.
            return getShard(emptyShard);
        }
        // Return null because found no shards
        return null;
    }

    /**
     * Increments the kills for a shard
     *
     * @param shard the {@link Shard} to update the kills for
     * @param type the {@link EntityType} to apply if the shard doesn't have one
     */
    public void incrementKills(@Nonnull Shard shard, @Nonnull EntityType type) {
        if (shard.getType() == null) {
            // Binds an unbound shard to the first mob type it records a kill for.
            shard.setType(type);
        }
        shard.incrementKills();
    }

    /**
     * Check if an item is a cage
     *
     * @param is The {@link ItemStack} to check
     * @return whether it's the same display name and material as expected, or if it isn't.
     */
    public boolean isCage(@Nonnull ItemStack is) {
        return is.getType() == Material.GLASS
                && is.getItemMeta() != null
                && is.getItemMeta().getDisplayName().equals(ChatColor.GRAY + "Soul Cage");
    }

    /**
     * Get the tier for an amount of kills
     *
     * @param kills the kills
     * @return the found tier, if not found will return 0
     */
    public int getTier(int kills) {
        int foundTier = 0;
        // Tiers are kept in config order, which lists them ascending by kills.
        for (Tier tier : getTiers()) {
            // Just set the tier if its value is greater, the last one should be the greatest
            if (kills >= tier.getKills()) {
                foundTier = tier.getTier();
            }
            if (kills < tier.getKills()) {
                // Stops at the first tier whose kill threshold isn't reached, assuming later tiers
                // need more.
                break;
            }
        }
        return foundTier;
    }

    /**
     * Get the tier instance from its number
     *
     * @param id the tier's id
     * @return the {@link Tier}, if not found will return null
     */
    @Nullable
    public Tier getTierById(int id) {
        for (Tier tier : tiers) {
            if (tier.getTier() == id) {
                return tier;
            }
        }
        return null;
    }

    /**
     * Removes a spawner
     *
     * @param spawner the {@link Spawner} to remove
     */
    public void removeSpawner(Spawner spawner) {
        spawners.remove(spawner);
        // Removes the persisted row too, not only the in-memory entry.
        DBController.deleteSpawner(spawner.getUuid());
    }

    // Instance/cleanup
    public static Handler getInstance() {
        return INSTANCE;
    }

    /**
     * Cleans the instance - Only use if unloading the plugin or reloading plugin!
     */
    public static void cleanUp() {
        INSTANCE.spawners.clear();
        INSTANCE.tiers.clear();
    }
}
