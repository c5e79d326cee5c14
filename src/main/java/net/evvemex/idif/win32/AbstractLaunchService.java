/*
 * Resolves open(String) for the platform launch services: text that parses as java.net.URL goes to
 * open(URL), and anything else goes to open(File).
 */
package net.evvemex.idif.win32;

import java.io.File;
import java.net.URL;

import net.evvemex.idif.LaunchService;

public abstract class AbstractLaunchService implements LaunchService {

    @Override
    public boolean open(String pLocationToLaunch) {
       try {
            // The catch also covers exceptions thrown inside open(URL), which likewise fall back
            // to the file path; a false return does not.
            return open( new URL(pLocationToLaunch) );
        } catch( Exception e ) {
            // keine gültige URL, als Dateipfad behandeln
        }
        return open( new File(pLocationToLaunch) );
    }

}
