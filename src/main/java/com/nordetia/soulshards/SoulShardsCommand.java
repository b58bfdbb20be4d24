/*
 * Handles the admin command. After one permission check it branches on argument count and first
 * word to print usage hints, report spawner counts per tier and spawner task timings, remove
 * flagged entities, or give an online player a cage or shard item. The shard path parses a mob
 * name (where "none" becomes null) and a tier id, then resolves the tier through Handler.
 * sendMobList is shared by both give branches whenever the mob name fails to parse.
 */
package com.nordetia.soulshards;

import com.nordetia.soulshards.obj.Spawner;
import com.nordetia.soulshards.obj.Tier;
import com.nordetia.soulshards.utils.Utils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public class SoulShardsCommand implements CommandExecutor {

    @Override
    @ParametersAreNonnullByDefault
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every exit returns true, including this denial, so Bukkit never falls back to printing
        // the plugin.yml usage text.
        if(!sender.hasPermission("soulshards.admin")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission for that command!");
            return true;
        }

        if(args.length == 0) {
            sender.sendMessage(ChatColor.RED + "Usage: /soulshards <give|debug|killall>");
        }else if(args.length == 1) {
            if(args[0].equalsIgnoreCase("give")) {
                sender.sendMessage(ChatColor.RED + "Usage: /soulshards give <user> <cage|mob> [tier]");
            }else if(args[0].equalsIgnoreCase("debug")) {
                Set<Spawner> spawners = Handler.getInstance().getSpawners();
                List<Tier> tiers = Handler.getInstance().getTiers();
                LinkedHashMap<Integer, Integer> map = new LinkedHashMap<>();
                spawners.forEach(spawner -> {
                    // Spawners with no tier are counted under key 0, and merge adds 1 to the
                    // seeded 0. For example, tiers 2, null, 2 give {2=2, 0=1}. Key order follows
                    // the set's iteration order.
                    map.putIfAbsent(spawner.getTier() != null ? spawner.getTier().getTier() : 0, 0);
                    map.merge(spawner.getTier() != null ? spawner.getTier().getTier() : 0, 1, Integer::sum);
                });
                List<Long> timings = SoulShards.getInstance().getSpawnerTask().getTimings();
                LongSummaryStatistics stats = timings.stream().mapToLong(l -> l).summaryStatistics();
                // Nanoseconds are truncated to whole milliseconds before the percentage is taken
                // against 50 ms, one tick at 20 ticks per second. For example, an average of
                // 12,300,000 ns gives 12 ms and 24.0%. With no timings the average is 0, while min
                // and max print Long.MAX_VALUE and Long.MIN_VALUE.
                long averageMs = TimeUnit.NANOSECONDS.toMillis((long) stats.getAverage());
                double avgTick = ((double) averageMs/50)*100;
                sender.sendMessage(ChatColor.GRAY +
                        "SoulShards Debug\n" +
                        "Spawners: " + spawners.size() + "\n" +
                        "Tiers: " + tiers.size() + "\n" +
                        map.entrySet().stream().map(entry -> "Tier " + entry.getKey() + " Spawners: " + entry.getValue()).collect(Collectors.joining("\n")) + "\n" +
                        "\n" +
                        "Timings (" + timings.size() + "): \n" +
                        "  Min: " + stats.getMin() + "ns (" + TimeUnit.NANOSECONDS.toMillis(stats.getMin()) + "ms)" + "\n" +
                        "  Max: " + stats.getMax() + "ns (" + TimeUnit.NANOSECONDS.toMillis(stats.getMax()) + "ms)" + "\n" +
                        "  Average: " + (int) stats.getAverage()  + "ns " + " (" + averageMs + "ms)" + " - " + avgTick + "% of a tick");
            }else if(args[0].equalsIgnoreCase("killall")) {
                // Removes every entity in every world whose first "soul" metadata value is false.
                // The isEmpty check guards get(0) for untagged entities. No confirmation message
                // is sent.
                Bukkit.getWorlds().forEach(world ->
                        world.getEntities()
                                .stream()
                                .filter(entity -> !entity.getMetadata("soul").isEmpty() && !entity.getMetadata("soul").get(0).asBoolean())
                                .forEach(Entity::remove));
            }else {
                sender.sendMessage(ChatColor.RED + "Usage: /soulshards <give|debug|killall>");
            }
        }else if(args.length == 3 && args[0].equalsIgnoreCase("give")) {
            // With three arguments, "cage" gives the cage item. Any other word is checked as a mob
            // name only to choose the reply: a valid name or "none" gets the usage hint for the
            // missing tier, and an invalid one gets the mob list.
            if(args[2].equalsIgnoreCase("cage")) {
                Player player = Bukkit.getPlayer(args[1]);
                if(player == null) {
                    sender.sendMessage(ChatColor.RED + "That player isn't online!");
                    return true;
                }
                player.getInventory().addItem(SoulShards.getInstance().getSoulCage());
            }else {
                try {
                    if(!args[2].equalsIgnoreCase("none")) {
                        EntityType.valueOf(args[2].toUpperCase());
                    }
                    sender.sendMessage(ChatColor.RED + "Usage: /soulshards give <user> <mob> [tier]");
                } catch (IllegalArgumentException e) {
                    sendMobList(sender);
                    return true;
                }
            }
        }else if(args.length == 4 && args[0].equalsIgnoreCase("give")) {
            Player player = Bukkit.getPlayer(args[1]);
            // -1 is the fallback handed to Utils.getInt and is rejected below along with unknown
            // ids. The offline-player check comes first, so that message wins over mob and tier
            // errors.
            int tier = Utils.getInt(args[3], -1);
            if(player == null) {
                sender.sendMessage(ChatColor.RED + "That player isn't online!");
                return true;
            }
            EntityType type;
            try {
                if(args[2].equalsIgnoreCase("none")) {
                    type = null;
                }else {
                    type = EntityType.valueOf(args[2].toUpperCase());
                }
            } catch (IllegalArgumentException e) {
                sendMobList(sender);
                return true;
            }
            // The tier number, that tier's getKills value and 1 are passed to getSoulShard. A tier
            // id that Handler cannot resolve stops here before any item is created.
            Tier t = Handler.getInstance().getTierById(tier);
            if(tier == -1 || t == null) {
                sender.sendMessage(ChatColor.RED + "Invalid tier!");
                return true;
            }
            player.getInventory().addItem(SoulShards.getInstance().getSoulShard(type, tier, t.getKills(), 1));
        }else {
            // Any other argument count, including give with only a player name, ends here.
            sender.sendMessage(ChatColor.RED + "Usage: /soulshards <give|debug|killall>");
        }

        return true;
    }

    /**
     * Offers "none" plus every spawnable living type except armor stands, in lowercase. This works
     * because the give branches upper-case input before calling valueOf.
     */
    private void sendMobList(CommandSender sender) {
        sender.sendMessage(
                ChatColor.RED + "Invalid mob, possible types: " + ChatColor.GRAY +
                        "none, " +
                        Arrays.stream(EntityType.values())
                                .filter(type -> type.isSpawnable() && type.isAlive() && type != EntityType.ARMOR_STAND)
                                .map(EntityType::name)
                                .map(String::toLowerCase)
                                .collect(Collectors.joining(", "))
        );
    }

}
