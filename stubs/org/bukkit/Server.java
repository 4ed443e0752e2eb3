// Stand-in for the Bukkit API, which no registry here serves.
package org.bukkit;

import java.io.File;

public interface Server {
	File getWorldContainer();
}
