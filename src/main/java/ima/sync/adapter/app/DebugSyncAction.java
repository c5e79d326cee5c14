/*
 * Builds a plain-text report of the sync state, shows it in a read-only window and writes it to a
 * file. It reads the id table by reflection, the Person and Broker document ids from the shadow
 * persistent store, the default user's two shadow storage logs and the pending id mapping queue.
 * It then compares the mapping keys with the document ids and lists the leftovers on each side.
 */
package ima.sync.adapter.app;

import fad.app.impl.Application;
import fad.collection.BidirectionalMap;
import fad.messaging.server.ServerConfiguration;
import fad.swingXt.action.Swing_action;
import fad.util.SystemUtil;
import fad.util.io.Files;

import fusion.lang.Objects;

import ima.sync.adapter.IdMappingStorage;
import ima.sync.adapter.soap.UserContext;

import java.awt.Cursor;
import java.awt.Font;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import managed_data.Fetch_request_result;
import managed_data.Managed_document_id;
import managed_data.Managed_fetch_request;

public class DebugSyncAction extends Swing_action {

	/**
	 * Filled lazily by getImaSyncContext from the installed advisor and shared by all instances.
	 */
	private static ImaSyncContext imaSyncContext;

	public DebugSyncAction() {
		setActionCommand("cmd_debug_sync");
		setAsyncExecutionEnabled(true);
	}

	/**
	 * @see fad.swingXt.action.Swing_action#doExecute()
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean doExecute() throws Throwable {
		// The storage interface offers no listing, so the map is read through a field named idMap
		// that the storage's own class declares. VirtualIdTable has such a field. For any storage
		// without it, nothing is shown or written and the action still returns true.
		IdMappingStorage storage = getImaSyncContext().getIdMappingStorage();
		Field field = null;
		for (Field fl : storage.getClass().getDeclaredFields()) {
			if ("idMap".equals(fl.getName())) {
				field = fl;
				break;
			}
		}
		if (field != null) {
			field.setAccessible(true);
			BidirectionalMap<String, String> map;
			map = Objects.cast(field.get(storage));
			
			StringBuilder buf = new StringBuilder();
			ServerConfiguration config = (ServerConfiguration) Application.getObject("imaSyncSoapServerConfiguration");
			// The header shows the port from the same configuration bean that the advisor uses to
			// start the SOAP server.
			buf.append(String.format("### %s ###%n", config.getPort()));
			buf.append("\n--- id mappings ---\n");
			int j = 1;
			for (Map.Entry<?, ?> ent : map.toMap().entrySet()) {
				buf.append(String.format("%6d remote=%s local=%s%n", j++, ent.getKey(), ent.getValue()));
			}
			
			// Alle Dokumente aus Sync Storage anfordern, Aktueller Stand
			List<String> appDocIds = new ArrayList<String>();
			// Pruefen welche entities die patienten und broker Managed_Documents beinhalten
			for (String entity : new String [] {"Person", "Broker"}) {
				// Alle Dokumente der Entity aus sync Datenbank anfordern
				Managed_fetch_request.ManagedIdFetchRequest req = new Managed_fetch_request.ManagedIdFetchRequest(entity);
				// This reads the static field directly. The getImaSyncContext call at the start of
				// the method has already filled it.
				Fetch_request_result result = 
						imaSyncContext.getShadowPersistentStore().execute(req);
				for (int i=0;i<result.size();i++) {
					appDocIds.add(((Managed_document_id) result.get(i)).absolute_id());
				}
			}

			buf.append("\n--- pending operations ---\n");
			for (UserContext.ShadowStorageLogEntry entry : 
					getImaSyncContext().getUserContainer().getUser("default").getShadowStorageLog().asList()) {
				buf.append(String.format("%s %s%n", entry.getOperation(), entry.getManagedId().absolute_id()));			
			}

			buf.append("\n--- pending operations (second queue) ---\n");
			for (UserContext.ShadowStorageLogEntry entry :
        		    getImaSyncContext().getUserContainer().getUser("default").getSecondaryShadowStorageLog().asList()) {
                buf.append(String.format("%s %s%n", entry.getOperation(), entry.getManagedId().absolute_id()));
        	}
			
			buf.append("\n--- pending mappings ---\n");
            for (ImaSyncContext.IdMapEntry entry : getImaSyncContext().getIdMappingQueue().asList()) {
                buf.append(String.format("remote=%s local=%s%n", entry.getGlobalId(), entry.getClientId()));
            }
			
			buf.append("\n--- mappings without document ---\n");
			// Each mapping key that matches a fetched document id is removed from appDocIds, so
			// afterwards appDocIds holds only documents that no key names. Example: keys {a, b}
			// and documents {b, c} list a under mappings without document and c under documents
			// without mapping. remove drops only one occurrence of an id.
			for (Map.Entry<?, ?> ent : map.toMap().entrySet()) {
				String want = ent.getKey().toString();
				if (appDocIds.contains(want)) {
					appDocIds.remove(want);
				} else {
					buf.append(String.format("%s%n", want));
				}
			}
			buf.append("\n--- documents without mapping ---\n");
			for (String sid : appDocIds) {
				buf.append(String.format("%s%n", sid));
			}
			
			JFrame frm = new JFrame("IMASync Debug Window");
			frm.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frm.setSize(500, 500);
			frm.setLocationRelativeTo(null);
			JTextArea txt = new JTextArea(buf.toString());
			if (SystemUtil.is_mac()) {
				txt.setFont(new Font("Monaco", Font.PLAIN, 11));
			} else if (SystemUtil.is_windows()) {
				txt.setFont(new Font("Courier New", Font.PLAIN, 11));				
 			}
			txt.setEditable(false);
			txt.setCursor(new Cursor(Cursor.TEXT_CURSOR));
			frm.add(new JScrollPane(txt));
			frm.setVisible(true);
			
			// The same report text also goes to a fixed path under /tmp.
			Files.writeFile("/tmp/imasync-debug.log", buf.toString());
		}
		
		return true;
	}
	
    private static ImaSyncContext getImaSyncContext() {
        if (imaSyncContext == null) {
            imaSyncContext = IMA_sync_app_advisor.class.cast(Application.app_advisor()).imaSyncContext;
        }
        return imaSyncContext;
    }
}
