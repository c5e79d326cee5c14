/*
 * JNA binding to User32 for reading and writing a window's style and class longs, together with
 * the index constants that select those slots and the bit masks to test or combine with the values
 * read.
 */
package fad.swingXt;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.win32.StdCallLibrary;

@SuppressWarnings("unused")
public interface Native_win_user32 extends StdCallLibrary {
	Native_win_user32 INSTANCE = Native.loadLibrary(
		"User32",
		Native_win_user32.class
	);

	/**
	 * These negative indexes select the style and extended-style slots for GetWindowLongW and
	 * SetWindowLongW.
	 */
	int GWL_STYLE = -16;
	int GWL_EXSTYLE = -20;

	long WS_MAXIMIZE = 0x1000000L;
	long WS_BORDER = 0x800000L;
	long WS_CAPTION = 0xC00000L;
	long WS_THICKFRAME = 0x40000L;
	/**
	 * Same bit as the system-menu style bit, but it belongs to the GWL_EXSTYLE slot, not GWL_STYLE.
	 */
	long WS_EX_LAYERED = 0x80000L;

	/**
	 * Index for the class style slot, used with GetClassLongW and SetClassLongW.
	 */
	int GCL_STYLE = -26;

	long CS_DROPSHADOW = 0x00020000L;

	int IsWindow(Pointer hwnd);
	long SetWindowLongW(Pointer hwnd, int nIndex, long dwNewLong);
	long GetWindowLongW(Pointer hwnd, int nIndex);
	long SetClassLongW(Pointer hwnd, int nIndex, long dwNewLong);
	long GetClassLongW(Pointer hwnd, int nIndex);
}
