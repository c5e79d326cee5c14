package net.evvemex.util;

/**
 * Platform-neutral taskbar icon, autodial and listener operations. Icon handles are ints returned
 * by loadTaskbarIcon, with -1 meaning failure. Pass a handle to updateTaskbarIcon and release it
 * with freeTaskbarIcon. finalize() overrides Object.finalize, so the garbage collector may also
 * call it.
 */
public interface NativeToolkitInterface {
	/**
	 * Hides the taskbar icon if it's enabled
	 */
	public abstract void hideTaskbarIcon();

	/**
	 * Loads a image icon resource
	 * 
	 * @param resourceName
	 *            Name of the image file to load
	 * @return -1 if resource could not be loaded, else handle of image resource
	 */
	public abstract int loadTaskbarIcon(String resourceName);

	/**
	 * Remove registered listener
	 * 
	 * @param l
	 *            for broadcasting events
	 */
	public abstract void removeNativeToolkitListener(NativeToolkitListener l);

	/**
	 * Shows taskbar icon after optional updateTaskbarIcon(int, String)
	 */
	public abstract void showTaskbarIcon();

	/**
	 * Update Taskbar icon and description
	 * 
	 * @param image
	 *            Image resource handle to use
	 * @param tooltip
	 *            String describing the tooltip
	 */
	public abstract void updateTaskbarIcon(int image, String tooltip);

	/**
	 * Notifies the registered listeners that the taskbar icon was clicked
	 */
	public abstract void fireTaskbarIconClicked();


	/**
	 * Add listener for taskbar related events.
	 * 
	 * @param l
	 *            listener to broadcast to
	 */
	public abstract void addNativeToolkitListener(NativeToolkitListener l);

	/**
	 * Free taskbar image
	 * 
	 * @param image
	 *            handle to image
	 */
	public abstract void freeTaskbarIcon(int image);

	/**
	 * Trigger Internet autodial
	 * @return true, if process has been successfully triggered
	 */
	public abstract boolean internetAutodial();

	/**
	 * Forces resource deallocation
	 */
	public abstract void finalize();
}
