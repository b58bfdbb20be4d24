// Stand-in for Bukkit's ItemMeta: a display name, "" when unset, and lore.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.ChatColor;

public class ItemMeta implements Cloneable {
    private String displayName = "";
    private List<String> lore;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        this.displayName = name == null ? "" : name;
    }

    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public ItemMeta clone() {
        ItemMeta meta = new ItemMeta();
        meta.displayName = displayName;
        meta.setLore(lore);
        return meta;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta && displayName.equals(((ItemMeta) o).displayName) && Objects.equals(lore, ((ItemMeta) o).lore);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore);
    }

    @Override
    public String toString() {
        return ChatColor.stripColor(displayName + (lore == null ? "" : " " + lore));
    }
}
