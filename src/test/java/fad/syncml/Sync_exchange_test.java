/*
 * Runs Sync_mgr.sync against an HttpServer on loopback that answers each SyncML message by its
 * kind: a message with credentials gets an Alert, one with a Sync gets the status of the client's
 * Add plus a server Add, and one with a Map gets a Map status. Note_source keeps the client's
 * items and the received items in memory, while seen collects the request bodies for the
 * assertions. Both tests mount temporary folders for the sync state first; the second test refuses
 * the first login with TOKEN_EXPIRED and expects the sync to finish anyway.
 */
package fad.syncml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import fad.messaging.config.AbstractMessagingConfiguration;
import fad.syncml.protocol.SyncMLProtocol;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.junit.Test;

import galteza.io.Physical_file;
import galteza.io.Physical_file_system;
import galteza.io.Virtual_file;

/**
 * A SyncML exchange runs against a loopback server: initialisation, the client's change goes up,
 * the server's new item comes down, and the client maps the server's id to its own.
 */
public class Sync_exchange_test {

	/** A sync source of notes held in memory (the program's sources keep documents in the database). */
	static class Note_source extends Abstract_sync_source {
		/**
		 * Items the client offers, all reported as adds; the replace and delete counts are 0.
		 */
		final List<Sync_item> client_items = new ArrayList<>();
		/**
		 * The server items in arrival order; setSyncItem numbers the local ids by this list's
		 * size.
		 */
		final List<Sync_item> received = new ArrayList<>();
		/**
		 * Starts empty; lastAnchor(Optional) stores what the manager passes back, while nextAnchor
		 * always offers 2.
		 */
		private Optional<Long> last_anchor = Optional.empty();
		private int server_items;

		@Override public String getSourceURI() { return "./notes"; }
		@Override public String getAddMetaData() { return ""; }
		@Override public void notifyChangedItems() {}
		@Override public int serverItemsCount() { return server_items; }
		/**
		 * Stores the count the manager passes and returns it.
		 */
		@Override public int serverItemsCount(int count) { return server_items = count; }
		@Override public int clientItemsCount() { return client_items.size(); }
		@Override public int clientDeleteCount() { return 0; }
		@Override public int clientReplaceCount() { return 0; }
		@Override public int clientAddCount() { return client_items.size(); }
		@Override public Iterable<? extends Sync_item> newClientItems() { return client_items; }
		@Override public Iterable<? extends Sync_item> updatedClientItems() { return Collections.emptyList(); }
		@Override public Iterable<? extends Sync_item> deletedClientItems() { return Collections.emptyList(); }
		/**
		 * Records the item and answers status 200.
		 */
		@Override public int addItem(Sync_item item) { received.add(item); return 200; }
		@Override public int replaceItem(Sync_item item) { return 200; }
		@Override public int deleteItem(Sync_item item) { return 200; }
		@Override public Optional<Long> nextAnchor() { return Optional.of(2L); }
		@Override public Optional<Long> lastAnchor() { return last_anchor; }
		@Override public Sync_source lastAnchor(Optional<Long> anchor) { last_anchor = anchor; return this; }
		@Override public boolean exception_occurred(SyncException exception) { return false; }
		@Override public void setLastSynced(String key, SyncMLProtocol.AlertCode code) {}
		@Override public int countConflicts() { return 0; }
		@Override public boolean storeConflict(Sync_item item) { return false; }
		@Override public void oldOnPreSync(SyncMLProtocol.AlertCode code, Sync_mgr mgr) {}
		@Override public String getCustomInformation() { return ""; }
		@Override public String getTaskDescription() { return "notes"; }
		@Override public String getTaskDescription(SyncMLProtocol.AlertCode code) { return "notes"; }
		@Override public void handleGetResults(Sync_mgr mgr, String uri, List<String> items, Sync_mgr mgr2) {}

		/** A server item is stored under a local id of its own. */
		@Override
		public Sync_item setSyncItem(Sync_mgr mgr, Sync_item item, int status) {
			// addItem grows received first, so the first server item becomes local-1, which the
			// Map message must pair with server id s1.
			addItem(item);
			return new Sync_item(this, "local-" + received.size(), "local-" + received.size(), item.content(), item.state(), "");
		}

		@Override
		public Sync_item removeSyncItem(Sync_item item) { return item; }
	}

	/** The server's side of the exchange, one answer per kind of message. */
	private static String answer(final String request, final List<String> seen) {
		// Every request body is recorded before an answer is chosen. The branches are tried in
		// order, so a message holding both Cred and Sync is answered as the initialisation.
		seen.add(request);
		// Every answer opens with status 200 for the request's SyncHdr.
		final String hdr = "<Status><CmdID>1</CmdID><MsgRef>1</MsgRef><CmdRef>0</CmdRef><Cmd>SyncHdr</Cmd><Data>200</Data></Status>";
		final StringBuilder body = new StringBuilder();
		if (request.contains("<Cred>")) {
			body.append("<Status><CmdID>2</CmdID><MsgRef>1</MsgRef><CmdRef>1</CmdRef><Cmd>Alert</Cmd><Data>200</Data></Status>")
					.append("<Alert><CmdID>3</CmdID><Data>200</Data><Item><Target><LocURI>./notes</LocURI></Target>")
					.append("<Source><LocURI>./notes</LocURI></Source></Item></Alert>");
		} else if (request.contains("<Sync>")) {
			// Status 201 for the client's Add of c1, then a Sync with one Add of server item s1
			// whose data is "from the server".
			body.append("<Status><CmdID>2</CmdID><MsgRef>2</MsgRef><CmdRef>4</CmdRef><Cmd>Add</Cmd><SourceRef>c1</SourceRef><Data>201</Data></Status>")
					.append("<Sync><CmdID>3</CmdID><EMI>1</EMI><Target><LocURI>./notes</LocURI></Target><Source><LocURI>./notes</LocURI></Source>")
					.append("<Add><CmdID>4</CmdID><Item><Source><LocURI>s1</LocURI></Source><Meta><Description>note</Description></Meta>")
					.append("<Data>from the server</Data></Item></Add></Sync>");
		} else if (request.contains("<Map>")) {
			body.append("<Status><CmdID>2</CmdID><MsgRef>3</MsgRef><CmdRef>2</CmdRef><Cmd>Map</Cmd><Data>200</Data></Status>");
		}
		// A message of none of the three kinds gets only the SyncHdr status before Final.
		return "<SyncML><SyncHdr><MsgID>1</MsgID></SyncHdr><SyncBody>" + hdr + body + "<Final/></SyncBody></SyncML>";
	}

