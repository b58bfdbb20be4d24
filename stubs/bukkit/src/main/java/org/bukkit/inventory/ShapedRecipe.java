// Stand-in for Bukkit's ShapedRecipe: rows of symbols, each symbol a material; AIR is an empty slot.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack output;
    private final Map<Character, Material> ingredients = new LinkedHashMap<>();
    private String[] rows;

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.output = result.clone();
    }

    /**
     * Rows are stored unchecked; Bukkit requires one to three rows of equal length, each at most
     * three wide.
     */
    public ShapedRecipe shape(String... shape) {
        this.rows = shape.clone();
        return this;
    }

    public ShapedRecipe setIngredient(char key, Material ingredient) {
        ingredients.put(key, ingredient);
        return this;
    }

    @Override
    public String toString() {
        return "shaped " + key + " " + Arrays.toString(rows) + " " + ingredients + " -> " + output;
    }
}
