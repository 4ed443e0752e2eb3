// Stand-in for the Minecraft server, which is not rebuilt: it loads the plug-in that plugin.yml names and runs
// console lines through its commands. Start: mvn -q compile exec:java [-Dexec.args=server-folder]
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class ConsoleServer implements Server, BukkitScheduler {
	private final File worldContainer;
	private final Map<String, PluginCommand> commands = new HashMap<>();
	private final ExecutorService async = Executors.newSingleThreadExecutor();
	private JavaPlugin plugin;

	public ConsoleServer(final File worldContainer) {
		this.worldContainer = worldContainer;
	}

	@Override
	public File getWorldContainer() {
		return worldContainer;
	}

	@Override
	public BukkitScheduler getScheduler() {
		return this;
	}

	@Override
	public void runTaskAsynchronously(final JavaPlugin plugin, final Runnable task) {
		async.execute(task);
	}

	/** Creates the plug-in that plugin.yml names, in plugins/&lt;name&gt;/ under the server folder, and enables it. */
	public void enable() throws Exception {
		final Map<String, Object> description;
		try (InputStream in = ConsoleServer.class.getResourceAsStream("/plugin.yml")) {
			description = new Yaml().load(in);
		}
		if (description.get("commands") instanceof Map) {
			((Map<?, ?>) description.get("commands")).keySet().forEach(name -> commands.put(String.valueOf(name).toLowerCase(Locale.ROOT), new PluginCommand()));
		}
		final String name = String.valueOf(description.get("name"));
		plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main"))).getDeclaredConstructor().newInstance();
		plugin.init(this, new File(worldContainer, "plugins/" + name), Logger.getLogger(name), commands);
		plugin.onEnable();
	}

	public void disable() {
		plugin.onDisable();
		async.shutdown();
	}

	/** Runs a command line such as "quaradex list" (a leading / allowed); false when no plug-in declares the command. */
	public boolean dispatchCommand(final CommandSender sender, final String line) {
		final String[] parts = line.replaceFirst("^/", "").split(" ");
		final PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
		if (command == null) {
			sender.sendMessage("Unknown command: " + parts[0]);
			return false;
		}
		command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
		return true;
	}

	/** What the command's tab completer suggests for the text typed before Tab. */
	public List<String> tabComplete(final CommandSender sender, final String text) {
		final String[] parts = text.replaceFirst("^/", "").split(" ", -1);
		final PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
		return command == null || parts.length == 1 ? List.of() : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
	}

	/** The console: each line is a command, a line ending in Tab prints the completions, "stop" or the end of input stops. */
	public static void main(final String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
		final ConsoleServer server = new ConsoleServer(new File(args.length > 0 ? args[0] : "run"));
		final CommandSender console = new CommandSender() {
			@Override
			public void sendMessage(final String message) {
				System.out.println(message.replaceAll("§.", ""));
			}

			@Override
			public boolean hasPermission(final String permission) {
				return true;
			}
		};
		server.enable();
		final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
			if (line.endsWith("\t")) {
				System.out.println(server.tabComplete(console, line.substring(0, line.length() - 1)));
			} else if (!line.isBlank()) {
				server.dispatchCommand(console, line.trim());
			}
		}
		server.disable();
	}
}