	/** Where the sync keeps its state and its pending mappings. */
	private static void mount_sync_folders() throws IOException {
		// Each call creates a new temporary folder whose db and user_data subfolders are mounted
		// as /db and /user_data.
		final File folder = Files.createTempDirectory("sync").toFile();
		Virtual_file.mount(new Physical_file_system(new Physical_file(new File(folder, "db"))), new Virtual_file("/db"));
		Virtual_file.mount(new Physical_file_system(new Physical_file(new File(folder, "user_data"))), new Virtual_file("/user_data"));
		new File(folder, "user_data/db/2.2").mkdirs();
		new File(folder, "db/ima/cache").mkdirs();
	}

	/** The loopback server at /sync, started; it answers each request with what answering makes of it. */
	private static HttpServer server(final Function<String, String> answering) throws IOException {
		// Port 0 lets the system pick a free port, which manager reads back from getAddress.
		final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/sync", exchange -> {
			// The whole request body is read as UTF-8, and the answer is sent with its byte length
			// as the declared response length.
			final byte[] answer = answering.apply(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/vnd.syncml+xml");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		http.start();
		return http;
	}

	/** A manager that logs into the server as makler:secret. */
	private static Sync_mgr manager(final HttpServer http) {
		final AbstractMessagingConfiguration configuration = new AbstractMessagingConfiguration();
		configuration.setUser("makler");
		configuration.setPassword("secret");
		configuration.setDestinationURL("http://127.0.0.1:" + http.getAddress().getPort() + "/sync");
		final Sync_mgr mgr = new Sync_mgr() {
			// the device information comes from the running application
			@Override
			protected String createPut() {
				return "";
			}
		};
		mgr.setConfiguration(configuration);
		mgr.setDeviceId("test");
		return mgr;
	}

	@Test
	public void exchange_runs() throws Exception {
		mount_sync_folders();
		final List<String> seen = Collections.synchronizedList(new ArrayList<>());
		final HttpServer http = server(request -> answer(request, seen));
		try {
			final Sync_mgr mgr = manager(http);

			final Note_source source = new Note_source();
			source.client_items.add(new Sync_item(source, "c1", "from the client", Sync_item.SyncItemState.INSERTED, "h1"));
			// A two-way sync sends c1 up, receives s1 and sends the mapping from s1 to local-1.
			mgr.sync(source, Optional.of(SyncMLProtocol.AlertCode.TWO_WAY_SYNC));

			// the credentials, user:password in Base64
			assertTrue(seen.get(0).contains("<Data>bWFrbGVyOnNlY3JldA==</Data>"));
			// CmdID 4 of the client's Add matches CmdRef 4 in the server's status for that Add.
			assertTrue(seen.stream().anyMatch(m -> m.contains("<Add><CmdID>4</CmdID><Item><Source><LocURI>c1</LocURI></Source><Data>from the client</Data>")));
			assertEquals(1, source.received.size());
			assertEquals("from the server", source.received.get(0).content());
			// The Map pairs the server id s1, as target, with the local id local-1 from
			// setSyncItem, as source.
			assertTrue(seen.stream().anyMatch(m -> m.contains("<MapItem><Target><LocURI>s1</LocURI></Target><Source><LocURI>local-1</LocURI></Source></MapItem>")));
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void a_sync_whose_token_ran_out_ends_well_with_a_new_one() throws Exception {
		mount_sync_folders();
		// the first login is refused for an expired token, the next one is taken
		final AtomicBoolean expired = new AtomicBoolean(true);
		final List<String> seen = Collections.synchronizedList(new ArrayList<>());
		// getAndSet(false) answers TOKEN_EXPIRED only to the first credentials message; later
		// messages reach answer. The refused message is not added to seen.
		final HttpServer http = server(request -> request.contains("<Cred>") && expired.getAndSet(false)
				? "<SyncML><SyncHdr><MsgID>1</MsgID></SyncHdr><SyncBody><Status><CmdID>1</CmdID><MsgRef>1</MsgRef><CmdRef>0</CmdRef>"
						+ "<Cmd>SyncHdr</Cmd><Data>TOKEN_EXPIRED</Data></Status><Final/></SyncBody></SyncML>"
				: answer(request, seen));
		try {
			final Note_source source = new Note_source();
			// the renewed sync's outcome is the sync's outcome: no error
			manager(http).sync(source, Optional.of(SyncMLProtocol.AlertCode.TWO_WAY_SYNC));
			// The server item arrives exactly once across the refused and the renewed exchange.
			assertEquals(1, source.received.size());
		} finally {
			http.stop(0);
		}
	}
}
