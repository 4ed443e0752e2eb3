/*
 * One configured download: id, source URL, target path, overwrite flag.
 */
package dev.quaradex.config;

public record DownloadEntry(String id, String url, String path, boolean overwrite) {}
