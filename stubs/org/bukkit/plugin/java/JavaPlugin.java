// Stand-in for the Bukkit API, which no registry here serves.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public abstract class JavaPlugin {
	private Server server;
	private File dataFolder;
	private Logger logger;
	private Map<String, PluginCommand> commands;
	private ConfigurationSection config;

	public final void init(final Server server, final File dataFolder, final Logger logger, final Map<String, PluginCommand> commands) {
		this.server = server;
		this.dataFolder = dataFolder;
		this.logger = logger;
		this.commands = commands;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public Server getServer() {
		return server;
	}

	public Logger getLogger() {
		return logger;
	}

	public PluginCommand getCommand(final String name) {
		// Case-sensitive here, whereas Bukkit lowercases the name first.
		return commands.get(name);
	}

	public void saveDefaultConfig() {
		final File file = new File(dataFolder, "config.yml");
		if (file.exists()) {
			return;
		}
		try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
			dataFolder.mkdirs();
			Files.copy(in, file.toPath());
		} catch (IOException ex) {
			throw new UncheckedIOException("Could not save config.yml to " + file, ex);
		}
	}

	public ConfigurationSection getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}

	public void reloadConfig() {
		final File file = new File(dataFolder, "config.yml");
		Object root = null;
		if (file.exists()) {
			try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
				root = new Yaml().load(reader);
			} catch (IOException | YAMLException ex) {
				logger.severe("Cannot load " + file + ": " + ex.getMessage());
			}
		}
		// Unlike Bukkit, the bundled config.yml is not set as defaults, so keys missing from the
		// file fall back to each getter's own default.
		config = new ConfigurationSection(root instanceof Map ? (Map<?, ?>) root : Map.of());
	}
}
