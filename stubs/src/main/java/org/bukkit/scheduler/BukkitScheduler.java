/*
 * Bukkit's BukkitScheduler is an interface; this class also runs the tasks, whenever tick is
 * called.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's scheduler: tasks counted in ticks and run by {@link #tick()} on the
 * server thread, or handed to worker threads when asynchronous. */
public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "scheduler worker");
        t.setDaemon(true);
        return t;
    });
    private long now;

    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable run;
        final long period;
        final boolean async;
        long next;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable run, long delay, long period, boolean async) {
            this.plugin = plugin;
            this.run = run;
            this.period = period;
            this.async = async;
            this.next = now + Math.max(1, delay);
        }

        @Override public void cancel() { cancelled = true; }
        @Override public boolean isCancelled() { return cancelled; }
    }

    private synchronized BukkitTask add(Plugin plugin, Runnable run, long delay, long period, boolean async) {
        Task task = new Task(plugin, run, delay, period, async);
        tasks.add(task);
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable run) { return add(plugin, run, 0, -1, false); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable run, long delay) { return add(plugin, run, delay, -1, false); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable run, long delay, long period) {
        return add(plugin, run, delay, period, false);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable run) { return add(plugin, run, 0, -1, true); }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable run, long delay, long period) {
        return add(plugin, run, delay, period, true);
    }

    public synchronized void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (t.plugin == plugin) t.cancel();
    }

    /** One server tick: runs the tasks that are due. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            now++;
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) {
                if (t.next > now) continue;
                due.add(t);
                // A period of 0 or less runs the task once; a Bukkit server's scheduler treats a
                // period of 0 as 1.
                if (t.period > 0) t.next = now + t.period; else t.cancelled = true;
            }
        }
        for (Task t : due) {
            Runnable guarded = () -> {
                try {
                    t.run.run();
                } catch (RuntimeException | LinkageError e) {
                    Bukkit.getServer().print("[WARN] Task of " + t.plugin.getName() + " failed: " + e);
                }
            };
            if (t.async) workers.submit(guarded); else guarded.run();
        }
    }

    /** Lets the asynchronous tasks that are running finish. */
    public void shutdown() {
        workers.shutdown();
        try {
            workers.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
