/*
 * Keeps one memento of Swing component state backed by an XML file, reloading it lazily whenever
 * the file's modification time differs from the time recorded at the last load, and writing it
 * back as XML on persist. A missing or unreadable file yields a fresh, empty memento named after
 * the file's base name. persist_memento works on the cached memento, so memento() has to be called
 * at least once before it.
 */
package fad.swingXt;

import java.io.IOException;
import java.io.InputStream;

import galteza.io.ByteSource;
import galteza.io.File_resource;

import ixrerix.Xml;

/**
 * Handles persistent storage of Swing components state in an xml file.
 */
public class Memento_default_provider implements Memento_provider {

    private Memento memento;
    private final File_resource file_resource;
    /**
     * -1 marks "not loaded yet" and is also what last_file_modification reports for a missing
     * file, so a missing file does not cause a reload on every call.
     */
    private long last_modified = -1;

    private CharSequence memento_id() {
        return file_resource.name_without_extension();
    }

    public String memento_absoluteId() {
        // Strips one leading and one trailing double quote from the resource's string form, if
        // present.
        return file_resource.toString().replaceAll("^\"|\"$", "");
    }

    public Memento_default_provider(File_resource file_resource) {
        this.file_resource = file_resource;
    }

    private long last_file_modification() {
        return file_resource.exists() ? file_resource.last_modification() : -1;
    }

    private Memento emplace_xml_memento() {
        XML_memento memento = null;
        if (file_resource.exists()) {
            try {
                // Recorded before the read, so a file that fails to parse still counts as loaded
                // and is not retried until its modification time changes again.
                last_modified = last_file_modification();
                final ByteSource byteSource = file_resource.asByteSource();
                if (byteSource != null) {
                    try (final InputStream is = byteSource.openStream()) {
                        if (is != null) {
                            memento = XML_memento.read(
                                Xml.xml_input_source(
                                    is,
                                    file_resource.toString()
                                )
                            );
                        }
                    }
                }
            }
            catch (Exception e) {
                // unreadable file: fall back to an empty memento below
            }
        }
        // The fallback uses the file's base name as both constructor arguments.
        return memento != null ? memento : new XML_memento(
            memento_id().toString(),
            memento_id().toString()
        );
    }

    private File_resource emplace_memento_file() throws IOException {
        if (!file_resource.exists()) {
            // Parent directories are created first so that creating a file under a new path does
            // not fail.
            file_resource.parent().mkdirs();
            file_resource.create();
        }
        return file_resource;
    }

    @Override
    public Memento memento() {
        // Reloads on first use or when the file changed on disk; in-memory changes not yet
        // persisted are discarded by such a reload.
        if (memento == null || /*lazy load*/ last_file_modification() != last_modified ) {
            this.memento = emplace_xml_memento();
        }
        return memento;
    }

    @Override
    public void persist_memento() throws IOException {
        final File_resource file = emplace_memento_file();
        // The cast holds because emplace_xml_memento only ever produces XML_memento instances.
        final String currentState = (( XML_memento)this.memento).toXml();
        file
            .asByteTarget()
            .asCharTarget(Xml.standardEncodingCharset())
            .write(currentState);
    }
}
