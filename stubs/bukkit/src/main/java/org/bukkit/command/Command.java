// Stand-in for Bukkit's Command: what an executor is handed; the plugin asks nothing of it.
package org.bukkit.command;

public abstract class Command {
}
