// Stand-in for the Bukkit API, which no registry here serves.
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

public final class PluginCommand extends Command {
	private CommandExecutor executor;
	private TabCompleter completer;

	public void setExecutor(final CommandExecutor executor) {
		this.executor = executor;
	}

	public void setTabCompleter(final TabCompleter completer) {
		this.completer = completer;
	}

	/**
	 * Unlike Bukkit, runs the executor without its permission check or usage message.
	 */
	public boolean execute(final CommandSender sender, final String label, final String[] args) {
		return executor != null && executor.onCommand(sender, this, label, args);
	}

	public List<String> tabComplete(final CommandSender sender, final String alias, final String[] args) {
		return completer == null ? Collections.emptyList() : completer.onTabComplete(sender, this, alias, args);
	}
}
