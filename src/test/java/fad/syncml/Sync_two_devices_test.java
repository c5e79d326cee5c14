/*
 * Two in-memory customer stores sync through a loopback sync server, each under its own user
 * folder and device id. Each test builds stores and drives them through the private sync helper.
 * The helper remounts /user_data and runs one two-way sync per call. Each store records the
 * server's status per sent id in on_end_send. setSyncItem then reads that status to tell an
 * incoming update from a conflict. The server, its login file and the /db mount are set up once
 * for the whole class and shared by all tests.
 */
package fad.syncml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fad.messaging.config.AbstractMessagingConfiguration;
import fad.syncml.protocol.SyncMLProtocol;

import ima.stub.sync_server.Sync_server;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import galteza.io.Physical_file;
import galteza.io.Physical_file_system;
import galteza.io.Virtual_file;


/**
 * Two programs, each with a user folder of its own, sync a customer through the sync server's
 * stand-in on loopback: the customer goes up
 * from one and down to the other, a change comes back, a change made on both sides is a conflict,
 * and a wrong password is refused.
 */
public class Sync_two_devices_test {

	/** The customers of one program, held in memory; the server's records get ids of their own. */
	static class Customer_store extends Abstract_sync_source {
		/**
		 * The store's name doubles as the device id and as the prefix of ids given to records that
		 * arrive new.
		 */
		final String name;
		final File user_folder;
		/**
		 * Local records by id; insertion order is kept, and its size picks the number of the next
		 * incoming id.
		 */
		final Map<String, String> customers = new LinkedHashMap<>();
		/**
		 * Pending outgoing changes, emptied per id as the server answers them.
		 */
		final List<Sync_item> changes = new ArrayList<>();
		/**
		 * Last status the server gave each sent id, e.g. 201 on insert, 200 on update or 409 on a
		 * clash.
		 */
		final Map<String, Integer> sent_status = new HashMap<>();
		/**
		 * Server versions that clashed with a local change, by local id.
		 */
		final Map<String, String> conflicts = new HashMap<>();
		private Optional<Long> last_anchor = Optional.empty();
		/**
		 * Only holds what the sync manager last passed to serverItemsCount(int).
		 */
		private int server_items;

		Customer_store(String name, File user_folder) {
			this.name = name;
			this.user_folder = user_folder;
		}

		/**
		 * Changes the record locally and queues it for the next sync under the given state.
		 */
		void edit(String id, String content, Sync_item.SyncItemState state) {
			customers.put(id, content);
			changes.add(new Sync_item(this, id, content, state, ""));
		}

		/**
		 * All counts and item lists handed to the manager are filtered from the same pending list,
		 * so they agree with each other.
		 */
		List<Sync_item> changes(Sync_item.SyncItemState state) {
			return changes.stream().filter(i -> i.state() == state).collect(Collectors.toList());
		}

		@Override public String getSourceURI() { return "./ima/documents"; }
		@Override public String getAddMetaData() { return ""; }
		@Override public void notifyChangedItems() {}
		@Override public int serverItemsCount() { return server_items; }
		@Override public int serverItemsCount(int count) { return server_items = count; }
		@Override public int clientItemsCount() { return changes.size(); }
		@Override public int clientDeleteCount() { return changes(Sync_item.SyncItemState.DELETED).size(); }
		@Override public int clientReplaceCount() { return changes(Sync_item.SyncItemState.UPDATED).size(); }
		@Override public int clientAddCount() { return changes(Sync_item.SyncItemState.INSERTED).size(); }
		@Override public Iterable<? extends Sync_item> newClientItems() { return changes(Sync_item.SyncItemState.INSERTED); }
		@Override public Iterable<? extends Sync_item> updatedClientItems() { return changes(Sync_item.SyncItemState.UPDATED); }
		@Override public Iterable<? extends Sync_item> deletedClientItems() { return changes(Sync_item.SyncItemState.DELETED); }
		/**
		 * Direct add, replace and delete calls always report 200 and store nothing; incoming
		 * records go through setSyncItem and removeSyncItem.
		 */
		@Override public int addItem(Sync_item item) { return 200; }
		@Override public int replaceItem(Sync_item item) { return 200; }
		@Override public int deleteItem(Sync_item item) { return 200; }
		/**
		 * The anchor of each sync is the current wall clock time in milliseconds.
		 */
		@Override public Optional<Long> nextAnchor() { return Optional.of(System.currentTimeMillis()); }
		@Override public Optional<Long> lastAnchor() { return last_anchor; }
		@Override public Sync_source lastAnchor(Optional<Long> anchor) { last_anchor = anchor; return this; }
		@Override public boolean exception_occurred(SyncException exception) { return false; }
		@Override public void setLastSynced(String key, SyncMLProtocol.AlertCode code) {}
		@Override public int countConflicts() { return conflicts.size(); }
		/**
		 * Overwrites any earlier conflict for the same id and always reports it stored.
		 */
		@Override public boolean storeConflict(Sync_item item) { conflicts.put(item.local_id(), item.content()); return true; }
		@Override public void oldOnPreSync(SyncMLProtocol.AlertCode code, Sync_mgr mgr) {}
		@Override public String getCustomInformation() { return ""; }
		@Override public String getTaskDescription() { return "Kunden"; }
		@Override public String getTaskDescription(SyncMLProtocol.AlertCode code) { return "Kunden"; }
		@Override public void handleGetResults(Sync_mgr mgr, String uri, List<String> items, Sync_mgr mgr2) {}

