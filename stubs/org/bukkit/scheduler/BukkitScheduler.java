// Stand-in for the Bukkit API, which no registry here serves.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {
	void runTaskAsynchronously(JavaPlugin plugin, Runnable task);
}
