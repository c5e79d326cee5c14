/*
 * Deprecated string constants for SyncML element names and for authentication and sync-type
 * values. As an interface holding only constants, it lets implementing classes use the names
 * unqualified.
 */
package fad.syncml;

/**
 * Contains all constants used in the SyncML XML Markup.
 */
@Deprecated
public interface SyncConstants {
	/**
	 * Tag constants hold element names exactly as written in the markup; XML names are
	 * case-sensitive, so the capitals matter.
	 */
	public static final String TAG_ALERT = "Alert";
	public static final String TAG_DATA = "Data";
	public static final String TAG_DATA_EXT = "DataExt";
	public static final String TAG_SOURCE = "Source";
	public static final String TAG_TARGET = "Target";
	public static final String TAG_SOURCE_REF = "SourceRef";
	public static final String TAG_TARGET_REF = "TargetRef";
	public static final String TAG_LOCURI = "LocURI";
	public static final String TAG_SYNC = "Sync";
	public static final String TAG_ADD = "Add";
	public static final String TAG_DELETE = "Delete";
	public static final String TAG_REPLACE = "Replace";
	public static final String TAG_CMDID = "CmdID";
	/**
	 * Same text as TAG_LOCURI, so both constants match the same element.
	 */
	public static final String TAG_LOCALURI = "LocURI";
	public static final String TAG_ITEM = "Item";
	public static final String TAG_SYNCHDR = "SyncHdr";
	public static final String TAG_MSGID = "MsgID";
	public static final String TAG_SYNCBODY = "SyncBody";
	public static final String TAG_STATUS = "Status";
	public static final String TAG_SYNCML = "SyncML";
	public static final String TAG_CMD = "Cmd";
	public static final String TAG_RESULTS = "Results";
	public static final String TAG_ENCRYPTION_TYPE = "EncryptionType";

	/**
	 * Valid values for packet meta type.
	 */
	public static final String AUTHENTICATION_CLEAR = "clear";
	/**
	 * Authentication values are lower-case words, unlike the capitalised tag names.
	 */
	public static final String AUTHENTICATION_BASIC = "basic";
	public static final String AUTHENTICATION_TOKEN = "token";

	/**
	 * Valid values for packet syncItems type.
	 */
	public static final String SYNC_NONE = "none";
	/**
	 * Sync-type values are hyphenated lower-case words. SYNC_ONEWAY and SYNC_REFRESH have no
	 * direction suffix, while the client-direction variants add -client.
	 */
	public static final String SYNC_TWOWAY = "two-way";
	public static final String SYNC_ONEWAY = "one-way";
	public static final String SYNC_REFRESH = "refresh";
	public static final String SYNC_ONEWAY_CLIENT = "one-way-client";
	public static final String SYNC_REFRESH_CLIENT = "refresh-client";
	public static final String SYNC_CORRECTION = "correction";
	public static final String SYNC_SLOW = "slow";
}
