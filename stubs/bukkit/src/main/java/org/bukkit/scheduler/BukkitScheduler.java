// Stand-in for Bukkit's BukkitScheduler: tasks run on the server's ticks, which the console advances.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        BukkitTask bukkitTask = new BukkitTask(plugin, task, currentTick + Math.max(1, delay), period);
        tasks.add(bukkitTask);
        return bukkitTask;
    }

    public void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.getOwner() == plugin).forEach(BukkitTask::cancel);
    }

    public void tick() {
        currentTick++;
        tasks.removeIf(BukkitTask::isCancelled);
        for (BukkitTask task : new ArrayList<>(tasks)) {
            try {
                task.runIfDue(currentTick);
            } catch (RuntimeException ex) {
                // Bukkit logs the task's id and the plugin's full name with version. This stub
                // logs only the plugin's name.
                Bukkit.getServer().getLogger().log(Level.WARNING, "Task for " + task.getOwner().getName() + " generated an exception", ex);
            }
        }
    }
}
