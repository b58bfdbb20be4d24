package com.nordetia.soulshards;

import com.nordetia.soulshards.obj.BlockLoc;
import com.nordetia.soulshards.obj.Shard;
import com.nordetia.soulshards.obj.Spawner;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.metadata.FixedMetadataValue;

@SuppressWarnings("unused")
public class Events implements Listener {

    @EventHandler
    public void onKill(EntityDeathEvent e){
        // Check if died entity is a mob and has a killer and _isn't_ a soul, and isn't a blacklisted type
        if(e.getEntity() instanceof Mob && e.getEntity().getKiller() != null && e.getEntity().getMetadata("soul").isEmpty()
                && !SoulShards.getInstance().getBlacklistMobs().contains(e.getEntity().getType().name().toLowerCase())){
            // getKiller() is only non-null when a player dealt the killing blow, so environmental
            // deaths never count toward a shard.
            Player player = e.getEntity().getKiller();

            // Picks a hotbar shard already bound to this mob type first, otherwise an unbound one;
            // null means no shard counts this kill.
            Shard shard = Handler.getInstance().getShard(player, e.getEntity().getType());

            if(shard != null){
                Handler.getInstance().incrementKills(shard, e.getEntity().getType());
            }

        }
    }

    // Using MONITOR as a 'checker' event so we don't add a spawner which another plugin saw as cancelled
    @EventHandler(priority = EventPriority.MONITOR)
    public void onCagePlace(BlockPlaceEvent e){
        if(e.isCancelled()){
            return;
        }
        // Only the named "Soul Cage" glass registers a spawner; plain glass is placed as an
        // ordinary block.
        if(Handler.getInstance().isCage(e.getItemInHand())){
            Spawner spawner = new Spawner(new BlockLoc(e.getBlock().getLocation()));
            Handler.getInstance().getSpawners().add(spawner);
            spawner.onPlace();
            e.getPlayer().sendMessage(ChatColor.YELLOW + "You have placed a soul cage, you can now give it a soul to hold!");
        }
    }

    // Using MONITOR as a 'checker' event so we don't remove the spawner which another plugin saw as cancelled
    @EventHandler(priority = EventPriority.MONITOR)
    public void onBlockBreak(BlockBreakEvent e){
        if(e.isCancelled()) return;
        // Lookup is by block coordinates, so any block sharing a cage's position is treated as
        // that cage.
        Spawner spawner = Handler.getInstance().getSpawner(e.getBlock().getLocation());

        if(spawner != null){
            // Vanilla drops are suppressed so only the cage item and the shard below are dropped.
            e.setDropItems(false);
            // The event isn't cancelled here, the block is still broken and the custom items are dropped instead
            Handler.getInstance().removeSpawner(spawner);
            spawner.onBreak();
            World world = spawner.getLocation().getWorld();
            // Return if world is null - this shouldn't happen though
            if(world == null) return;
            world.dropItemNaturally(e.getBlock().getLocation(), SoulShards.getInstance().getSoulCage());
            // Only drop shard if they've set a type
            if(spawner.getType() != null) {
                // The dropped shard carries the spawner's type, tier and kills, so a rebuilt cage
                // resumes with the same progress.
                world.dropItemNaturally(e.getBlock().getLocation(), SoulShards.getInstance().getSoulShard(spawner, 1));
            }
        }

    }

    // Using MONITOR as a 'checker' event so we don't set the item which another plugin saw as cancelled
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInteract(PlayerInteractEvent e){
        // Honours block-use denial from other plugins even though the event may not be formally
        // cancelled.
        if(e.useInteractedBlock() == Event.Result.DENY) return;
        // Off-hand clicks fire a second event; restricting to HAND stops one click consuming two
        // shards.
        if ( e.getItem() == null || e.getClickedBlock() == null || e.getAction() != Action.RIGHT_CLICK_BLOCK || e.getHand() != EquipmentSlot.HAND) return;
        if(e.getClickedBlock().getType() != Material.GLASS) return;
        Spawner spawner = Handler.getInstance().getSpawner(e.getClickedBlock().getLocation());

        // Get shard and if shard is greater than 0 tier (something that's killed)
        // Check if spawner has null type
        Shard shard = Handler.getInstance().getShard(e.getItem());
        // Tier 0 shards have no kills yet, and a spawner that already has a type cannot be
        // overwritten.
        if(shard != null && shard.getTier() > 0 && spawner != null && spawner.getType() == null){
            spawner.setShard(shard);

            // Reduce the amount of Items on their mainhand, if they've got more than 1 reduce the amount otherwise remove the item
            if(e.getItem().getAmount() > 1){
                // Edits the main-hand stack directly, since the event's item may not be the live
                // inventory stack.
                e.getPlayer().getInventory().getItemInMainHand().setAmount(e.getItem().getAmount() - 1);
            } else {
                e.getPlayer().getInventory().setItemInMainHand(null);
            }
        }

    }

    // NORMAL priority because we don't care about any cancellations
    @EventHandler
    public void onSpawn(CreatureSpawnEvent e){
        // Set soul metadata
        if(e.getSpawnReason() == CreatureSpawnEvent.SpawnReason.SPAWNER || e.getSpawnReason() == CreatureSpawnEvent.SpawnReason.CUSTOM){
            // Marks spawner- and plugin-spawned mobs so kills on them never feed shards and the
            // chunk cap can count them.
            e.getEntity().setMetadata("soul", new FixedMetadataValue(SoulShards.getInstance(), false));
        }
    }

}
