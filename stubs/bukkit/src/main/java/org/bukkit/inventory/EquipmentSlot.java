// Stand-in for Bukkit's EquipmentSlot: the hands a click can come from.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND
}
