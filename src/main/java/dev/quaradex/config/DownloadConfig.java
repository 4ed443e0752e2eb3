/*
 * Reads the settings and downloads sections of the plugin config into one record shared by the
 * command and the download service. Allowed domains are trimmed, lower-cased, stripped of blanks
 * and de-duplicated. Each complete download entry becomes a DownloadEntry keyed by its lower-cased
 * id, so lookups through entry() ignore case.
 */
package dev.quaradex.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

public record DownloadConfig(List<String> allowedDomains, long maxDownloadBytes, boolean defaultOverwrite, Map<String, DownloadEntry> entries, String userAgent) {
	public static DownloadConfig load(final JavaPlugin plugin) {
		plugin.saveDefaultConfig();

		final List<String> allowedDomains = plugin.getConfig().getStringList("settings.allowed-domains").stream().filter(Objects::nonNull).map(String::trim).filter(s -> !s.isBlank()).map(String::toLowerCase).distinct().collect(Collectors.toList());

		final long maxDownloadMb = plugin.getConfig().getLong("settings.max-download-mb", 50L);
		// Values below 1 are raised to 1 before converting megabytes to bytes. For example, 0 or
		// -5 gives 1048576 bytes, and the default 50 gives 52428800.
		final long maxDownloadBytes = Math.max(1L, maxDownloadMb) * 1024L * 1024L;
		final boolean defaultOverwrite = plugin.getConfig().getBoolean("settings.default-overwrite", false);
		final String userAgent = plugin.getConfig().getString("settings.user-agent", "QuaraDex/0.1");

		final Map<String, DownloadEntry> entries = new LinkedHashMap<>();
		final ConfigurationSection section = plugin.getConfig().getConfigurationSection("downloads");

		if (section != null) {
			for (String id : section.getKeys(false)) {
				final ConfigurationSection entrySection = section.getConfigurationSection(id);
				if (entrySection == null) {
					continue;
				}

				final String url = entrySection.getString("url", "").trim();
				final String path = entrySection.getString("path", "").trim();
				// An entry without its own overwrite flag inherits settings.default-overwrite.
				final boolean overwrite = entrySection.getBoolean("overwrite", defaultOverwrite);

				if (url.isBlank() || path.isBlank()) {
					plugin.getLogger().warning("Ignoring download entry '" + id + "' because url/path is missing.");
					continue;
				}

				// Ids that differ only in case share one key, so the later entry replaces the
				// earlier one; the record keeps the id as written for display.
				entries.put(id.toLowerCase(Locale.ROOT), new DownloadEntry(id, url, path, overwrite));
			}
		}

		return new DownloadConfig(allowedDomains, maxDownloadBytes, defaultOverwrite, entries, userAgent);
	}

	public Optional<DownloadEntry> entry(final String id) {
		// A null id returns empty instead of failing in toLowerCase.
		if (id == null) {
			return Optional.empty();
		}
		return Optional.ofNullable(entries.get(id.toLowerCase(Locale.ROOT)));
	}
}
