/*
 * Action command identifiers for the IMA sync actions.
 */
package ima.sync.ui;

public interface ImaSyncCommandIds {

	String ACTION_IMA_SYNC					= "cmd_ima_sync";
	String ACTION_IMA_SYNC_INIT				= "cmd_ima_sync_init";
	String ACTION_IMA_CORRECTION_SYNC		= "cmd_ima_correction_sync";
}
