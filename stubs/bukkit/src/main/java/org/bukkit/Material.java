// Stand-in for Bukkit's Material: the materials this plugin and its stand-in server use.
package org.bukkit;

public enum Material {
    AIR(true), GLASS(true), IRON_BARS(true), BLAZE_POWDER(false), DIAMOND(false);

    private final boolean block;

    Material(boolean block) {
        this.block = block;
    }

    public boolean isBlock() {
        return block;
    }
}
