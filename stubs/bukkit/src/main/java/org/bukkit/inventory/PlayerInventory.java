// Stand-in for Bukkit's PlayerInventory: 36 slots, the first 9 the hotbar, one of them held. It hands
// out the live stacks, so changing a stack it gave changes the inventory.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class PlayerInventory {
    private final ItemStack[] items = new ItemStack[36];
    private int heldItemSlot;

    /**
     * Counts only the 36 main slots; Bukkit's player inventory size also counts the armor and
     * off-hand slots.
     */
    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int index) {
        return items[index];
    }

    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item;
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    /**
     * Takes any slot unchecked, while Bukkit rejects one outside 0 to 8; a slot of 36 or more
     * makes getItemInMainHand throw.
     */
    public void setHeldItemSlot(int slot) {
        this.heldItemSlot = slot;
    }

    public ItemStack getItemInMainHand() {
        return items[heldItemSlot] == null ? new ItemStack(Material.AIR) : items[heldItemSlot];
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }

    /**
     * Fills similar stacks up to their maximum first, then free slots; what doesn't fit is returned.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            int amount = stacks[i].getAmount();
            for (ItemStack item : items) {
                if (amount > 0 && stacks[i].isSimilar(item) && item.getAmount() < item.getMaxStackSize()) {
                    int moved = Math.min(amount, item.getMaxStackSize() - item.getAmount());
                    item.setAmount(item.getAmount() + moved);
                    amount -= moved;
                }
            }
            for (int slot = 0; slot < items.length && amount > 0; slot++) {
                if (items[slot] == null) {
                    items[slot] = stacks[i].clone();
                    items[slot].setAmount(Math.min(amount, stacks[i].getMaxStackSize()));
                    amount -= items[slot].getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = stacks[i].clone();
                rest.setAmount(amount);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null) {
                sb.append(slot == heldItemSlot ? "\n* " : "\n  ").append(slot).append(": ").append(items[slot]);
            }
        }
        return sb.length() == 0 ? "empty" : sb.substring(1);
    }
}
