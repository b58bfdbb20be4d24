// Stand-in for Bukkit's Player: a name, an inventory, operator status and the messages sent to it.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player extends LivingEntity implements CommandSender {
    private final String name;
    private final boolean op;
    private final PlayerInventory inventory = new PlayerInventory();

    public Player(String name, boolean op, Location location) {
        super(EntityType.PLAYER, location);
        this.name = name;
        this.op = op;
    }

    public String getName() {
        return name;
    }

    /**
     * Printed, colors stripped, to the server output instead of a client.
     */
    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[" + name + "] " + ChatColor.stripColor(message));
    }

    /**
     * Operators have every permission; other players have none.
     */
    @Override
    public boolean hasPermission(String name) {
        return op;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public String toString() {
        return super.toString() + " " + name;
    }
}
