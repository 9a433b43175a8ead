// Stand-in for the Paper API: runs tasks on server ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;
    private int lastId;

    /** Runs on the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period repeats every tick here; Paper runs such a task only once.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    private BukkitTask schedule(Plugin plugin, Runnable body, long delay, long period) {
        // A delay below one tick still waits for the next tick.
        BukkitTask task = new BukkitTask(plugin, body, currentTick + Math.max(1, delay), period, ++lastId);
        tasks.add(task);
        return task;
    }

    /** Host: advances one tick and runs what is due, in due order; tasks scheduled meanwhile wait. */
    public void tick() {
        currentTick++;
        tasks.removeIf(BukkitTask::isCancelled);
        List<BukkitTask> due = new ArrayList<>(tasks.stream().filter(task -> task.dueTick <= currentTick).toList());
        due.sort(Comparator.comparingLong((BukkitTask task) -> task.dueTick).thenComparingInt(task -> task.id));
        for (BukkitTask task : due) {
            if (task.isCancelled()) {
                continue;
            }
            if (task.period > 0) {
                task.dueTick += task.period;
            } else {
                task.cancel();
            }
            try {
                task.body.run();
            } catch (RuntimeException e) {
                task.plugin.getLogger().log(Level.WARNING, "Task " + task.id + " threw an exception", e);
            }
        }
    }

    /** Host: drops a plug-in's tasks when it is disabled. */
    public void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.plugin == plugin).forEach(BukkitTask::cancel);
    }
}