		/** The server's status of each change sent; sent changes are done. */
		@Override
		protected void on_end_send(String id, int status, Sync_item.SyncItemState state) {
			// The status is kept before the change is dropped, so a 409 can still be seen when the
			// server's version arrives.
			sent_status.put(id, status);
			// Drops every pending change whose key matches, so the next sync does not resend it.
			changes.removeIf(i -> i.key().equals(id));
		}

		/** A new record gets an id of this program; a changed one, that this program changed too, is a conflict. */
		@Override
		public Sync_item setSyncItem(Sync_mgr mgr, Sync_item item, int status) {
			if (item.state() == Sync_item.SyncItemState.INSERTED) {
				// The id is numbered after the current record count. Example: the laptop's store
				// is empty on its first sync, so 0 + 1 gives laptop-1.
				String id = name + "-" + (customers.size() + 1);
				customers.put(id, item.content());
				return new Sync_item(this, id, id, item.content(), item.state(), "");
			}
			// The conflict is seen only if this id's own send was already answered 409. In that
			// case the local content is kept and the server's content goes to conflicts.
			if (Integer.valueOf(409).equals(sent_status.get(item.local_id())))
				storeConflict(item);
			else
				customers.put(item.local_id(), item.content());
			return item;
		}

		@Override
		public Sync_item removeSyncItem(Sync_item item) { customers.remove(item.key()); return item; }
	}

	private static File folder;
	private static Sync_server sync;

	@BeforeClass
	public static void servers() throws Exception {
		// One temp folder holds the server data, the token file, the /db mount and each store's
		// user folder.
		folder = Files.createTempDirectory("sync").toFile();
		File data = new File(folder, "sync-server");
		data.mkdirs();
		// Exactly one login, makler with password geheim; any other password must be refused.
		Files.writeString(new File(data, "users.properties").toPath(), "makler=geheim\n");
		sync = new Sync_server(data, new File(folder, "tokens.properties"));
		// Port 0 lets the system pick a free port; sync.port() reads it back when building the
		// URL.
		sync.start(0);
		// The virtual /db path maps onto the temp db folder for every sync in this class.
		Virtual_file.mount(new Physical_file_system(new Physical_file(new File(folder, "db"))), new Virtual_file("/db"));
		new File(folder, "db/ima/cache").mkdirs();
	}

	@AfterClass
	public static void stop() {
		sync.stop();
	}

	/** One sync of a program: its own user folder, its own device id, a token of its login. */
	private static void sync(Customer_store store, String password) throws SyncException {
		// Remounting before every sync lets two stores in one process each see their own user
		// folder under /user_data.
		Virtual_file.mount(new Physical_file_system(new Physical_file(store.user_folder)), new Virtual_file("/user_data"));
		new File(store.user_folder, "db/2.2").mkdirs();
		AbstractMessagingConfiguration configuration = new AbstractMessagingConfiguration();
		configuration.setUser("makler");
		configuration.setPassword(password);
		configuration.setDestinationURL("http://127.0.0.1:" + sync.port() + "/sync");
		Sync_mgr mgr = new Sync_mgr() {
			// the device information comes from the running application
			@Override
			protected String createPut() {
				return "";
			}
		};
		mgr.setConfiguration(configuration);
		// The store name is the device id, so the server tells office and laptop apart.
		mgr.setDeviceId(store.name);
		// Always asks for a two-way sync, so changes are both sent and received.
		mgr.sync(store, Optional.of(SyncMLProtocol.AlertCode.TWO_WAY_SYNC));
	}

