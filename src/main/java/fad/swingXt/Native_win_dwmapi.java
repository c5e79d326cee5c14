/*
 * JNA binding to the Windows dwmapi library, loaded once into INSTANCE when the interface is first
 * used. The raw functions return status codes, and Wrapper turns the composition query into a
 * plain boolean.
 */
package fad.swingXt;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.W32Errors;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

@SuppressWarnings({"WeakerAccess", "unused", "Java8ListSort"})
interface Native_win_dwmapi extends StdCallLibrary {

    Native_win_dwmapi INSTANCE = Native.loadLibrary(
        "dwmapi", Native_win_dwmapi.class
    );

    int DwmSetWindowAttribute(
        Pointer Hwnd,
        int DwAttribute,
        PointerType pvAttribute,
        int cbAttribute
    );

    // The second argument is passed as a JNA Structure laid out as the native MARGINS record.
    int DwmExtendFrameIntoClientArea(Pointer hwnd, Structure /*MARGINS*/ pMarInset);

    WinNT.HRESULT DwmIsCompositionEnabled(IntByReference pfEnabled);

    class Wrapper {
        public static boolean DwmIsCompositionEnabled() {
            final IntByReference isDwmCompositionEnabledRef = new IntByReference();
            final WinNT.HRESULT hresult = INSTANCE.DwmIsCompositionEnabled(isDwmCompositionEnabledRef);
            // True only when the call returns S_OK and the out value is 1; any failed call reads
            // as composition disabled.
            return W32Errors.S_OK.equals(hresult) && isDwmCompositionEnabledRef.getValue() == 1;
        }
    }
}
