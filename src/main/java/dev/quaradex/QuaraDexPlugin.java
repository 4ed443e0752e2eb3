/*
 * Bukkit plugin entry point that builds the download configuration and download service from the
 * config file on enable. It registers one executor as both command handler and tab completer for
 * the quaradex command. The plugin holds the current config and service, and reloadPluginHub
 * replaces both. Anything that cached them, such as the command executor, must read them again
 * through the accessors afterwards.
 */
package dev.quaradex;

import dev.quaradex.command.QuaraDexCommand;
import dev.quaradex.config.DownloadConfig;
import dev.quaradex.download.PluginDownloadService;

import java.util.Objects;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class QuaraDexPlugin extends JavaPlugin {
	private DownloadConfig downloadConfig;
	private PluginDownloadService downloadService;

	@Override
	public void onEnable() {
		saveDefaultConfig();

		this.downloadConfig = DownloadConfig.load(this);
		this.downloadService = new PluginDownloadService(this, downloadConfig);

		// If plugin.yml does not declare the command, enabling fails with a NullPointerException
		// carrying this message.
		final PluginCommand command = Objects.requireNonNull(getCommand("quaradex"), "Command 'quaradex' is missing from plugin.yml");
		final QuaraDexCommand executor = new QuaraDexCommand(this, downloadConfig, downloadService);
		command.setExecutor(executor);
		command.setTabCompleter(executor);

		// Picks singular or plural text, so one entry logs "1 download entry" and any other count
		// logs "entries".
		getLogger().info("QuaraDex enabled with " + downloadConfig.entries().size() + " download entr" + (downloadConfig.entries().size() == 1 ? "y" : "ies") + ".");
	}

	@Override
	public void onDisable() {
		getLogger().info("QuaraDex disabled.");
	}

	/**
	 * Builds fresh instances instead of changing the old ones, which is why holders of the old
	 * references must fetch them again.
	 */
	public void reloadPluginHub() {
		reloadConfig();
		this.downloadConfig = DownloadConfig.load(this);
		this.downloadService = new PluginDownloadService(this, downloadConfig);
	}

	public DownloadConfig downloadConfig() {
		return downloadConfig;
	}

	public PluginDownloadService downloadService() {
		return downloadService;
	}
}
