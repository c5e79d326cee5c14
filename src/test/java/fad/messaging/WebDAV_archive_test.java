/*
 * Sends a document to a WebDAV archive server on loopback and reads it back, the way the sync
 * archive does. The server is started once for the class in a temporary folder whose credential
 * file holds one user, and is stopped after all tests. Each test builds a WebDAVHandler for the
 * archive path with that user and a chosen password. The first test makes the collection, puts and
 * resumes the document, patches and reads a property, lists sizes, and fetches the file. The
 * second expects a refused login.
 */
package fad.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ima.stub.webdav_archive.WebDAV_archive;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An archive goes to the WebDAV archive's stand-in on loopback and comes back, as the sync
 * archive does it: a folder made, a document put and resumed, its revision property patched and
 * read by PROPFIND, the document fetched; a wrong password is refused.
 */
public class WebDAV_archive_test {

	/**
	 * Namespace of the custom properties; property maps are keyed by namespace, then by property
	 * name.
	 */
	private static final String NS = "http://www.evvemex.net/sync";
	private static File folder;
	private static WebDAV_archive server;

	@BeforeClass
	public static void start() throws Exception {
		// One temporary folder, shared by both tests, holds the server's data and the local files.
		folder = Files.createTempDirectory("webdav").toFile();
		File data = new File(folder, "server");
		data.mkdirs();
		// Each line of the credential file is a user and password; the handler logs in as this
		// user.
		Files.writeString(new File(data, "users.properties").toPath(), "makler=geheim\n");
		server = new WebDAV_archive(data);
		// Port 0 binds any free port, which server.port() reports to the handler.
		server.start(0);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/**
	 * Credentials are registered for the URL's host and port, so every request of this handler
	 * authenticates.
	 */
	private static WebDAVHandler handler(String password) throws Exception {
		URL url = new URL("http://127.0.0.1:" + server.port() + "/archiv");
		WebDAVHandler handler = new WebDAVHandler(url);
		handler.addCredentials(url.getHost(), url.getPort(), null, null, "makler", password);
		return handler;
	}

	@Test
	public void a_document_is_archived_and_read_back() throws Exception {
		WebDAVHandler handler = handler("geheim");
		handler.mkcol("/");
		// The status code is the assertion message, so a failure shows what the server answered.
		assertTrue(String.valueOf(handler.getStatusCode()), handler.resSuccessful());

		File document = new File(folder, "vertrag.pdf");
		Files.writeString(document.toPath(), "%PDF Vertrag Meier");
		handler.put(document, "vertrag.pdf");
		assertTrue(handler.resSuccessful());
		// the rest of a longer revision is resumed from where the archive stands
		Files.writeString(document.toPath(), "%PDF Vertrag Meier, Seite 2");
		// With true, the put resumes: the archive already holds 18 bytes, and the result must be
		// the full 27-byte text that the listing and the fetch check below.
		handler.put(document, "vertrag.pdf", true);
		assertTrue(handler.resSuccessful());

		// Nested map: namespace, then property name, then value.
		handler.proppatch("vertrag.pdf", Collections.singletonMap(NS, Collections.singletonMap("revision", "2")));
		Map<String, Map<String, Map<String, String>>> found = handler.propfind("vertrag.pdf",
				Collections.singletonMap(NS, Set.of("revision", "customer")));
		// The document itself is found under the empty href key, relative to the requested
		// resource.
		Map<String, String> props = found.get("").get(NS);
		assertEquals("2", props.get("revision"));
		// A requested property that was never set is absent from the result rather than empty.
		assertNull(props.get("customer"));

		// A null property map asks for every property; members of the collection are keyed by
		// their names.
		Map<String, Map<String, Map<String, String>>> listing = handler.propfind("/", null);
		// 27 is the byte length of the resumed ASCII text, reported in the DAV namespace.
		assertEquals("27", listing.get("vertrag.pdf").get("DAV:").get("getcontentlength"));

		File back = new File(folder, "zurueck.pdf");
		handler.get("vertrag.pdf", back);
		assertEquals("%PDF Vertrag Meier, Seite 2", Files.readString(back.toPath(), StandardCharsets.UTF_8));
	}

	@Test
	public void a_wrong_password_is_refused() throws Exception {
		WebDAVHandler handler = handler("falsch");
		// On a refused login propfind returns null, and the status code keeps the 401.
		assertNull(handler.propfind("/", null));
		assertEquals(401, handler.getStatusCode());
	}
}
