// Stand-in for Bukkit's EquipmentSlot: the hand a click comes from.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND
}
