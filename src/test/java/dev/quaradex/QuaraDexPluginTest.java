/*
 * Exercises the QuaraDex plug-in end to end through ConsoleServer. Before each test, a loopback
 * HttpServer starts on a free port, and a config.yml written into the temporary server folder
 * points the download URLs at it. Tests enable the server and send command lines as a sender that
 * records every message and the thread it arrived on. They then compare the recorded lines, the
 * log or the files written. run() waits for queued async work before returning, so assertions also
 * see messages from downloads that finish off the calling thread.
 */
package dev.quaradex;

import static java.util.Map.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Handler;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.logging.Logger;

import org.bukkit.ConsoleServer;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuaraDexPluginTest {
	/**
	 * Beta is listed before alpha so the list test can show that config order is kept rather than
	 * sorted. writeConfig replaces each "U/" with the local server's base URL.
	 */
	private static final String CONFIG = """
			settings:
			  user-agent: Teste/1
			downloads:
			  Beta: {url: 'U/beta.jar', path: plugins/beta.jar}
			  alpha: {url: 'U/alpha.jar', path: plugins/sub/alpha.jar}
			""";

	@TempDir
	Path dir;
	private final List<String> messages = new ArrayList<>();
	private Thread messageThread;
	/**
	 * Mutable so that a test can take permissions away; both start granted.
	 */
	private final Set<String> permissions = new HashSet<>(Set.of("quaradex.use", "quaradex.reload"));
	private final CommandSender sender = new CommandSender() {
		@Override
		public void sendMessage(final String message) {
			messages.add(message);
			// Kept so that a test can check which thread delivered the last message.
			messageThread = Thread.currentThread();
		}

		@Override
		public boolean hasPermission(final String permission) {
			return permissions.contains(permission);
		}
	};
	private HttpServer http;
	private String userAgent;
	private ConsoleServer server;

	@BeforeEach
	void serve() throws IOException {
		// Port 0 lets the system pick a free port, which is read back later through getAddress().
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", exchange -> {
			userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
			final String path = exchange.getRequestURI().getPath();
			// Paths starting with /big get 1 MiB plus one byte (1048577), one byte over
			// max-download-mb: 1 in downloadRules. Every other path is echoed as the body, so a
			// saved file holds its own URL path, e.g. "/alpha.jar".
			final byte[] body = path.startsWith("/big") ? new byte[1024 * 1024 + 1] : path.getBytes(StandardCharsets.UTF_8);
			// A length of 0 makes HttpServer send a chunked response with no Content-Length, so
			// the "chunked" paths test the size limit when the size is not known in advance. Only
			// /missing.jar gets a 404.
			exchange.sendResponseHeaders(path.equals("/missing.jar") ? 404 : 200, path.contains("chunked") ? 0 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		http.start();
	}

	@AfterEach
	void stop() {
		http.stop(0);
	}

	private void writeConfig(final String yaml) throws IOException {
		Files.createDirectories(dir.resolve("plugins/QuaraDex"));
		Files.writeString(dir.resolve("plugins/QuaraDex/config.yml"), yaml.replace("U/", "http://localhost:" + http.getAddress().getPort() + "/"));
	}

	private void enable(final String yaml) throws Exception {
		writeConfig(yaml);
		server = new ConsoleServer(dir.toFile());
		server.enable();
	}

	private List<String> run(final String line) {
		messages.clear();
		server.dispatchCommand(sender, line);
		// The empty task goes onto ConsoleServer's single-thread executor after any task the
		// command queued. Once it completes, those tasks have run and their messages are in the
		// list.
		final CompletableFuture<Void> done = new CompletableFuture<>();
		server.getScheduler().runTaskAsynchronously(null, () -> done.complete(null));
		done.join();
		return List.copyOf(messages);
	}

	@Test
	void enableWritesTheDefaultConfigAndStopDisables() throws Exception {
		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		final Handler handler = new StreamHandler(log, new SimpleFormatter());
		// Attached before enable so that the enable log line is caught.
		Logger.getLogger("QuaraDex").addHandler(handler);
		server = new ConsoleServer(dir.toFile());
		server.enable();
		assertTrue(Files.exists(dir.resolve("plugins/QuaraDex/config.yml")));
		// No config.yml exists before enable, so the default is saved, and it holds no download
		// entries, as the "0 download entries" log line also shows.
		assertEquals(List.of("§eNenhum download configurado ainda."), run("/quaradex list"));
		server.disable();
		Logger.getLogger("QuaraDex").removeHandler(handler);
		// StreamHandler buffers its output, so it must be flushed before the log bytes are read.
		handler.flush();
		assertTrue(log.toString().contains("QuaraDex enabled with 0 download entries."));
		assertTrue(log.toString().contains("QuaraDex disabled."));
	}

	@Test
	void helpForNoArgumentsAndAnUnknownSubcommand() throws Exception {
		enable(CONFIG);
		final List<String> help = List.of("§aQuaraDex", "§7/QuaraDex list", "§7/QuaraDex download <id>", "§7/QuaraDex reload");
		// The mixed-case command name still resolves, and the bare command and an unknown
		// subcommand both give the same four help lines.
		assertEquals(help, run("QuaraDex"));
		assertEquals(help, run("QuaraDex nada"));
	}

	@Test
	void listShowsTheEntriesInConfigOrder() throws Exception {
		enable(CONFIG);
		assertEquals(List.of("§aDownloads configurados:", "§7- §fBeta §8-> §7plugins/beta.jar", "§7- §falpha §8-> §7plugins/sub/alpha.jar"), run("quaradex list"));
	}

	@Test
	void downloadSavesTheServedBytesWithTheUserAgent() throws Exception {
		enable(CONFIG);
		final Path target = dir.resolve("plugins/sub/alpha.jar");
		// plugins/sub does not exist beforehand, so a passing download shows that missing parent
		// folders are created.
		assertEquals(List.of("§7Baixando §falpha§7...", "§aDownload concluído com sucesso.", "§7Salvo em: §f" + target), run("quaradex download alpha"));
		assertEquals("/alpha.jar", Files.readString(target));
		assertEquals("Teste/1", userAgent);
		// The last message came from a thread other than the test's, so the download did not run
		// on dispatchCommand's caller.
		assertNotEquals(Thread.currentThread(), messageThread);
	}

	@Test
	void reloadRereadsTheConfig() throws Exception {
		enable(CONFIG);
		// Changes only the file on disk; after reload, list shows gamma alone, so the old entries
		// are dropped rather than merged.
		writeConfig("downloads: {gamma: {url: 'U/g.jar', path: g.jar}}");
		assertEquals(List.of("§aQuaraDex recarregado."), run("quaradex reload"));
		assertEquals(List.of("§aDownloads configurados:", "§7- §fgamma §8-> §7g.jar"), run("quaradex list"));
	}

	@Test
	void commandsNeedTheirPermissions() throws Exception {
		enable(CONFIG);
		// This config would empty the list if it were loaded. The list still giving 3 lines
		// (header, Beta, alpha) shows that the denied reload did not reread it.
		writeConfig("downloads: {}");
		permissions.remove("quaradex.reload");
		assertEquals(List.of("§cVocê não tem permissão para recarregar o QuaraDex."), run("quaradex reload"));
		assertEquals(3, run("quaradex list").size());
		permissions.clear();
		assertEquals(List.of("§cVocê não tem permissão para usar o QuaraDex."), run("quaradex list"));
	}

	@Test
	void tabCompletesSubcommandsAndDownloadIds() throws Exception {
		enable(CONFIG);
		// The trailing space leaves an empty last argument, so every subcommand matches, in
		// alphabetical order.
		assertEquals(List.of("download", "list", "reload"), server.tabComplete(sender, "quaradex "));
		// Prefix matching ignores case.
		assertEquals(List.of("reload"), server.tabComplete(sender, "quaradex RE"));
		// Ids come back lowercased and in config order, not sorted.
		assertEquals(List.of("beta", "alpha"), server.tabComplete(sender, "quaradex download "));
		assertEquals(List.of("alpha"), server.tabComplete(sender, "quaradex download a"));
	}

	@Test
	void downloadRules() throws Exception {
		// The padded, mixed-case ' LocalHost ' still admits localhost, since the missing, big and
		// chunked cases reach the HTTP server.
		enable("""
				settings:
				  allowed-domains: [' LocalHost ', '0.0.1']
				  max-download-mb: 1
				downloads:
				  nourl: {path: a.jar}
				  nopath: {url: 'U/a.jar'}
				  ftp: {url: 'ftp://localhost/a.jar', path: a.jar}
				  nohost: {url: 'http:/a.jar', path: a.jar}
				  outside: {url: 'http://example.com/a.jar', path: a.jar}
				  zip: {url: 'U/a.zip', path: a.zip}
				  escape: {url: 'U/a.jar', path: ../a.jar}
				  keep: {url: 'U/a.jar', path: plugins/keep.jar}
				  Replace: {url: 'U/replace.jar', path: plugins/replace.jar, overwrite: true}
				  missing: {url: 'U/missing.jar', path: a.jar}
				  big: {url: 'U/big.jar', path: a.jar}
				  chunked: {url: 'U/big-chunked.jar', path: a.jar}
				  sub: {url: 'http://127.0.0.1:%d/sub.jar', path: plugins/sub.jar}
				""".formatted(http.getAddress().getPort()));
		// Both targets already exist, so only overwrite: true lets the Replace download through.
		Files.writeString(dir.resolve("plugins/keep.jar"), "old");
		Files.writeString(dir.resolve("plugins/replace.jar"), "old");
		final String tooBig = "§cErro no download: Arquivo maior do que o limite permitido.";
		final Map<String, String> rules = Map.ofEntries(
				entry("", "§cUse: /quaradex download <id>"),
				entry("nope", "§cID não encontrado: nope"),
				entry("nourl", "§cID não encontrado: nourl"),
				entry("nopath", "§cID não encontrado: nopath"),
				entry("ftp", "§cA URL precisa usar http ou https."),
				entry("nohost", "§cA URL não tem host válido."),
				entry("outside", "§cHost não permitido: example.com"),
				entry("zip", "§cPor enquanto o QuaraDex só aceita arquivos .jar."),
				entry("escape", "§cO path configurado sai da pasta do servidor."),
				entry("keep", "§cO arquivo já existe e overwrite está desativado: " + dir.resolve("plugins/keep.jar")),
				entry("missing", "§cErro no download: HTTP 404"),
				entry("big", tooBig),
				entry("chunked", tooBig),
				// 127.0.0.1 ends in ".0.0.1": a subdomain of an allowed domain by the rule.
				entry("sub", "§7Salvo em: §f" + dir.resolve("plugins/sub.jar")),
				entry("REPLACE", "§7Salvo em: §f" + dir.resolve("plugins/replace.jar")));
		// Map.ofEntries has no fixed iteration order, so each case must hold on its own; the id
		// serves as the failure label.
		rules.forEach((line, message) -> {
			// For the empty id the line is "quaradex download ", and split(" ") drops the trailing
			// empty string, so the command sees no id and answers with the usage line.
			final List<String> said = run("quaradex download " + line);
			// Only the last message is compared, e.g. "Salvo em" for a success that also printed
			// earlier lines.
			assertEquals(message, said.get(said.size() - 1), line);
		});
		// keep was refused because overwrite is off, so "old" remains. "REPLACE" matched the id
		// Replace despite the case and overwrote the file with the served path.
		assertEquals("old", Files.readString(dir.resolve("plugins/keep.jar")));
		assertEquals("/replace.jar", Files.readString(dir.resolve("plugins/replace.jar")));
	}
}
