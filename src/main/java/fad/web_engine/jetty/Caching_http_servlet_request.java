/*
 * Wraps a servlet request so its body can be read more than once. On the first getInputStream call
 * the whole body is copied into memory. Every call then returns a new stream positioned at the
 * start of that copy. Chunked bodies bypass the cache and come straight from the wrapped request.
 */
package fad.web_engine.jetty;

import fad.util.io.Streams;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class Caching_http_servlet_request
		extends HttpServletRequestWrapper {

	private byte[] cached_bytes;

	Caching_http_servlet_request(final HttpServletRequest request) {
		super(request);
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		// Chunked bodies are passed through without buffering, so this wrapper does not make them
		// replayable.
		if ("chunked".equals(((HttpServletRequest) super.getRequest()).getHeader("Transfer-Encoding"))) {
			return super.getInputStream();
		}

		if (cached_bytes == null) {
			// first cache the content
			cache_input_stream();
		}

		// create a new input stream from the cached request
		return new Cached_servlet_input_stream();
	}

	private void cache_input_stream() throws IOException {
		// read the original payload into the cached_bytes array
		this.cached_bytes = Streams.copyToByteArray(super.getInputStream());
	}

	private class Cached_servlet_input_stream
			extends ServletInputStream {

		private ByteArrayInputStream byte_array_input_stream;

		public Cached_servlet_input_stream() {
			// create a new input stream from the cached request
			this.byte_array_input_stream = new ByteArrayInputStream(cached_bytes);
		}

		@Override
		public int read() {
			return this.byte_array_input_stream.read();
		}

		@Override
		public int available() {
			return this.byte_array_input_stream.available();
		}

		@Override
		public boolean isFinished() {
			return available() <= 0;
		}

		@Override
		public boolean isReady() {
			return available() >= 0;
		}

		@Override
		public void setReadListener(final ReadListener listener) {}
	}

}
