package net.evvemex.util;

/**
 * Both callbacks get the toolkit that fired them and run on whichever thread calls the fire
 * method.
 */
public interface NativeToolkitListener {
	/**
	 * This event get's fired when the taskbar icon which was registered via
	 * showTaskbarIcon() get's clicked.
	 * 
	 * @param ntk
	 *            self
	 */
	public void onNativeToolkitClicked(NativeToolkitInterface ntk);

	/**
	 * This event get's fired when the status of an Internet connection
	 * changes
	 * 
	 * @param ntk
	 *            self
	 */
	public void onConnectionStatusChanged(NativeToolkitInterface ntk);
}
