// Stand-in for Bukkit's Action: the one click this plugin reacts to.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK
}
