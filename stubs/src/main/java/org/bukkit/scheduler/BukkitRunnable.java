// Stand-in for the Bukkit API (org.bukkit.scheduler.BukkitRunnable): not a server to deploy.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {

    /**
     * The plugin is ignored here; Bukkit checks it and returns a task.
     */
    public void runTaskLater(Plugin plugin, long delay) {
        Bukkit.getServer().schedule(this, delay, 0);
    }

    public void runTaskTimer(Plugin plugin, long delay, long period) {
        Bukkit.getServer().schedule(this, delay, period);
    }
}
