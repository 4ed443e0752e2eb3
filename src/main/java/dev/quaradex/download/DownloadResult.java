/*
 * Outcome of one download attempt: success flag, message for the sender, and saved path, which
 * fail() leaves null.
 */
package dev.quaradex.download;

import java.nio.file.Path;

public record DownloadResult(boolean success, String message, Path savedTo) {
	public static DownloadResult ok(final String message, final Path savedTo) {
		return new DownloadResult(true, message, savedTo);
	}

	public static DownloadResult fail(final String message) {
		return new DownloadResult(false, message, null);
	}
}
