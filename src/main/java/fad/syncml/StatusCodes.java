package fad.syncml;

/**
 * Plain int constants, so any int can be compared with them. 200 and 212 report success, 401 to
 * 409 and 490 to 494 report refusals, and 500 and 508 cover item rejection and a required full
 * resend.
 */
public class StatusCodes {
	public final static int OK = 200; // successful
	public final static int AUTHENTICATION_ACCEPTED = 212; // - An authentication credential was found valid.
	public final static int REFRESH_REQUIRED = 508; // - The client must send a full set of Items to the server.
	public final static int INVALID_CREDENTIALS = 401; // - An authentication credential was not found valid.
	public final static int PAYMENT_REQUIRED = 402; //  - The transaction failed; The remote server has not been able to perform the syncjob because the user is not authorised to do this.
	public final static int TARGET_NOT_FOUND = 404; // - The Target LocURI could not be be found.
	public final static int MISSING_CREDENTIALS = 407; // - The authentication credential was missing from the message.
	public final static int CONFLICT = 409; // - An update conflict was detected for this Item. Must be resolved by server.
	/**
	 * 490 is the only code in this block without a description.
	 */
	public final static int SOFTWARE_VERSION_EXPIRED = 490;
	public final static int DATA_DELETION_REQUIRED = 491; // - Client must delete the contents of its database and then perform a "Refresh from Server" sync.
	public final static int INVALID_SYNC_KEY = 492; // - The server failed to locate the Source anchor with the information supplied in this Status.
	public final static int TEMP_LOCKED = 493; // - The record can't be send because the user is in temporary locked state.
	public final static int MAX_DEVICES_EXCEEDED = 494; // - The number of allowed devices per user exceeded.
	public final static int COMMAND_FAILED = 500; // - This Item has been rejected by the recipient.
}
