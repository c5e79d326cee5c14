/*
 * Gathers the global command strings as constants, each starting with "cmd_", as
 * ActionProcess.COMMAND does.
 */
package fad.swingXt.action;

/**
 * The action commands of the program's global actions.
 */
public interface GlobalCommandIds {

	/**
	 * Interface fields are public, static and final anyway; these modifiers only restate that.
	 */
	public final static String ACTION_DATA_REPAIR = "cmd_data_repair";

	public final static String ACTION_HEAP = "cmd_heap";

	public final static String ACTION_WRITE_ARCHIVE_DOCS_SIZE = "cmd_write_archive_docs_size";

	public final static String ACTION_NEW_TRANSFER = "cmd_new_transfer";

	public final static String ACTION_NEW_TRANSFER_BUENDEL = "cmd_new_transfer_buendel";
}
