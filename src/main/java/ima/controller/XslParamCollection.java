/*
 * Holds shared string keys as interface constants, so classes that use them agree on one spelling.
 * The keys cover default data level, timestamps, hash and download state, then update
 * availability, ui and launch state, sync device and license data, sync item counts, and sync
 * report fields.
 */
package ima.controller;

public interface XslParamCollection
{
	
	/**
	 * Interface fields are implicitly public, static and final. These string constants are inlined
	 * into the classes that use them, so changing a value means recompiling those classes.
	 */
	final static String IMA_DEFAULTS_LEVEL = "imaDefaultsLevel";
	final static String IMA_DEFAULTS_TIMESTAMP = "imaDefaultsTimestamp";
	final static String IMA_DEFAULTS_FONDS_TIMESTAMP = "imaDefaultsFondsTimestamp";
	final static String IMA_DEFAULTS_HASH = "imaDefaultsHash";
	/**
	 * Lookups go by the string value, which here has a different form from the constant's name.
	 */
	final static String IMA_DEFAULTS_DOWNLOADING = "fixtures_downloading";
	final static String UPCOMING_FIXTURES_AVAILABLE = "upcoming_fixtures_available";
	final static String UPCOMING_FONDS_AVAILABLE = "upcoming_fonds_available";
	final static String SOFTWARE_UPDATES_AVAILABLE = "software_updates_available";
	final static String MANUAL_DOWNLOAD_NEEDED = "manual_download_needed";
	final static String PARENT_DOCUMENT_ID = "parentDocumentId";
	final static String JAR_MODE = "jarMode";
	
	final static String UI_INIT_FINISHED = "ui_init_finished";
	
	final static String IMA_DEVICE_ID =  "imaDeviceId";
	final static String IMA_SYNC_ANCHOR = "imaSyncAnchor";
	final static String IMA_SYNC_LICENSE_COUNT = "imaSyncLicenseCount";
	final static String IMA_SYNC_LICENSE_KIMA = "imaSyncLicenseKIMA";
	final static String IMA_SYNC_LICENSE_INEX = "imaSyncLicenseINEX";
    final static String IMA_SYNC_PREFERRED_SYNC_MODE = "imaSyncPreferredSyncMode";      
    final static String IMA_SYNC_CLIENT_ITEM_TOTAL_COUNT = "imaSyncClientItemTotalCount";   
    final static String IMA_SYNC_REMOTE_ITEM_TOTAL_COUNT = "imaSyncRemoteItemTotalCount";   
    final static String IMA_SYNC_CLIENT_ITEM_REPLACE_COUNT = "imaSyncClientItemReplaceCount";  
    /**
     * The value of this client delete count key is "imaSyncRemoteItemDeleteCount", and any reader
     * of the entry must use that exact string.
     */
    final static String IMA_SYNC_CLIENT_ITEM_DELETE_COUNT = "imaSyncRemoteItemDeleteCount";   
    final static String IMA_SYNC_CONFLICT_COUNT = "imaSyncConflictCount";              
    final static String IMA_SYNC_LOG_COUNT = "imaSyncLogCount";
    
    /**
     * Report keys share the prefix "imaSyncReport_", followed by the field name.
     */
    final static String IMA_SYNC_REPORT_REQUESTED_SYNC_MODE = "imaSyncReport_requestedSyncMode";
    final static String IMA_SYNC_REPORT_ALERTED_SYNC_MODE = "imaSyncReport_alertedSyncMode";
    final static String IMA_SYNC_REPORT_SESSION_TIME_IN_MILLIS = "imaSyncReport_sessionTimeInMillis";
    final static String IMA_SYNC_REPORT_SESSION_END = "imaSyncReport_end";
    final static String IMA_SYNC_REPORT_SESSION_START = "imaSyncReport_start";
    final static String IMA_SYNC_REPORT_LAST_ANCHOR = "imaSyncReport_lastAnchor";
    final static String IMA_SYNC_REPORT_NEXT_ANCHOR = "imaSyncReport_nextAnchor";
    
    /**
     * These keys carry error details of a sync run: the exception object, an error flag, the last
     * request and response messages, the trace and the message.
     */
    final static String IMA_SYNC_REPORT_EXCEPTION_OBJ = "imaSyncReport_exceptionObj";
    final static String IMA_SYNC_REPORT_ERROR_OCCURED = "imaSyncReport_errorOccured";
    final static String IMA_SYNC_REPORT_LASTREQUESTMESSAGE = "imaSyncReport_lastRequestMessage";
    final static String IMA_SYNC_REPORT_LASTRESPONSEMESSAGE = "imaSyncReport_lastResponseMessage";
    final static String IMA_SYNC_REPORT_EXCEPTIONTRACE = "imaSyncReport_exceptionTrace";
    final static String IMA_SYNC_REPORT_ERROR_MSG = "imaSyncReport_errorMsg";
	
}