	@Test
	public void customer_goes_both_ways_and_a_double_change_is_a_conflict() throws Exception {
		Customer_store office = new Customer_store("office", new File(folder, "office"));
		Customer_store laptop = new Customer_store("laptop", new File(folder, "laptop"));

		office.edit("/db/ima/Person/1.xml", "<Person><Name>Meier</Name></Person>", Sync_item.SyncItemState.INSERTED);
		sync(office, "geheim");
		// 201 means the server created the record the office sent.
		assertEquals(Integer.valueOf(201), office.sent_status.get("/db/ima/Person/1.xml"));

		sync(laptop, "geheim");
		// The laptop had no records, so the customer arrives as laptop-1.
		assertEquals("<Person><Name>Meier</Name></Person>", laptop.customers.get("laptop-1"));

		// the laptop's change, under its own id, comes back to the office
		laptop.edit("laptop-1", "<Person><Name>Meier</Name><Ort>K\u00f6ln</Ort></Person>", Sync_item.SyncItemState.UPDATED);
		sync(laptop, "geheim");
		// 200 means the server accepted the update to an existing record.
		assertEquals(Integer.valueOf(200), laptop.sent_status.get("laptop-1"));
		sync(office, "geheim");
		assertEquals("<Person><Name>Meier</Name><Ort>K\u00f6ln</Ort></Person>", office.customers.get("/db/ima/Person/1.xml"));

		// both change it: the second to sync is refused and gets the first one's version as a conflict
		office.edit("/db/ima/Person/1.xml", "<Person><Name>Meier-Schulz</Name></Person>", Sync_item.SyncItemState.UPDATED);
		laptop.edit("laptop-1", "<Person><Name>Meyer</Name></Person>", Sync_item.SyncItemState.UPDATED);
		// The office syncs first, so its version wins. The laptop's later send is answered 409,
		// and it receives the office's version.
		sync(office, "geheim");
		sync(laptop, "geheim");
		assertEquals(Integer.valueOf(409), laptop.sent_status.get("laptop-1"));
		assertEquals("<Person><Name>Meier-Schulz</Name></Person>", laptop.conflicts.get("laptop-1"));
		// The laptop keeps its own text because a clashing update is stored as a conflict, not
		// applied.
		assertEquals("<Person><Name>Meyer</Name></Person>", laptop.customers.get("laptop-1"));
	}

	@Test
	public void wrong_password_is_refused() {
		Customer_store other = new Customer_store("other", new File(folder, "other"));
		try {
			sync(other, "falsch");
			fail("synced with a wrong password");
		} catch (SyncException e) {
			// The cause is printed as the failure message if it is not an authentication error.
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof AuthenticationException);
		}
	}

	/** The licence item the program asks for at each start of a sync: the server counts no licence. */
	@Test
	public void the_licence_item_is_answered_with_no_licence() throws Exception {
		List<String> licences = new ArrayList<>();
		// The subclass only adds a Get item for ./ida/license and collects whatever comes back
		// from that source.
		Customer_store office = new Customer_store("office-licence", new File(folder, "office-licence")) {
			@Override
			public String createGet() {
				return "<Item><Target><LocURI>./ida/license</LocURI></Target><Source><LocURI>./ida/license</LocURI></Source></Item>";
			}

			@Override
			protected void on_receiving_sync_item(Sync_item item) {
				if ("./ida/license".equals(item.sourceURI()))
					licences.add(item.content());
			}
		};
		sync(office, "geheim");
		// Exactly one answer per sync.
		assertEquals(1, licences.size());
		assertTrue(licences.get(0), licences.get(0).contains("<Broker>0</Broker>") && licences.get(0).contains("<Developer>0</Developer>"));
	}
}
