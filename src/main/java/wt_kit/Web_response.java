package wt_kit;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Optional;

/**
 * The answer to a Web_request: status, headers and the body, written through output_stream() or
 * writer().
 */
public interface Web_response {

	/** Thrown by a route callback when the thing that the request names doesn't exist: 404. */
	class Not_found_exception
			extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public Not_found_exception() {
			super("not found");
		}

		public Not_found_exception(final String what) {
			super(what);
		}
	}

	OutputStream output_stream() throws IOException;

	/** A writer on output_stream() in the response's charset (UTF-8 unless the content type names one). */
	PrintWriter writer() throws IOException;

	Web_response encoding(String charset_name);

	Web_response content_type_string(String content_type);

	Optional<String> content_type_string();

	Optional<Integer> status_code();

	Web_response status_code(int code);

	Web_response redirect(String new_uri) throws IOException;

	Optional<String> header(String key);

	void header(String key, String value);

	boolean has_written_to();

	boolean is_closed();

	/**
	 * Keeps the request's parameters in its session, so the request that follows this response
	 * (a redirect) sees them again.
	 */
	Web_response with_params(Web_request request);

	/** As with_params(request), with one parameter set to the given value. */
	Web_response with_params(Web_request request, String key, String value);
}
