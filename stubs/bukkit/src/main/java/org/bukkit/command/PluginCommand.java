// Stand-in for Bukkit's PluginCommand: a command from a plugin.yml, run by the executor its plugin sets.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.StringUtil;

public class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;

    public PluginCommand(Plugin owner) {
        this.owningPlugin = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // Bukkit throws here instead of sending a message.
        if (!owningPlugin.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + commandLabel + "' in plugin " + owningPlugin.getName() + " - plugin is disabled.");
            return true;
        }
        // Bukkit also checks permission, sends the usage message on false, and runs the owning
        // plugin when no executor is set.
        return executor != null && executor.onCommand(sender, this, commandLabel, args);
    }

    /**
     * A null answer from the completer means the names of the players online, as in Bukkit.
     */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> completions = executor instanceof TabCompleter ? ((TabCompleter) executor).onTabComplete(sender, this, alias, args) : null;
        if (completions == null) {
            List<String> names = Bukkit.getServer().getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList());
            completions = StringUtil.copyPartialMatches(args[args.length - 1], names, new ArrayList<>());
        }
        return completions;
    }
}
