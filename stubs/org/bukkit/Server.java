// Stand-in for the Bukkit API, which no registry here serves.
package org.bukkit;

import java.io.File;

import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
	File getWorldContainer();

	BukkitScheduler getScheduler();
}
