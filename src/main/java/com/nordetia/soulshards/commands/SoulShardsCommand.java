/*
 * Handles the admin command that gives soul cages and shards, removes marked mobs and prints debug
 * reports on spawners, tiers, held shards and spawner task timings. onCommand checks the admin
 * permission first, then branches on the argument count and the first argument. It reads spawners
 * and tiers from Handler.INSTANCE and items and settings from the SoulShards instance. sendUsage
 * and sendMobList supply the error replies, and onTabComplete offers the subcommands, mob names
 * and tier numbers that onCommand accepts. Every path of onCommand returns true, so Bukkit never
 * prints the command's own usage text.
 */
package com.nordetia.soulshards.commands;

import com.nordetia.soulshards.Handler;
import com.nordetia.soulshards.SoulShards;
import com.nordetia.soulshards.obj.Shard;
import com.nordetia.soulshards.obj.Spawner;
import com.nordetia.soulshards.obj.Tier;
import com.nordetia.soulshards.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

public class SoulShardsCommand implements TabExecutor {

	@Override
	@ParametersAreNonnullByDefault
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// The permission check comes before any argument handling, so a sender without it gets
		// only this message, whatever they typed.
		if (!sender.hasPermission("soulshards.admin")) {
			sender.sendMessage(ChatColor.RED + "You don't have permission for that command!");
			return true;
		}
		if (args.length == 0) {
			sendUsage(sender, args);
		} else if (args.length == 1) {
			// A bare "give" has neither a player nor an item, so it only shows the give usage.
			if (args[0].equalsIgnoreCase("give")) {
				sendUsage(sender, args);
			} else if (args[0].equalsIgnoreCase("debug")) {
				Set<Spawner> spawners = Handler.INSTANCE.getSpawners();
				List<Tier> tiers = Handler.INSTANCE.getTiers();
				// Counts spawners per tier number, and a spawner whose tier no longer resolves is
				// counted under 0; the linked map keeps tiers in the order the set first yields
				// them.
				LinkedHashMap<Integer, Integer> map = new LinkedHashMap<>();
				for (Spawner spawner : spawners) {
					map.putIfAbsent(spawner.getTier() != null ? spawner.getTier().getTier() : 0, 0);
					map.merge(spawner.getTier() != null ? spawner.getTier().getTier() : 0, 1, Integer::sum);
				}
				List<Long> timings = SoulShards.getInstance().getSpawnerTask().getTimings();
				// Over an empty timings list the statistics give min Long.MAX_VALUE, max
				// Long.MIN_VALUE and an average of 0.
				LongSummaryStatistics stats = timings.stream().mapToLong(l -> l).summaryStatistics();
				// The nanosecond average is floored and cut to whole milliseconds before the tick
				// share is taken, so an average under 1 ms shows as 0%.
				long averageMs = TimeUnit.NANOSECONDS.toMillis((long) Math.floor(stats.getAverage()));
				// A tick is 50 ms, so the share is milliseconds over 50 as a percentage: a 10 ms
				// average gives 20.0.
				double avgTick = (averageMs / 50.0) * 100.0;

				// The arguments after the template line up, in order, with its {} markers, as the
				// trailing comments label them.
				Utils.send(sender, "\n&7-- &6SoulShards Debug &7--"
						+ "\nVersion: &6{}" // version
						+ "\n&7Spawners: &6{}" // spawners
						+ "\n&7Tiers: &6{}" // tiers
						+ "\n{}" // spawners-per-tier
						+ "\n&7Timings (&6{}&7):" // timings size
						+ "\n  &7Min: {}ns ({}ms)" // timings min
						+ "\n  Max: {}ns ({}ms)" // timings max
						+ "\n  Average: {}ns ({}ms) - {}% of a tick" // timings average
						+ "\n"
						+ "\n&bSupport Discord: &9https://support.example/discord"
						+ "\n&bDonation URL: &9https://support.example/donate"
						+ "\n ", SoulShards.getInstance().getDescription().getVersion(), spawners.size(), tiers.size(), map.entrySet().stream()
								.map(entry -> "&7Tier &6" + entry.getKey() + "&7 - Spawners: &6" + entry.getValue())
								.collect(Collectors.joining("\n")), timings.size(), stats.getMin(), TimeUnit.NANOSECONDS.toMillis(stats.getMin()),
						stats.getMax(), TimeUnit.NANOSECONDS.toMillis(stats.getMax()), (int) stats.getAverage(), averageMs, avgTick);
			} else if (args[0].equalsIgnoreCase("debug-tiers")) {
				List<Tier> tiers = Handler.INSTANCE.getTiers();
				// Each line shows the tier number, its kill threshold, then spawn amount and spawn
				// delay.
				sender.sendMessage(ChatColor.GRAY + "SoulShard Tiers\nAmount: " + tiers.size() + "\nTiers:\n" + tiers.stream()
						.map(t -> t.getTier() + " - " + t.getKills() + ", Spawn: " + t.getSpawnAmount() + "/ " + t.getSpawnDelay())
						.collect(Collectors.joining("\n")));
			} else if (args[0].equalsIgnoreCase("debug-shard")) {
				if (!(sender instanceof Player)) {
					sender.sendMessage(ChatColor.RED + "Need to be a player for this");
					return true;
				}
				// Only the main-hand item is checked, and a null result is treated as not holding
				// a shard.
				Shard shard = Handler.INSTANCE.getShard(((Player) sender).getInventory().getItemInMainHand());
				if (shard == null) {
					sender.sendMessage(ChatColor.RED + "Not holding a shard?");
					return true;
				}
				sender.sendMessage(ChatColor.GRAY + "SoulShards Shard Debug"
						+ "\nType: " + shard.getType()
						+ "\nTier: " + shard.getTier()
						+ "\nKills: " + shard.getKills());
			} else if (args[0].equalsIgnoreCase("debug-mode")) {
				// Flips the plugin-wide debug flag, so running the subcommand again turns it back
				// off.
				boolean enabled = !SoulShards.getInstance().isInDebugMode();
				SoulShards.getInstance().setDebugMode(enabled);
				sender.sendMessage((enabled ? "Enabled" : "Disabled") + " Debug Mode - Be aware this will cause a lot of console spam!");
			} else if (args[0].equalsIgnoreCase("debug-locations")) {
				sender.sendMessage(ChatColor.GRAY + "Generating debug report...");
				StringBuilder sb = new StringBuilder();
				// Builds the report tier by tier and rescans every spawner for each tier. A
				// spawner whose tier does not resolve counts as tier 0, so it appears only if a
				// tier numbered 0 is configured.
				for (Tier tier : Handler.INSTANCE.getTiers()) {
					sb.append("Tier ").append(tier.getTier()).append("\n");
					for (Spawner spawner : Handler.INSTANCE.getSpawners().stream().filter(spawner -> (spawner.getTier() == null ? 0 : spawner.getTier().getTier()) == tier.getTier()).collect(Collectors.toSet())) {
						sb.append("\n  ").append(spawner.getType()).append(" - ").append(spawner.getUuid()).append("\n    ").append(spawner.getLocation().toString());
					}
				}
				// The report text goes to Utils.postToHastebin, and the string that call returns
				// is what the sender is shown.
				String haste = Utils.postToHastebin(sb.toString());
				sender.sendMessage(ChatColor.GRAY + "Pasted debug to Hastebin: " + ChatColor.GOLD + haste);
			} else if (args[0].equalsIgnoreCase("killall")) {
				for (World world : Bukkit.getWorlds()) {
					// In every loaded world, removes entities whose first "soul" metadata value is
					// false; entities with no such metadata are left alone.
					world.getEntities().stream().filter(entity -> !entity.getMetadata("soul").isEmpty() && !entity.getMetadata("soul").get(0).asBoolean()).forEach(Entity::remove);
				}
			} else {
				sendUsage(sender, args);
			}
		} else if (args.length == 2 && args[0].equalsIgnoreCase("debug-locations")) {
			// Reports a single tier with the same tier-0 rule for unresolved spawners; 1 is the
			// fallback handed to Utils.getInt.
			int tier = Utils.getInt(args[1], 1);
			sender.sendMessage(ChatColor.GRAY + "Generating debug report...");
			StringBuilder sb = new StringBuilder();
			sb.append("Tier ").append(tier).append("\n");
			for (Spawner spawner : Handler.INSTANCE.getSpawners().stream().filter(spawner -> (spawner.getTier() == null ? 0 : spawner.getTier().getTier()) == tier).collect(Collectors.toSet())) {
				sb.append("\n  ").append(spawner.getType()).append(" - ").append(spawner.getUuid()).append("\n    ").append(spawner.getLocation().toString());
			}
			String haste = Utils.postToHastebin(sb.toString());
			sender.sendMessage(ChatColor.GRAY + "Pasted debug to Hastebin: " + ChatColor.GOLD + haste);
		} else if (args.length == 3 && args[0].equalsIgnoreCase("give")) {
			// "cage" takes no tier, so three arguments complete that form.
			if (args[2].equalsIgnoreCase("cage")) {
				Player player = Bukkit.getPlayer(args[1]);
				if (player == null) {
					sender.sendMessage(ChatColor.RED + "That player isn't online!");
					return true;
				}
				player.getInventory().addItem(SoulShards.getInstance().getSoulCage());
				return true;
			}
			// For a mob name or "none" the tier is still missing, so a valid name leads to the
			// usage line. valueOf runs only to detect an invalid name, which throws and lists the
			// mobs instead.
			try {
				if (!args[2].equalsIgnoreCase("none")) {
					EntityType.valueOf(args[2].toUpperCase());
				}
				sendUsage(sender, args);
			} catch (IllegalArgumentException e) {
				sendMobList(sender);
			}
		} else if (args.length == 4 && args[0].equalsIgnoreCase("give")) {
			Player player = Bukkit.getPlayer(args[1]);
			// -1 is the fallback handed to the parse, and the check below rejects it as an invalid
			// tier.
			int tier = Utils.getInt(args[3], -1);
			if (player == null) {
				sender.sendMessage(ChatColor.RED + "That player isn't online!");
				return true;
			}
			EntityType type;
			try {
				// "none" gives a shard with no entity type.
				if (args[2].equalsIgnoreCase("none")) {
					type = null;
				} else {
					// Names are upper-cased to match the enum, so "zombie" resolves to ZOMBIE;
					// this accepts any entity type, not only those sendMobList shows.
					type = EntityType.valueOf(args[2].toUpperCase());
				}
			} catch (IllegalArgumentException e) {
				sendMobList(sender);
				return true;
			}
			Tier t = Handler.INSTANCE.getTierById(tier);
			if (tier == -1 || t == null) {
				sender.sendMessage(ChatColor.RED + "Invalid tier!");
				return true;
			}
			// The shard's kill count is set to the tier's kill threshold, so it starts at the
			// bottom of that tier.
			player.getInventory().addItem(SoulShards.getInstance().getSoulShard(type, tier, t.getKills(), 1));
		} else {
			sendUsage(sender, args);
		}

