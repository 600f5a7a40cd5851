// Part of the Minecraft server stand-in (stubs/): the host program, not the Bukkit API.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs tasks on the server's ticks: runTask on the next tick, the others after their delay.
 */
public class StandInScheduler implements BukkitScheduler {
    private final Logger logger;
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    public StandInScheduler(Logger logger) {
        this.logger = logger;
    }

    private final class Task implements BukkitTask {
        private final int id = nextId++;
        private final Plugin owner;
        private final Runnable runnable;
        private final long period;
        private long nextRun;
        private boolean cancelled;

        private Task(Plugin owner, Runnable runnable, long delay, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.nextRun = currentTick + Math.max(1L, delay);
            this.period = period;
        }

        private void cancel() {
            cancelled = true;
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1L, -1L);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1L);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1L, period));
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task task : tasks) {
            if (task.owner == plugin) {
                task.cancel();
            }
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        if (plugin == null || !plugin.isEnabled()) {
            // A disabled plug-in gets an IllegalArgumentException here, where Bukkit's scheduler
            // throws IllegalPluginAccessException.
            throw new IllegalArgumentException("only an enabled plug-in may schedule a task");
        }
        Task task = new Task(plugin, runnable, delay, period);
        tasks.add(task);
        return task;
    }

    /**
     * Advances one tick and runs what is due, in the order it falls due.
     */
    public void tick() {
        currentTick++;
        List<Task> due = new ArrayList<>();
        for (Task task : tasks) {
            if (!task.cancelled && task.nextRun <= currentTick) {
                due.add(task);
            }
        }
        due.sort(Comparator.comparingLong((Task task) -> task.nextRun).thenComparingInt(task -> task.id));
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            try {
                task.runnable.run();
            } catch (Throwable ex) {
                logger.log(Level.WARNING, "A task of " + task.owner.getName() + " failed", ex);
            }
            if (task.period > 0) {
                task.nextRun = currentTick + task.period;
            } else {
                task.cancel();
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }
}
