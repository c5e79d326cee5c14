package net.evvemex.ima.vfs;

import fad.cache.impl.CacheTypes;
import fad.cache.impl.GlobalCacheCoordinator;
import fad.cache.impl.SynchronizedVirtualFileLruCache;

import java.io.File;

import galteza.io.Physical_file;
import galteza.io.Physical_file_system;
import galteza.io.Virtual_file;

import managed_data.Managed_context;
import managed_data.Managed_exception;
import managed_data.Query_persistent_store;
import managed_data.SQLDB_persistent_store;

import ixrerix.XmlDocument;

/**
 * Registers the shared XML document cache and mounts each storage backend at a fixed virtual root.
 */
public class ImaVirtualFileSystem
{
    @SuppressWarnings("unchecked")
    public ImaVirtualFileSystem(GlobalCacheCoordinator globalCacheCoordinator)
    {
        // Holds up to 128 entries. Missing files and files whose representation is not an
        // XmlDocument load as null.
        SynchronizedVirtualFileLruCache<XmlDocument> lruCache = new SynchronizedVirtualFileLruCache<>(128,
                v ->
        {
            if (v.exists())
            {
                Object rep = v.asObjectRepresentation();
                if (rep instanceof XmlDocument)
                    return (XmlDocument) rep;
            }
            return null;
        });

        // SqlDbVirtualFileSystem fetches this cache in its constructor, so this registration must
        // happen before mount_sql_db.
        globalCacheCoordinator.addCache(CacheTypes.VIRTUAL_FILE_2_XML_DOCUMENT, lruCache);
    }

    public void mount_xml_db(Managed_context documentContext, Query_persistent_store persistent_store) throws Managed_exception
    {
        // Both database mounts use /db, so a caller mounts only one of them.
        Virtual_file.mount(new XmlDbVirtualFileSystem(documentContext, persistent_store), new Virtual_file("/db"));
    }

    public void mount_sql_db(Managed_context documentContext, SQLDB_persistent_store persistent_store)
    {
        Virtual_file.mount(new SqlDbVirtualFileSystem(documentContext, persistent_store), new Virtual_file("/db"));
    }

    public void mount_geoscoring(File geoscoring_dir)
    {
        // geographische Informationen unter geoscoring/ ablegen
        Physical_file f = new Physical_file(geoscoring_dir, "geoscoring/");
        f.mkdirs(); // falls es das Verzeichnis noch nicht gibt dann anlegen
        Virtual_file.mount(new Physical_file_system(f), new Virtual_file("/geoscoring"));
    }

    public void mount_ima_sync_settings(File geoscoring_dir)
    {
        // Sync-Einstellungen unter ima_sync/ ablegen
        Physical_file f = new Physical_file(geoscoring_dir, "ima_sync/");
        f.mkdirs(); // falls es das Verzeichnis noch nicht gibt dann anlegen
        Virtual_file.mount(new Physical_file_system(f), new Virtual_file("/ima_sync"));
    }

    /**
     * Unsere Filesystem gehen i.A. von Unixartigen Pfaden aus und gehen immer von einem Root-?-Verzeichnis aus. z.B. /foo/bar/baz.xml ist eine gültige
     * pfadbezeichnung. Die Userdaten werden unter /user_data eingehängt.
     *
     * @param user_data_dir Verzeichnis für die Userdaten
     */
    public void mount_user_data(File user_data_dir)
    {
        Physical_file f = new Physical_file(user_data_dir);
        f.mkdirs(); // falls es das Verzeichnis noch nicht gibt dann anlegen
        Virtual_file.mount(new Physical_file_system(f), new Virtual_file("/user_data"));
    }

}
