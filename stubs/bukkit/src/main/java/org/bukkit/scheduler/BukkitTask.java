// Stand-in for Bukkit's BukkitTask: a repeating task of a plugin, run by the server's ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    private final Plugin owner;
    private final Runnable task;
    private final long period;
    private long nextRun;
    private boolean cancelled;

    BukkitTask(Plugin owner, Runnable task, long nextRun, long period) {
        this.owner = owner;
        this.task = task;
        this.nextRun = nextRun;
        this.period = period;
    }

    public Plugin getOwner() {
        return owner;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }

    void runIfDue(long tick) {
        if (!cancelled && tick >= nextRun) {
            // A negative period makes the task run on every later tick, whereas Bukkit runs such a
            // task only once.
            nextRun = tick + period;
            task.run();
        }
    }
}
