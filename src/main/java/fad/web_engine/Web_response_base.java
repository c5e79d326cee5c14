package fad.web_engine;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import wt_kit.Web_request;
import wt_kit.Web_response;

/**
 * Gives a response its writer (on output_stream()) and keeps request parameters for the next
 * request of a session.
 */
public abstract class Web_response_base
		implements Web_response {

	/** The session attribute under which with_params keeps the parameters. */
	public static final String OLD_PARAMS = "__old_params";

	private PrintWriter writer;

	protected Web_response_base() {
		super();
	}

	@Override
	public synchronized PrintWriter writer() throws IOException {
		if (writer == null) {
			writer = new PrintWriter(new OutputStreamWriter(output_stream(), charset()), false);
		}
		return writer;
	}

	/** Writes out what went into writer() so far; the engine calls this when a request is done. */
	public synchronized void flush_writer() {
		if (writer != null) {
			writer.flush();
		}
	}

	/** The charset named by the content type, UTF-8 by default. */
	protected Charset charset() {
		final String content_type = content_type_string().orElse("");
		final int at = content_type.toLowerCase(Locale.ROOT).indexOf("charset=");
		if (at >= 0) {
			String name = content_type.substring(at + "charset=".length()).trim();
			final int end = name.indexOf(';');
			if (end >= 0) name = name.substring(0, end).trim();
			name = name.replace("\"", "");
			try {
				return Charset.forName(name);
			} catch (final IllegalArgumentException e) {
				// unknown charset: UTF-8
			}
		}
		return StandardCharsets.UTF_8;
	}

	@Override
	public Web_response with_params(final Web_request request) {
		final Map<String, List<String>> params = new HashMap<>();
		for (final Map.Entry<String, List<String>> entry : request.query_params().entrySet()) {
			params.put(entry.getKey(), new ArrayList<>(entry.getValue()));
		}
		request.session().attribute(OLD_PARAMS, params);
		return this;
	}

	@Override
	public Web_response with_params(final Web_request request, final String key, final String value) {
		with_params(request);
		final Map<String, List<String>> params = request.session().attribute(OLD_PARAMS);
		final List<String> values = new ArrayList<>();
		values.add(value);
		params.put(key, values);
		return this;
	}
}
