/*
 * Manual check that builds a File from a fixed network-share path, prints its absolute path and
 * opens its file URL through DesktopSystem. It prints the stack trace of any exception.
 */
package net.evvemex.idif.win32.test;

import java.io.File;

import net.evvemex.idif.DesktopSystem;

public class WinLaunchServiceTest {
    public static void main(String[] args) {
        try {
            String systemURL = "\\\\fileserver.example\\example user's public folder\\example-paper\\paper\\000\\000\\002\\046.pdf";
            String localURL = "C:\\Dokumente und Einstellungen\\Besitzer\\Anwendungsdaten\\ExampleVendor\\ima\\paper\\000\\000\\öd\\046.pdf";
            File pdf = new File( systemURL );

            System.out.println( pdf.getAbsolutePath() );
            DesktopSystem.open( pdf.toURI().toURL() );
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }
}
