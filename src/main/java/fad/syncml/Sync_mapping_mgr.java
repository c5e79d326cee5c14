/*
 * Stores pairs of local and remote ids in a file-backed queue, so they can be read back later
 * through mappings, count and remove. The queue is opened when a session begins and closed when it
 * ends. A listener that the constructor registers with the event manager of the given Sync_mgr
 * drives this opening and closing.
 */
package fad.syncml;

import de.zendavio.util.Assert;

import fad.queue.File_object_queue;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;

import galteza.io.Virtual_file;

public class Sync_mapping_mgr {

	private final Sync_mgr sync_mgr;
	private final File_object_queue<Map.Entry<String,String>> file_object_queue;
	/**
	 * Initialized before the constructor body runs, but it reads file_object_queue only when an
	 * event arrives, and by then the field is set.
	 */
	private final Sync_event_listener sync_event_listener=new Sync_event_listener() {
		private final void close_mapping_mgr() {
			try {
				file_object_queue.close();
			} catch (IOException e) {
				Assert.debug(e);
			}
		}
		
		@Override
		public void end_session(Sync_report sync_report) {
			close_mapping_mgr();
		}
		
		@Override
		public void end_mapping(Sync_mapping_mgr sync_mapping_mgr) {
		}
		
		@Override
		public void begin_session() {
			try {
				file_object_queue.open();
			} catch (IOException e) {
				// If the queue cannot be opened, session start fails with an unchecked exception,
				// while close failures are only passed to Assert.debug.
				throw new RuntimeException(e);
			}
		}
	};
	Virtual_file queue_file;
		
	protected Sync_mapping_mgr(Sync_mgr sync_mgr) throws IOException {
		super();
		this.sync_mgr = sync_mgr;
		this.sync_mgr.event_manager().addSyncListener(sync_event_listener);
		queue_file = new Virtual_file(
				"/user_data/db/".concat("2.2")
						.concat("/sync_mapping.queue"));
		file_object_queue = new File_object_queue<Map.Entry<String, String>>(
				queue_file.to_physical_file().to_file());
	}

	public void put(String local_id, String remote_id) {
		AbstractMap.SimpleImmutableEntry<String, String> entry = new AbstractMap.SimpleImmutableEntry<String, String>(local_id, remote_id);
		file_object_queue.add(entry);
	}
	
	Iterator<Map.Entry<String, String>> mappings() {
		return file_object_queue.iterator();
	}
	
	public void clear() throws IOException {
		file_object_queue.clear();
	}
	
	/**
	 * Deleting the file is still attempted when closing fails.
	 */
	public void delete(){
		try {
			file_object_queue.close();
		} catch (IOException e) {
			Assert.debug(e);
		}
		queue_file.to_physical_file().delete();
	}
	
	public int count(){
		return file_object_queue.size();
	}
	public Map.Entry<String, String> remove(){		
		return file_object_queue.remove();
	}
}
