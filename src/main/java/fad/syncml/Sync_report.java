/*
 * Collects the outcome of one sync session: the requested and alerted sync modes, the last request
 * and response messages, the anchors, the session start and end times and an optional failure.
 * Setters return this so calls can be chained. The setters for requested mode, anchors and times
 * are package-private, while alerted mode, messages and the exception can be set from outside the
 * package.
 */
package fad.syncml;

import fad.app.impl.dialog.Message;
import fad.app.impl.dialog.Message_supplier;
import fad.syncml.protocol.SyncMLProtocol;

import java.util.Optional;

public class Sync_report {

	private final Sync_source syncSource;

	public Sync_report(Sync_source syncSource) {
		super();
		this.syncSource = syncSource;
	}
	/**
	 * Modes start as NONE, messages as empty strings, anchors as empty Optionals and times as 0,
	 * so a report read before any setter call returns these defaults.
	 */
	private SyncMLProtocol.AlertCode requestedSyncMode = SyncMLProtocol.AlertCode.NONE;
	private SyncMLProtocol.AlertCode alertedSyncMode = SyncMLProtocol.AlertCode.NONE;
	
	private String lastRequestMessage="";
	private String lastResponseMessage="";
	private Optional<Long> lastAnchor=Optional.empty();
	private Optional<Long> nextAnchor=Optional.empty();
	private long sessionStart;
	private long sessionEnd;
	private Throwable exception;
	
	Sync_report requestedSyncMode(SyncMLProtocol.AlertCode alertCode) {
		requestedSyncMode = alertCode;
		return this;
	}

	public SyncMLProtocol.AlertCode requestedSyncMode() {
		return requestedSyncMode;
	}
	
	public Sync_report alertedSyncMode(SyncMLProtocol.AlertCode alertCode) {
		alertedSyncMode = alertCode;
		return this;
	}
	
	public String lastRequestMessage(){
		return lastRequestMessage;
	}
	public String lastResponseMessage(){
		return lastResponseMessage;
	}
	public Sync_report lastRequestMessage(String last_request_message){
		lastRequestMessage = last_request_message;
		return this;
	}
	public Sync_report lastResponseMessage(String last_response_message){
		lastResponseMessage = last_response_message;
		return this;
	}
	public Optional<Long> nextAnchor(){
		return nextAnchor;
	}
	public long sessionStart(){
		return sessionStart;
	}
	public long sessionEnd(){
		return sessionEnd;
	}
	/**
	 * Difference of the two stamps: a start of 1000 and an end of 4500 give 3500, and with neither
	 * set the result is 0.
	 */
	public long sessionTimeInMillis() {
		return sessionEnd-sessionStart;
	}
	Sync_report sessionEnd(long time_stamp){
		sessionEnd = time_stamp;
		return this;		
	}
	
	Sync_report sessionStart(long time_stamp){
		sessionStart = time_stamp;
		return this;
	}
	Sync_report nextAnchor(Optional<Long> nextAnchor){
		this.nextAnchor = nextAnchor;
		return this;
	}
	Sync_report lastAnchor(Optional<Long> lastAnchor){
		this.lastAnchor = lastAnchor;
		return this;
	}
	
	public Optional<Long> lastAnchor(){
		return lastAnchor;
	}
	public SyncMLProtocol.AlertCode alertedSyncMode() {
		return alertedSyncMode;
	}
	
	/**
	 * Passing null clears the failure, so errorOccurred returns false again.
	 */
	public Sync_report exception(Throwable e) {
		this.exception=e;
		return this;
	}
	/**
	 * Yields a message only when the stored throwable implements Message_supplier; with no
	 * exception stored, instanceof is false and the result is empty.
	 */
	public Optional<Message> message(){
		if(exception instanceof Message_supplier) {
			return Optional.of(((Message_supplier)exception).message());
		} else {
			return Optional.empty();
		}
	}
	public Optional<Throwable> exception(){
		if(exception!=null)
			return Optional.of(exception);
		else 
			return Optional.empty();
	}
	
	public boolean errorOccurred(){
		return exception != null;
	}
}
