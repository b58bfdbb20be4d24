// Stand-in for Bukkit's BlockPlaceEvent: a player placed the block with the item in hand.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends CancellableEvent {
    private final Block placedBlock;
    private final ItemStack itemInHand;
    private final Player player;

    public BlockPlaceEvent(Block placedBlock, ItemStack itemInHand, Player thePlayer) {
        this.placedBlock = placedBlock;
        this.itemInHand = itemInHand;
        this.player = thePlayer;
    }

    public Block getBlock() {
        return placedBlock;
    }

    public ItemStack getItemInHand() {
        return itemInHand;
    }

    public Player getPlayer() {
        return player;
    }
}
