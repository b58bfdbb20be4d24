// Stand-in for Bukkit's ConsoleCommandSender: it has every permission and prints what it is sent.
package org.bukkit.command;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

public class ConsoleCommandSender implements CommandSender {
    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print(ChatColor.stripColor(message));
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }
}
