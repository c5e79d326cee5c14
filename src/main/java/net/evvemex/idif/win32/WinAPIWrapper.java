/*
 * Static bridge to native execute functions. Loading the class loads nativelib64 when
 * sun.arch.data.model is 64 and nativelib otherwise.
 */
package net.evvemex.idif.win32;

public class WinAPIWrapper {

    static {
        if("64".equalsIgnoreCase(System.getProperty("sun.arch.data.model"))){
            System.loadLibrary("nativelib64");
        } else {
            System.loadLibrary("nativelib");        
        }
    }

    private WinAPIWrapper() {
    }


    public static native boolean execute( String verb, String file, String param );

    public static native boolean executePrivileged( String verb, String file, String param );
}
