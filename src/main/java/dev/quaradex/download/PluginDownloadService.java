/*
 * Downloads one configured entry into a file under the server's world container, after several
 * checks. The URL must be http or https with a host, the host must match the allowed domains, the
 * path must end in .jar, and the resolved target must stay inside that folder. The body goes first
 * to a temp file and is then moved over the target. Size is capped by the configured byte limit,
 * both from Content-Length and while streaming. Each failure, including I/O errors, comes back as
 * a DownloadResult and is not thrown.
 */
package dev.quaradex.download;

import dev.quaradex.config.DownloadConfig;
import dev.quaradex.config.DownloadEntry;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Locale;

import org.bukkit.plugin.java.JavaPlugin;

public final class PluginDownloadService {
	private final JavaPlugin plugin;
	private final DownloadConfig config;

	public PluginDownloadService(final JavaPlugin plugin, final DownloadConfig config) {
		this.plugin = plugin;
		this.config = config;
	}

	public DownloadResult download(final DownloadEntry entry) {
		final URI uri;
		try {
			// URI.create throws IllegalArgumentException on malformed syntax, which becomes a
			// failed result here.
			uri = URI.create(entry.url());
		} catch (IllegalArgumentException ex) {
			return DownloadResult.fail("URL inválida: " + ex.getMessage());
		}

		if (!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme())) {
			return DownloadResult.fail("A URL precisa usar http ou https.");
		}

		final String host = uri.getHost();
		if (host == null || host.isBlank()) {
			return DownloadResult.fail("A URL não tem host válido.");
		}

		if (!isAllowedHost(host)) {
			return DownloadResult.fail("Host não permitido: " + host);
		}

		// The check applies to the configured path, not the URL, and ignores case, so
		// "plugins/X.JAR" passes.
		if (!entry.path().toLowerCase(Locale.ROOT).endsWith(".jar")) {
			return DownloadResult.fail("Por enquanto o QuaraDex só aceita arquivos .jar.");
		}

		final Path serverRoot = plugin.getServer().getWorldContainer().toPath().toAbsolutePath().normalize();
		// Normalising removes ".." before the containment check. For example, root /srv with
		// "../other/a.jar" normalises to /other/a.jar, which fails startsWith.
		final Path target = serverRoot.resolve(entry.path()).normalize();
		if (!target.startsWith(serverRoot)) {
			return DownloadResult.fail("O path configurado sai da pasta do servidor.");
		}

		try {
			// An existing file with overwrite off fails before any network request is made.
			if (Files.exists(target) && !entry.overwrite()) {
				return DownloadResult.fail("O arquivo já existe e overwrite está desativado: " + target);
			}

			final Path parent = target.getParent();
			if (parent != null) {
				Files.createDirectories(parent);
			}

			// The target is only replaced after the whole body passed the status and size checks.
			// The finally removes the temp file when the download or the move throws, and finds
			// nothing left after a successful move.
			final Path tempFile = Files.createTempFile("quaradex-", ".tmp");
			try {
				downloadToTemp(uri.toURL(), tempFile);
				Files.move(tempFile, target, StandardCopyOption.REPLACE_EXISTING);
			} finally {
				Files.deleteIfExists(tempFile);
			}

			return DownloadResult.ok("Download concluído com sucesso.", target);
		} catch (IOException ex) {
			plugin.getLogger().warning("Falha ao baixar " + entry.id() + ": " + ex.getMessage());
			return DownloadResult.fail("Erro no download: " + ex.getMessage());
		}
	}

	private boolean isAllowedHost(final String host) {
		// An empty allowed-domains list permits any host.
		if (config.allowedDomains().isEmpty()) {
			return true;
		}

		final String lowerHost = host.toLowerCase(Locale.ROOT);
		for (String allowed : config.allowedDomains()) {
			final String domain = allowed.toLowerCase(Locale.ROOT);
			// Matches the domain itself or one of its subdomains. With example.org,
			// cdn.example.org passes but badexample.org fails, because the suffix must include the
			// dot.
			if (lowerHost.equals(domain) || lowerHost.endsWith("." + domain)) {
				return true;
			}
		}

		return false;
	}

	private void downloadToTemp(final URL url, final Path tempFile) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(20000);
		connection.setInstanceFollowRedirects(true);
		connection.setRequestProperty("User-Agent", config.userAgent());

		try {
			final int responseCode = connection.getResponseCode();
			// Any non-2xx status becomes an IOException, which download() catches and reports.
			if (responseCode < 200 || responseCode >= 300) {
				throw new IOException("HTTP " + responseCode);
			}

			final long contentLength = connection.getContentLengthLong();
			// getContentLengthLong returns -1 when the length is unknown, so this early check only
			// covers an announced positive length; the loop below enforces the cap in every case.
			if (contentLength > 0L && contentLength > config.maxDownloadBytes()) {
				throw new IOException("Arquivo maior do que o limite permitido.");
			}

			long total = 0L;
			// Opens without CREATE, so it relies on createTempFile having made the file already.
			try (InputStream in = new BufferedInputStream(connection.getInputStream()); OutputStream out = Files.newOutputStream(tempFile, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
				final byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					total += read;
					// Counting before writing means a chunk that crosses the limit throws before
					// any of it reaches the temp file.
					if (total > config.maxDownloadBytes()) {
						throw new IOException("Arquivo maior do que o limite permitido.");
					}
					out.write(buffer, 0, read);
				}
			}
		} finally {
			// Runs after success and after every exception above.
			connection.disconnect();
		}
	}
}
