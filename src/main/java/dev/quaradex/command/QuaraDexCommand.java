/*
 * Handles the quaradex command: after the quaradex.use check, the first argument selects list,
 * download or reload, and no argument or an unknown one prints help. A download runs as a Bukkit
 * async task, so the network and file work of PluginDownloadService happens off the calling
 * thread, and its result is sent back to the sender. The executor keeps its own config and service
 * references, which the reload branch refreshes from the plugin after it rebuilds them. Tab
 * completion offers subcommand names and, after download, the configured entry keys, filtered by
 * case-insensitive prefix.
 */
package dev.quaradex.command;

import dev.quaradex.QuaraDexPlugin;
import dev.quaradex.config.DownloadConfig;
import dev.quaradex.config.DownloadEntry;
import dev.quaradex.download.DownloadResult;
import dev.quaradex.download.PluginDownloadService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class QuaraDexCommand implements CommandExecutor, TabCompleter {
	private final QuaraDexPlugin plugin;
	/**
	 * Not final because reload swaps it, so list, download and tab completion see the new entries.
	 */
	private DownloadConfig config;
	private PluginDownloadService downloadService;

	public QuaraDexCommand(final QuaraDexPlugin plugin, final DownloadConfig config, final PluginDownloadService downloadService) {
		this.plugin = plugin;
		this.config = config;
		this.downloadService = downloadService;
	}

	@Override
	public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] args) {
		if (!sender.hasPermission("quaradex.use")) {
			sender.sendMessage("§cVocê não tem permissão para usar o QuaraDex.");
			return true;
		}

		if (args.length == 0) {
			sendHelp(sender, label);
			return true;
		}

		// Lower-casing with Locale.ROOT makes subcommands case-insensitive, so "LIST" reaches the
		// list branch.
		final String sub = args[0].toLowerCase(Locale.ROOT);
		switch (sub) {
			case "list":
				if (config.entries().isEmpty()) {
					sender.sendMessage("§eNenhum download configurado ainda.");
					return true;
				}

				sender.sendMessage("§aDownloads configurados:");
				// Prints entries in the order they appear in the config, because DownloadConfig
				// fills a LinkedHashMap in key order.
				config.entries().values().forEach(entry -> sender.sendMessage("§7- §f" + entry.id() + " §8-> §7" + entry.path()));
				return true;

			case "download":
				if (args.length < 2) {
					sender.sendMessage("§cUse: /" + label + " download <id>");
					return true;
				}

				final String id = args[1];
				// The lookup ignores case because entry() lower-cases the id the same way the keys
				// were stored.
				final DownloadEntry entry = config.entry(id).orElse(null);
				if (entry == null) {
					sender.sendMessage("§cID não encontrado: " + id);
					return true;
				}

				sender.sendMessage("§7Baixando §f" + entry.id() + "§7...");
				// Keeps the blocking download off the caller's thread; entry is a local, so the
				// task downloads the entry resolved here even if a reload happens meanwhile.
				plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
					final DownloadResult result = downloadService.download(entry);
					if (result.success()) {
						sender.sendMessage("§a" + result.message());
						sender.sendMessage("§7Salvo em: §f" + result.savedTo());
					} else {
						sender.sendMessage("§c" + result.message());
					}
				});
				return true;

			case "reload":
				// Reloading needs quaradex.reload in addition to the quaradex.use permission
				// checked above.
				if (!sender.hasPermission("quaradex.reload")) {
					sender.sendMessage("§cVocê não tem permissão para recarregar o QuaraDex.");
					return true;
				}

				plugin.reloadPluginHub();
				// Without reading these again, the executor would keep using the config and
				// service from before the reload.
				this.config = plugin.downloadConfig();
				this.downloadService = plugin.downloadService();
				sender.sendMessage("§aQuaraDex recarregado.");
				return true;

			default:
				sendHelp(sender, label);
				return true;
		}
	}

	private void sendHelp(final CommandSender sender, final String label) {
		sender.sendMessage("§aQuaraDex");
		sender.sendMessage("§7/" + label + " list");
		sender.sendMessage("§7/" + label + " download <id>");
		sender.sendMessage("§7/" + label + " reload");
	}

	@Override
	public List<String> onTabComplete(final CommandSender sender, final Command command, final String alias, final String[] args) {
		if (args.length == 1) {
			return filter(List.of("download", "list", "reload"), args[0]);
		}

		if (args.length == 2 && args[0].equalsIgnoreCase("download")) {
			// The keys are the lower-cased ids, so suggestions appear in lower case even when the
			// config wrote them otherwise.
			return filter(new ArrayList<>(config.entries().keySet()), args[1]);
		}

		return Collections.emptyList();
	}

	/**
	 * Returns a case-insensitive prefix match that keeps each item's casing and order. For
	 * example, "D" against download, list, reload returns only download, and an empty input
	 * returns all three.
	 */
	private List<String> filter(final List<String> items, final String input) {
		final String lower = input.toLowerCase(Locale.ROOT);
		final List<String> out = new ArrayList<>();

		for (String item : items) {
			if (item.toLowerCase(Locale.ROOT).startsWith(lower)) {
				out.add(item);
			}
		}

		return out;
	}
}
