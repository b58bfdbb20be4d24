// Stand-in for Bukkit's FurnaceRecipe: one material smelts into the result.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class FurnaceRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack output;
    private final Material ingredient;
    private final float experience;
    private final int cookingTime;

    public FurnaceRecipe(NamespacedKey key, ItemStack result, Material source, float experience, int cookingTime) {
        this.key = key;
        this.output = result.clone();
        this.ingredient = source;
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    @Override
    public String toString() {
        return "furnace " + key + " " + ingredient + " -> " + output + " (" + experience + " xp, " + cookingTime + " ticks)";
    }
}
