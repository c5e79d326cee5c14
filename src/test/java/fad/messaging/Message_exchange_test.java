/*
 * Checks the message round trip between a client and a server that each hold their own generated
 * PGP key pair. In the first test a loopback HTTP server decrypts the posted request with the
 * server's pair, wraps the plaintext in an answer element, then signs it with the server's key and
 * encrypts it for the client. The client signs and encrypts with PGPHandler, posts through
 * PlainHttpMessageHandler, and decrypts and verifies the reply. The second test runs the same two
 * directions without HTTP, with non-ASCII text. The third expects an IOException from a port where
 * nothing listens.
 */
package fad.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import fad.pgp.KeysGenerator;
import fad.pgp.NativeGPGUtil;
import fad.pgp.PGPHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * A message is encrypted for the server (as IMA_msg_handler does it), sent over HTTP by a
 * messaging handler, and the server's signed and encrypted answer is read, decrypted and verified.
 */
public class Message_exchange_test {

	@Test
	public void encrypted_message_and_signed_answer_over_http() throws Exception {
		// The server's pair decrypts requests and signs answers; the client's pair signs requests
		// and decrypts answers.
		final KeysGenerator.GPGKeyPair server = KeysGenerator.generateGPGKeyPair("IMAServer", "server@example.org");
		final KeysGenerator.GPGKeyPair client = KeysGenerator.generateGPGKeyPair("Makler", "makler@example.org");
		final NativeGPGUtil gpg = new NativeGPGUtil();

		// the server: decrypts the request and answers signed and encrypted for the client
		final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler runs on the server's own thread for each request posted to /msg.
		http.createContext("/msg", exchange -> {
			final String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The plaintext returned is the request's inner XML, so the answer becomes the request
			// element wrapped in an answer element.
			final String plain = gpg.decrypt(request, server.publicKey(), server.secretKey(), "");
			byte[] answer;
			try {
				answer = gpg.sign_and_encrypt("<answer>" + plain + "</answer>", client.publicKey(), "Makler",
						server.publicKey(), server.secretKey(), "", "IMAServer").getBytes(StandardCharsets.UTF_8);
			} catch (final Exception e) {
				// HttpHandler.handle may throw only IOException, so the checked exception of
				// sign_and_encrypt is wrapped.
				throw new IOException(e);
			}
			exchange.getResponseHeaders().add("Content-Type", "application/evvemex.msg+xml");
			// The byte count is given as the length, so the body is sent with a fixed length and
			// must be exactly that many bytes.
			exchange.sendResponseHeaders(200, answer.length);
			// Closing the body stream ends the exchange.
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		http.start();
		// The finally block stops the server even when an assertion fails; stop(0) waits for no
		// running exchanges.
		try {
			final PGPHandler pgp = new PGPHandler();
			final String request = pgp.sign_and_encrypt("<request>4711</request>", server.publicKey(), client.publicKey(), client.secretKey());
			// The encrypted request is ASCII-armored text, which the HTTP handler can send as a
			// string.
			assertTrue(request.startsWith("-----BEGIN PGP MESSAGE-----"));

			final PlainHttpMessageHandler handler = new PlainHttpMessageHandler();
			// Port 0 above let the system pick a free port, which is read back from the bound
			// address.
			handler.setDestinationURL("http://127.0.0.1:" + http.getAddress().getPort() + "/msg");
			// trim drops the whitespace around the armored reply before it is decrypted.
			final String answer = handler.message(request).trim();

			// Verifying against the server's public key proves that the server signed the answer.
			assertEquals("<answer><request>4711</request></answer>",
					pgp.decrypt_and_verify(answer, client.publicKey(), client.secretKey(), server.publicKey()).trim());
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void signed_request_and_answer_with_umlauts() throws Exception {
		final KeysGenerator.GPGKeyPair server = KeysGenerator.generateGPGKeyPair("IMAServer", "server@example.org");
		final KeysGenerator.GPGKeyPair client = KeysGenerator.generateGPGKeyPair("Makler", "makler@example.org");
		final NativeGPGUtil gpg = new NativeGPGUtil();
		final PGPHandler pgp = new PGPHandler();

		// the server takes the request only when the client signed it
		final String request = pgp.sign_and_encrypt("<request>Müller</request>", server.publicKey(), client.publicKey(), client.secretKey());
		// The server accepts the request only if the signature checks against the client's public
		// key.
		final String plain = gpg.decrypt_and_verify(request, server.publicKey(), server.secretKey(), "", client.publicKey());
		assertEquals("<request>Müller</request>", plain.trim());

		final String answer = gpg.sign_and_encrypt("<answer>Jürgen Müller</answer>", client.publicKey(), "Makler",
				server.publicKey(), server.secretKey(), "", "IMAServer");
		// The umlauts must survive signing, encryption and armoring in both directions.
		assertEquals("<answer>Jürgen Müller</answer>",
				pgp.decrypt_and_verify(answer, client.publicKey(), client.secretKey(), server.publicKey()).trim());
	}

	@Test(expected = IOException.class)
	public void refused_connection() throws Exception {
		final int port;
		// The socket only reserves a free port; closing it leaves nothing listening there, so the
		// connect is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		final PlainHttpMessageHandler handler = new PlainHttpMessageHandler();
		handler.setDestinationURL("http://127.0.0.1:" + port + "/msg");
		// The refused connection surfaces as the IOException the annotation expects.
		handler.message("<request/>");
	}
}
