/*
 * Serves files from the engine's lookup directories for request paths ending in a known file
 * extension. The single route splits the path into directory, base name, extension and trailing
 * part. on_show_path rebuilds a relative path, skips any that could leave a lookup directory, and
 * tries each directory in order until a file opens. A found file is returned as an open stream
 * with content type, ETag and cache headers set. When the client's If-Modified-Since or
 * If-None-Match matches, a 304 is sent instead. Null is returned when no directory yields the
 * file.
 */
package fad.web_engine.controller;

import fad.util.StringUtil;
import fad.util.SystemUtil;
import fad.util.io.Files;
import fad.web_engine.Mime_type;
import fad.web_engine.Route;
import fad.web_engine.Route_base;
import fad.web_engine.Web_engine_base;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import galteza.text.CharsMatcher;

import wt_kit.Web_request;
import wt_kit.Web_response;

/**
 * Class to serve static files found in the engine's lookup directories.
 */
@SuppressWarnings("JavadocReference")
public class Static_file_controller
		extends Controller_base {

	public Static_file_controller(final Web_engine_base web_engine_base) {
		super(web_engine_base);
	}

	@Override
	protected Collection<Route_base> child_routes() {
		final List<Route_base> routes = new ArrayList<>();

		String extensions = StringUtil.implode(file_extensions(), ",");
		final Route route = new Route(String.format("/(**)/*.{%s}*", extensions));
		route.callback((final Web_request request, final Web_response response) -> {
			return on_show_path(request, response, request.route_param(0), request.route_param(1),
					request.route_param(2), request.route_param(3));
		});

		routes.add(route);
		return routes;
	}

	private Optional<Date> if_modified_since(final Web_request request) {
		final Optional<String> if_modified_since = request.header_value("If-Modified-Since");
		Optional<Date> optional = Optional.empty();
		if (if_modified_since.isPresent()) {
			// Only equality with the file's modification time is tested later, so the parsed date
			// must match exactly, not merely be later.
			optional = Optional.of(engine().parse_date(if_modified_since.get()));
		}
		return optional;
	}

	protected Object on_show_path( // -
			@SuppressWarnings("CType") final Web_request request, @SuppressWarnings("CType") final Web_response response,
			final String part1, final String part2, final String part3, final String part4) {
		// Rebuilds the path from the four captures: "/css", "main", "css", "" give
		// "/css/main.css". The trim below turns this into "css/main.css", so it resolves relative
		// to each lookup directory.
		final String concat_path =
				part1.concat("/").concat(part2)
						.concat(".")
						.concat(part3)
						.concat(part4);
		final String remove_leading_slashes = CharsMatcher.character('/').trim_leading_from(concat_path).toString();

		final Optional<Date> if_modified_since = if_modified_since(request);

		for (final Path possible_path : engine().lookup_directories()) {
			// The path is built in the lookup directory's own file system, so directories inside
			// archives resolve too. normalize folds inner ".." but keeps leading ones, which the
			// check below rejects.
			final Path relative = possible_path.getFileSystem().getPath(remove_leading_slashes).normalize();
			if (!stays_within_base(relative)) {
				continue;
			}
			final Path resolved = possible_path.resolve(relative);

			URI uri = resolved.toUri();
			final InputStream asset_stream = null;
			try {
				// URLDecoder turns '+' into a space, so every plus is escaped first to
				// survive decoding.
				final String fixed = URLDecoder.decode(resolved.toUri().toURL().toExternalForm().replace("+", "%2B"));

				final URL url = new URL(fixed);

				URLConnection conn = url.openConnection();

				// From here this method owns the stream. Each 304 branch closes it first, and on
				// success it is returned open for the caller to close.
				final InputStream asset_stream1 = conn.getInputStream();

				// URLConnection reports 0 when the time is unknown, and that 0 then serves as both
				// the compared date and the ETag "0".
				final long last_modified_long = conn.getLastModified();
				final Date last_modified_date = new Date(conn.getLastModified());
				if (// -
				if_modified_since.isPresent() // -
						&& if_modified_since.get().compareTo(last_modified_date) == 0) {
					asset_stream1.close();
					response.status_code(304);
					return "";
				}

				Optional<String> mime_type = Mime_type.mime_type_for_file_extension(Files.getExtension(uri.toASCIIString()));
				if (!mime_type.isPresent()) {
					// One more try with the requested extension.
					mime_type = Mime_type.mime_type_for_file_extension(part3);
				}
				if (mime_type.isPresent()) {
					response.header("Content-Type", mime_type.get());
				}

				// An absent header becomes "", which never equals a decimal timestamp, so it
				// cannot trigger a 304.
				final String request_etag = request.header_value("If-None-Match").orElse("");
				// the last modification time serves as etag
				final String response_etag = String.valueOf(last_modified_long);

				if (request_etag.equals(response_etag)) {
					asset_stream1.close();
					response.status_code(304);

					return null;
				}
				response.header("ETag", response_etag);

				if (SystemUtil.IDE_MODE) {
					response.header("Cache-Control", "no-cache");
				} else {
					// HTTP 1.1
					response.header("Cache-Control", "max-age=3600");
				}

				return asset_stream1;
			} catch (final FileNotFoundException e) {
				// "swallow" until data is found
			} catch (final IOException e) {
				// Any other I/O failure ends the search instead of moving on to the next
				// directory.
				throw new RuntimeException(e);
			}
		}

		// Reached when every directory was either skipped by the path check or lacked the file.
		return null;
	}

	protected Set<String> file_extensions() {
		return Mime_type.file_extensions();
	}

	private static boolean stays_within_base(final Path relative) {
		// Rejects paths that resolve() would use in place of the base, such as "/etc" or a drive
		// root.
		if (relative.isAbsolute() || relative.getRoot() != null) {
			return false;
		}
		for (final Path name : relative) {
			final String segment = name.toString();
			final String decoded;
			try {
				// Segments are decoded too because the resolved path is URL-decoded again later:
				// "%2e%2e" would become ".." and "a%2Fb" would gain a separator. A malformed
				// escape such as "%zz" makes decode throw, and the path is refused.
				decoded = URLDecoder.decode(segment);
			} catch (final IllegalArgumentException e) {
				return false;
			}
			if (segment.equals("..") || decoded.equals("..") || decoded.equals(".")
					|| decoded.indexOf('/') >= 0 || decoded.indexOf('\\') >= 0) {
				return false;
			}
		}
		return true;
	}

	public static void main(final String[] args) {
		try {
			final String jar_uri = "file:///Users/user/Downloads/dist-2/sample-app/21956/5.2.21.21956/osx/Sample%20App.app/Contents/MacOS/lib/app.jar";

			File file = new File(new URI(jar_uri));
			Path path = file.toPath();

			// Opens a jar as a zip file system and reads one entry through the same URL round trip
			// that on_show_path uses, printing the decoded URL, the path and the URL.
			java.nio.file.FileSystem file_system = FileSystems.newFileSystem(new File(new URI(jar_uri)).toPath(), (ClassLoader) null);
			Path js_path = file_system.getPath("/sample/app/share/comparison/js/jquery.js");

			String fixed = URLDecoder.decode(js_path.toUri().toURL().toExternalForm());
			System.out.println(fixed);
			URL url = new URL(fixed);
			url.openConnection().getInputStream();

			System.out.println(js_path);
			System.out.println(url);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
