package fad.web_engine;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The content types of the files the web engine serves, by file extension.
 */
public final class Mime_type {

	private static final Map<String, String> TYPES = new LinkedHashMap<>();

	static {
		TYPES.put("html", "text/html");
		TYPES.put("htm", "text/html");
		TYPES.put("xhtml", "application/xhtml+xml");
		TYPES.put("css", "text/css");
		TYPES.put("js", "application/javascript");
		TYPES.put("map", "application/json");
		TYPES.put("json", "application/json");
		TYPES.put("xml", "application/xml");
		TYPES.put("xsl", "application/xml");
		TYPES.put("svg", "image/svg+xml");
		TYPES.put("txt", "text/plain");
		TYPES.put("csv", "text/csv");
		TYPES.put("png", "image/png");
		TYPES.put("gif", "image/gif");
		TYPES.put("jpg", "image/jpeg");
		TYPES.put("jpeg", "image/jpeg");
		TYPES.put("ico", "image/x-icon");
		TYPES.put("webp", "image/webp");
		TYPES.put("pdf", "application/pdf");
		TYPES.put("zip", "application/zip");
		TYPES.put("woff", "font/woff");
		TYPES.put("woff2", "font/woff2");
		TYPES.put("ttf", "font/ttf");
		TYPES.put("otf", "font/otf");
		TYPES.put("eot", "application/vnd.ms-fontobject");
		TYPES.put("mp3", "audio/mpeg");
		TYPES.put("mp4", "video/mp4");
	}

	private Mime_type() {}

	/** The type for an extension such as "css" (with or without its dot). */
	public static Optional<String> mime_type_for_file_extension(final String extension) {
		if (extension == null) return Optional.empty();
		String ext = extension.trim().toLowerCase(Locale.ROOT);
		if (ext.startsWith(".")) ext = ext.substring(1);
		return Optional.ofNullable(TYPES.get(ext));
	}

	/**
	 * The type for the extension of a path or URI ("a/b.css?x" gives text/css); a bare extension
	 * ("json") works too. Null when the extension is unknown.
	 */
	public static String mime_type_from_path(final String path) {
		if (path == null) return null;
		String p = path;
		final int query = p.indexOf('?');
		if (query >= 0) p = p.substring(0, query);
		final int fragment = p.indexOf('#');
		if (fragment >= 0) p = p.substring(0, fragment);
		p = p.substring(p.lastIndexOf('/') + 1);
		final String extension = p.substring(p.lastIndexOf('.') + 1);
		return mime_type_for_file_extension(extension).orElse(null);
	}

	public static Set<String> file_extensions() {
		return Collections.unmodifiableSet(TYPES.keySet());
	}
}
