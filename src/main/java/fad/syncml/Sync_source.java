package fad.syncml;

import de.zendavio.util.Assert;

import fad.queue.File_object_queue;
import fad.swingXt.Memento;
import fad.swingXt.Memento_provider;
import fad.syncml.protocol.SyncMLProtocol;
import fad.util.StringUtil;

import fusion.lang.Strings;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A data store that takes part in SyncML synchronization. The default methods persist the last
 * Sync_report in the "syncReport" child of the source's memento, keyed by getSourceURI().
 */
public interface Sync_source extends Memento_provider {

	int serverItemsCount();

	int serverItemsCount(int i);

  int clientItemsCount();

	int clientDeleteCount();
	
	int clientReplaceCount();
	
	int clientAddCount();

  Iterable<? extends Sync_item> newClientItems();
  
  Iterable<? extends Sync_item> updatedClientItems();
  
  Iterable<? extends Sync_item> deletedClientItems();

  int addItem(Sync_item sync_item);
  
  int replaceItem(Sync_item sync_item);

  int deleteItem(Sync_item sync_item);
  
  Optional<Long> nextAnchor();
  Optional<Long> lastAnchor();
  Sync_source lastAnchor(Optional<Long> anchor);
  
  Sync_event_listener getListener();

  SyncMLProtocol.AlertCode preferredSyncMode();

	
	/**
	 * Writes every report field to the memento and then persists it; a persist failure is rethrown
	 * unchecked. The key names must match those read in lastSyncReport.
	 */
	default Sync_source storeSyncReport(Sync_report sync_report){
		Memento memento =this.getMemento().getChildById("syncReport", getSourceURI(),true);
		if(sync_report.errorOccurred()) {					
		Optional<Throwable> exception = sync_report.exception();
		try {
			// The throwable is stored with Java serialization and encoded by
			// StringUtil.base64_encode. If writing fails, for instance on a non-serializable
			// field, the failure is logged and a plain exception carrying its text is stored.
			memento.putString("imaSyncReport_exceptionObj", serialized(exception.get()));

		} catch (IOException e) {
			Assert.debug(e);
			try {
				memento.putString("imaSyncReport_exceptionObj", serialized(new Exception(String.valueOf(exception.get()))));
			} catch (IOException e2) {
				Assert.debug(e2);
			}
		}
		} else {
			// An empty string marks "no error", and lastSyncReport skips decoding it.
			memento.putString("imaSyncReport_exceptionObj", "");
		}
		memento.putString("imaSyncReport_lastRequestMessage", sync_report.lastRequestMessage());
		memento.putString("imaSyncReport_lastResponseMessage", sync_report.lastResponseMessage());
		memento.putString("imaSyncReport_requestedSyncMode", sync_report.requestedSyncMode().name());
		memento.putString("imaSyncReport_alertedSyncMode", sync_report.alertedSyncMode().name());
		
		Optional<Long> lastAnchor = sync_report.lastAnchor();
		Optional<Long> nextAnchor = sync_report.nextAnchor();
		
		
		// An absent anchor writes nothing, so an anchor stored by an earlier report remains and is
		// read back later.
		if(lastAnchor.isPresent()) {
			memento.putLong("imaSyncReport_lastAnchor", lastAnchor.get());
		}
		if(nextAnchor.isPresent()) {
			memento.putLong("imaSyncReport_nextAnchor", nextAnchor.get());
		}
		memento.putLong("imaSyncReport_start", sync_report.sessionStart());
		memento.putLong("imaSyncReport_end", sync_report.sessionEnd());
		
		try {
			persist_memento();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return this;
		
	}

	/** The throwable in Java serialization, encoded by StringUtil.base64_encode. */
	private static String serialized(Throwable throwable) throws IOException {
		File_object_queue.ByteArrayOutputStreamHelper bos = new File_object_queue.ByteArrayOutputStreamHelper();
		ObjectOutputStream out = new ObjectOutputStream(bos);
		out.writeUnshared(throwable);
		out.close();
		return StringUtil.base64_encode(bos.getArray());
	}
	
	/**
	 * Rebuilds the report written by storeSyncReport. Keys never written yield the report
	 * defaults: empty messages, NONE modes, empty anchors and times of 0.
	 */
	default Sync_report  lastSyncReport()
	{
		// Uses the same memento child as storeSyncReport.
		Memento memento =this.getMemento().getChildById("syncReport", getSourceURI(),true);
		Sync_report sync_report = new Sync_report(this);
		String requestedSyncModeAsString = Strings.nullToEmpty(memento
				.getString("imaSyncReport_requestedSyncMode"));
		String alertedSyncModeAsString = Strings.nullToEmpty(memento
				.getString("imaSyncReport_alertedSyncMode"));
		String stored=Strings.nullToEmpty(memento.
				getString("imaSyncReport_exceptionObj"));
		if(!stored.isEmpty()){
			{
				Throwable serializedException=null;
				try {
					byte[] decodedException = StringUtil.base64_decode(stored);
					ByteArrayInputStream  bis = new ByteArrayInputStream(decodedException); 
					ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(bis,1024));
					
					// Any decoding or deserialization failure is logged and replaced by an
					// exception describing it, so the report still shows an error.
					serializedException = (Throwable) in.readUnshared();
				}catch (Exception e )
				{
					Assert.debug(e);
					serializedException = new IllegalStateException("Stored sync exception could not be restored", e);
				}
				sync_report.exception(serializedException);
			}
		}
		sync_report.lastResponseMessage(Strings.nullToEmpty(memento.getString("imaSyncReport_lastResponseMessage")));
		sync_report.lastRequestMessage(Strings.nullToEmpty(memento.getString("imaSyncReport_lastRequestMessage")));		
		// valueOf throws IllegalArgumentException if a stored name no longer matches an AlertCode
		// constant, for instance after a constant was renamed.
		if(!requestedSyncModeAsString.isEmpty())
			sync_report.requestedSyncMode(SyncMLProtocol.AlertCode.valueOf(requestedSyncModeAsString));
		if(!alertedSyncModeAsString.isEmpty())
			sync_report.alertedSyncMode(SyncMLProtocol.AlertCode.valueOf(alertedSyncModeAsString));
		
		sync_report.lastAnchor(Optional.ofNullable(memento.getLong("imaSyncReport_lastAnchor")));
		sync_report.nextAnchor(Optional.ofNullable(memento.getLong("imaSyncReport_nextAnchor")));
		
		
		
		
		// The Long read here may be null; a missing time becomes 0.
		Long sS=memento.getLong("imaSyncReport_start");
		sync_report.sessionStart(Long.valueOf(sS==null?0:sS));
		Long eE=memento.getLong("imaSyncReport_end");
		sync_report.sessionEnd(Long.valueOf(eE==null?0:eE));				
		return sync_report;
	}


