// Stand-in for the Bukkit API: runs tasks on the main thread after the current event, or on a background thread.
package org.bukkit.scheduler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final Queue<Runnable> mainTasks = new ConcurrentLinkedQueue<>();
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    public void runTask(Plugin plugin, Runnable task) { mainTasks.add(task); }
    public void runTaskAsynchronously(Plugin plugin, Runnable task) { background.execute(task); }

    public void runMainTasks() {
        for (Runnable task; (task = mainTasks.poll()) != null; ) task.run();
    }

    public void finish() throws InterruptedException {
        background.shutdown();
        background.awaitTermination(1, TimeUnit.MINUTES);
    }
}
