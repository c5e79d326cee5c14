/*
 * Implements the native toolkit interface by forwarding to the Win32Toolkit singleton. The
 * operating system check runs once in the constructor; on Windows the native library is loaded
 * there, and a load failure is only logged. Only autodial (false elsewhere), always-on-top and
 * finalize check the Windows flag; the taskbar and listener methods forward on any system.
 */
package net.evvemex.util;

import fad.util.Assert;

public class NativeToolkit implements NativeToolkitInterface {

	private boolean isWin32 = false;
	
	public NativeToolkit() {
		isWin32 = isWin32();
		if (isWin32)
			try {
				Win32Toolkit.getInstance().init();
			} catch (Exception | UnsatisfiedLinkError e) {
				Assert.debug(e);
			}
	}

	public static boolean isWin32() {
		// Matches by prefix, so any os.name beginning with Windows counts.
		if (System.getProperty("os.name").startsWith("Windows"))
			return true;

		return false;
	}

	@Override
	public boolean internetAutodial() {
		if(isWin32)
			return Win32Toolkit.getInstance().internetAutodial();
		else 	
			return false;	    	
	}
	
	public void windowsAlwaysOnTop(String windowTitle, boolean bAlwaysOnTop) {
		if(isWin32)
			Win32Toolkit.getInstance().windowsAlwaysOnTop(windowTitle, bAlwaysOnTop);
	}

	@Override
	public void addNativeToolkitListener(NativeToolkitListener l) {
		Win32Toolkit.getInstance().addNativeToolkitListener(l);
	}

	/*	Destructor should disable taskbar icon elements */
	@Override
	public void finalize() {
		if(isWin32)
			Win32Toolkit.getInstance().finalize();
	}

	@Override
	public void fireTaskbarIconClicked() {
		Win32Toolkit.getInstance().fireTaskbarIconClicked();
	}

	@Override
	public void freeTaskbarIcon(int hIcon) {
		Win32Toolkit.getInstance().freeTaskbarIcon(hIcon);
	}

	@Override
	public void hideTaskbarIcon() {
		Win32Toolkit.getInstance().hideTaskbarIcon();
	}

	@Override
	public int loadTaskbarIcon(String resourceName) {
		return Win32Toolkit.getInstance().loadTaskbarIcon(resourceName);
	}

	@Override
	public void removeNativeToolkitListener(NativeToolkitListener l) {
		Win32Toolkit.getInstance().removeNativeToolkitListener(l);
	}

	@Override
	public void showTaskbarIcon() {
		Win32Toolkit.getInstance().showTaskbarIcon();
	}

	@Override
	public void updateTaskbarIcon(int image, String tooltip) {
		Win32Toolkit.getInstance().updateTaskbarIcon(image, tooltip);
	}
}
