package net.evvemex.idif;

import java.io.File;
import java.net.URL;

/**
 * Service für das Starten von Anwendungen und das Öffnen von Dateien und URLs über das Betriebssystem.
 */
public interface LaunchService {

    public boolean executePrivileged(String verb, String file, String param);    

    public boolean execute(String verb, String file, String param);

    public boolean open(File pFileToLaunch);

    public boolean open(URL pUrlToLaunch);

    public boolean open(String pLocationToLaunch);
}