	boolean exception_occurred(SyncException exception) throws SyncException;

	/**
	 * Creates a remote database URI which is grammatically conform according to
	 * the used SyncML protocol version.
	 * 
	 * @return remote database URI
	 */
	public String getSourceURI();

	public String getDescription();

	public String getTypes();

	
	@Deprecated
	void setLastSynced(String anchor, SyncMLProtocol.AlertCode mode);

  /**
   * Retrieve the time of the last synchronization as a Unix Timestamp in milliseconds.
   * 
   * @return  the time of the last synchronization as Unix Timestamp (ms)
   */
  long getLastSync();
  
  void setLastSync();
  
	void setSyncStarted();
	/**
	 * @deprecated  part of this.storeSyncReport
	 */
	@Deprecated
	void setSyncFinished();
	boolean isSyncStarted();

	void setSyncError();
	void setSyncSuccess();
	/**
	 * stores an exception concenerning the whole synchronization process  
	 * @param string
	 */
	void setSyncErrorMsg(String string);
	boolean isSyncError();
	
	int countConflicts();

	/**
	 * This method allows the implementation of the Sync_source to handle a
	 * persisting of incoming Sync_items in an arbitrary manner (i.e. to support
	 * an atomic data receiving). This should make it possible to implement
	 * methods which work arbitrary on the data-sets even if the usual data
	 * update process might be canceled directly after a successful SyncML
	 * locking mechanism.
	 * 
	 * @param sync_mgr
	 * @param item
	 *          the item to be set (never <tt>null</tt>)
	 * @param recNum
	 *          the record number (positive, always greater than 0) indicates that
	 *          any action (delete, add or replace) in re to the Sync_item is
	 *          performed n the \(n-1)\ts + 1 data-set
	 * 
	 * @throws SyncException
	 */
	Sync_item setSyncItem(Sync_mgr sync_mgr, Sync_item item, int recNum)
			throws SyncException;


	/**
	 * Remove the Sync_item which corresponds to the given key from the
	 * synchronization source. If the item could not get removed from the source a
	 * <tt>Sync_exception</tt> is to be thrown.
	 *
	 * @param item
	 * @return deleted Sync_item or given item if item didn't exist in sync-source
	 * @throws SyncException
	 */
	Sync_item removeSyncItem(Sync_item item) throws SyncException;

	boolean storeConflict(Sync_item item) throws SyncException;
	@Deprecated
	public void oldOnPreSync(SyncMLProtocol.AlertCode syncMLAlertCode,Sync_mgr sync_mgr);
	/**
	 * The <tt>Sync_source</tt> gets a command to execute commands after the
	 * synchronization procedure.
	 * 
	 * @throws Exception
	 */
	void onPostSync(Sync_mgr sync_mgr) throws Exception;
	
	public boolean isConflictLoggingEnabled();

	public String getAddMetaData() throws UnsupportedEncodingException;

	public void notifyChangedItems();

	public Map<String, String> handleMappings(Map<String, String> mmap);
	
	@Deprecated
  String getCustomInformation();
	
	
	
	
	// Following methods are useful for old style synchronization purposes...
	@Deprecated
	Memento getMemento();
	
	@Deprecated
	String createGet();
	
	
	@Deprecated
	public String getTaskDescription();

	@Deprecated
	public String getTaskDescription(SyncMLProtocol.AlertCode syncMode);

	@Deprecated
	void handleGetResults(Sync_mgr mgr,String status, List<String> cmdList,Sync_mgr sync_mgr_client);
	
	
}
