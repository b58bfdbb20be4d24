/*
 * Wraps a shard item together with its entity type, tier and kill count, and keeps the first three
 * lore lines of the item in step whenever a setter changes one of them. incrementKills raises the
 * count and asks Handler.INSTANCE which tier that count belongs to.
 */
package com.nordetia.soulshards.obj;

import com.nordetia.soulshards.Handler;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.ToString;

import org.bukkit.ChatColor;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

@ToString
public class Shard {
    @Getter(AccessLevel.PRIVATE) private final ItemStack itemStack;
    @Getter private EntityType type;
    @Getter private int tier;
    @Getter private int kills;

    public Shard(ItemStack itemStack, EntityType type, int tier, int kills) {
        this.itemStack = itemStack;
        this.type = type;
        this.tier = tier;
        this.kills = kills;
    }

    public void setType(EntityType type) {
        this.type = type;
        // type must not be null. ZOMBIE becomes "Type: Zombie", but underscores stay, so
        // PIG_ZOMBIE gives "Type: Pig_zombie".
        setLore(0, "Type: " + type.name().charAt(0) + type.name().substring(1).toLowerCase());
    }

    public void setTier(int tier) {
        this.tier = tier;
        setLore(1, "Tier " + tier);
    }

    public void setKills(int kills) {
        this.kills = kills;
        setLore(2, "Kills: " + kills);
    }

    /**
     * Does nothing when the item has no meta or no lore; otherwise the lore must already have a
     * line at index. The edited meta must be written back for the item to change.
     */
    private void setLore(int index, String msg) {
        if (itemStack.getItemMeta() == null || itemStack.getItemMeta().getLore() == null) return;
        ItemMeta im = itemStack.getItemMeta();
        List<String> lore = im.getLore();
        //noinspection ConstantConditions
        lore.set(index, ChatColor.GRAY + msg);
        im.setLore(lore);
        itemStack.setItemMeta(im);
    }

    public void incrementKills() {
        // The pre-increment stores the new count before the lore is rewritten, and the tier line
        // changes only when the count moves into a different tier.
        setKills(++kills);
        int t = Handler.INSTANCE.getTier(kills);
        if (tier != t) setTier(t);
    }

}
