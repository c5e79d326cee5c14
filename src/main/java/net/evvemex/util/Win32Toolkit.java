package net.evvemex.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Native toolkit implementation for Win32 platform
 */
public class Win32Toolkit implements NativeToolkitInterface {

	/**
	 * image and tooltip keep the last values passed to updateTaskbarIcon, and showTaskbarIcon
	 * reuses them. Showing the icon before any update passes 0 and null.
	 */
	private int image;

	private String tooltip;

	private Vector listeners = new Vector();

	private static Win32Toolkit INSTANCE = null;

	private Win32Toolkit() {
		// private constructor for singleton pattern
	}

	/**
	 * Initializes the Toolkit by loading the native library.
	 * 
	 * @throws Exception
	 *             if loading the library failed
	 */
	public void init() throws Exception {
		// On Windows this looks for Win32Toolkit.dll on java.library.path.
		System.loadLibrary("Win32Toolkit"); //$NON-NLS-1$
	}

	/**
	 * The instance is created on first use. It exists even if init() was never called or failed.
	 */
	public static Win32Toolkit getInstance() {
		if (INSTANCE == null)
			INSTANCE = new Win32Toolkit();

		return INSTANCE;
	}

	/**
	 * Invoked by the native DLL
	 * 
	 * @see net.evvemex.util.NativeToolkitInterface#fireTaskbarIconClicked()
	 */
	public void fireTaskbarIconClicked() {
		// Iterating over a clone lets a listener add or remove listeners during the callback
		// without changing the current round.
		Enumeration listener = ((Vector) listeners.clone()).elements();

		while (listener.hasMoreElements())
			((NativeToolkitListener) listener.nextElement())
					.onNativeToolkitClicked(this);
	}

	/**
	 * Invoked by the native DLL
	 */
	public void fireOnlineStatusChanged() {
		Enumeration listener = ((Vector) listeners.clone()).elements();

		while (listener.hasMoreElements())
			((NativeToolkitListener) listener.nextElement())
					.onConnectionStatusChanged(this);
	}

	public void addNativeToolkitListener(NativeToolkitListener l) {
		listeners.addElement(l);
	}

	/**
	 * Disable taskbar icon
	 * 
	 * @see net.evvemex.util.NativeToolkitInterface#finalize()
	 */
	public void finalize() {
		// Unlike the wrapped taskbar calls, this throws UnsatisfiedLinkError when the library is
		// missing. The same holds for the autodial and always-on-top calls.
		nativeDisableTaskbarIcon();
	}

	public void freeTaskbarIcon(int hIcon) {
		try {
			nativeFreeImage(hIcon);
		} catch (UnsatisfiedLinkError e) {
			// disabled
		}
	}

	public void hideTaskbarIcon() {
		try {
			nativeTaskbarIconHide();
		} catch (UnsatisfiedLinkError e) {
			// disabled
		}
	}

	/**
	 * Returns -1 both on a native load failure and when the library is missing.
	 */
	public int loadTaskbarIcon(String resourceName) {
		try {
			return nativeLoadImage(resourceName);
		} catch (UnsatisfiedLinkError e) {
			// disabled
		}

		return -1;
	}

	public void removeNativeToolkitListener(NativeToolkitListener l) {
		listeners.removeElement(l);
	}

	public void showTaskbarIcon() {
		try {
			nativeEnableTaskbarIcon(image, tooltip);
		} catch (UnsatisfiedLinkError e) {
			// disabled
		}
	}

	/**
	 * Trigger Internet autodial
	 * 
	 * @see net.evvemex.util.NativeToolkitInterface#internetAutodial()
	 */
	public boolean internetAutodial() {
		return nativeInternetAutodial();
	}

	/**
	 * Make a loaded Image resource to a top most Window with settable title
	 * 
	 * @param windowTitle
	 *            Title of window to do
	 * @param bAlwaysOnTop true, if windows should be always in foreground
	 */
	public void windowsAlwaysOnTop(String windowTitle, boolean bAlwaysOnTop) {
		if(bAlwaysOnTop)
			nativeTopMostWindow(windowTitle);
		else
			nativeNoTopMostWindow(windowTitle);
	}
	
	/**
	 * The values are stored before the native call, so a later showTaskbarIcon can repeat them
	 * even if this call fails.
	 */
	public void updateTaskbarIcon(int image, String tooltip) {
		this.image = image;
		this.tooltip = tooltip;

		try {
			nativeEnableTaskbarIcon(image, tooltip);
		} catch (UnsatisfiedLinkError e) {
			// disabled again or not enabled at all
		}
	}

	/* Native methods section */

	/**
	 * Update the taskbar icon in the notification area
	 * 
	 * @param hIcon
	 *            image resource to display as taskbar icon
	 * @param szTip
	 *            tooltip for image
	 */
	private synchronized native void nativeEnableTaskbarIcon(int hIcon,
			String szTip) throws UnsatisfiedLinkError;

	/**
	 * Free image resource
	 * 
	 * @param hIcon
	 *            image resource to free
	 */
	private synchronized static native void nativeFreeImage(int hIcon)
			throws UnsatisfiedLinkError;

	/**
	 * Remove the taskbar icon from notification area
	 */
	private synchronized native void nativeDisableTaskbarIcon()
			throws UnsatisfiedLinkError;

	/**
	 * Load a Icon resource by name, Win32Toolkit expects icon names without the
	 * extension
	 * 
	 * @param szResourceName
	 *            the identifier of the resource to load
	 * @return icon resource handle on success, -1 on fail, could not load named
	 *         resource
	 */
	private synchronized static native int nativeLoadImage(String szResourceName)
			throws UnsatisfiedLinkError;

	/**
	 * Make a loaded Image resource to a top most Window with settable title
	 * 
	 * @param szWindowTitle
	 *            Title of window to do
	 */
	private synchronized native void nativeTopMostWindow(String szWindowTitle)
			throws UnsatisfiedLinkError;
	
	/**
	 * Removed the top most property from a top most window
	 * 
	 * @param szWindowTitle
	 *            Title of window to remove the top most property
	 */
	private synchronized native void nativeNoTopMostWindow(String szWindowTitle)
			throws UnsatisfiedLinkError;

	/**
	 * Do not show the icon anymore
	 */
	private synchronized native void nativeTaskbarIconHide()
			throws UnsatisfiedLinkError;

	/**
	 * True, if a new Internet connection could be created
	 */
	private synchronized native boolean nativeInternetAutodial()
			throws UnsatisfiedLinkError;
}
