// Stand-in for the Bukkit server API (not served by any registry here): delayed tasks, run as server ticks pass.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private record Task(long due, Runnable runnable) {
    }

    private final List<Task> tasks = new ArrayList<>();
    private long tick;
    private int lastId;

    /**
     * The plugin is ignored in this stub, unlike Bukkit, which rejects a null plugin.
     */
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        tasks.add(new Task(tick + delay, task));
        return ++lastId;
    }

    /** Lets that many ticks pass, running each task in the tick it is due. */
    public void tick(int ticks) {
        for(int i = 0; i < ticks; i++) {
            tick++;
            List<Task> due = tasks.stream().filter(task -> task.due() <= tick).toList();
            tasks.removeAll(due);
            due.forEach(task -> task.runnable().run());
        }
    }
}