		return true;
	}

	/**
	 * Replies only for no arguments or a first argument of "give"; other unknown subcommands, such
	 * as "/soulshards foo", get no message at all.
	 */
	private void sendUsage(CommandSender sender, String[] args) {
		if (args.length == 0) {
			sender.sendMessage(ChatColor.RED + "Usage: /soulshards <give|debug|killall>");
		} else if (args[0].equalsIgnoreCase("give")) {
			sender.sendMessage(ChatColor.RED + "Usage: /soulshards give <user> <cage|mob> [tier]");
		}
	}

	/**
	 * Lists spawnable living types other than armor stands, lower-cased, after "none"; the
	 * third-argument tab completion uses the same filter.
	 */
	private void sendMobList(CommandSender sender) {
		sender.sendMessage(ChatColor.RED + "Invalid mob, possible types: " + ChatColor.GRAY + "none, " + Arrays.stream(EntityType.values()).filter(type -> type.isSpawnable() && type.isAlive() && type != EntityType.ARMOR_STAND)
				.map(en -> en.name().toLowerCase()).collect(Collectors.joining(", ")));
	}

	@ParametersAreNonnullByDefault
	public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
		if (args.length == 0 || args.length == 1) {
			// Only the three main subcommands are suggested, so the debug variants must be typed
			// in full.
			return StringUtil.copyPartialMatches(args[0], Arrays.asList("give", "debug", "killall"), new ArrayList<>());
		} else if (args.length == 2 && args[0].equalsIgnoreCase("give")) {
			// Returning null makes Bukkit fall back to suggesting online player names.
			return null; // show players
		} else if (args.length == 3 && args[0].equalsIgnoreCase("give")) {
			List<String> list = new ArrayList<>();
			list.add("cage");
			list.addAll(Arrays.stream(EntityType.values()).filter(type -> type.isSpawnable() && type.isAlive() && type != EntityType.ARMOR_STAND).map(en -> en.name().toLowerCase())
					.collect(Collectors.toList()));
			return StringUtil.copyPartialMatches(args[2], list, new ArrayList<>());
		} else if (args.length == 4 && args[0].equalsIgnoreCase("give") && !args[2].equalsIgnoreCase("cage")) {
			// Tier numbers are offered without matching them against what has been typed, and not
			// after "cage", since a cage takes no tier.
			return Handler.INSTANCE.getTiers().stream().map(t -> String.valueOf(t.getTier())).collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

}
