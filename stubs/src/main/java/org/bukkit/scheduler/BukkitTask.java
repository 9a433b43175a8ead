// Stand-in for the Paper API: a scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {

    final Plugin plugin;
    final Runnable body;
    /** Ticks between runs; 0 runs once. */
    final long period;
    final int id;
    long dueTick;
    private boolean cancelled;

    BukkitTask(Plugin plugin, Runnable body, long dueTick, long period, int id) {
        this.plugin = plugin;
        this.body = body;
        this.dueTick = dueTick;
        this.period = period;
        this.id = id;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
