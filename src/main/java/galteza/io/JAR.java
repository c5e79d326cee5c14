/*
 * Lists the direct children of a folder inside a JAR archive as jar: URIs, by opening the archive
 * as a java.nio zip file system. A JAR is built from a JarFile, a File or a path name; afterwards
 * only the JarFile's name is used, to form the archive URI. list_files holds a shared lock while
 * it gets a new or already open file system for that URI. It then walks one level below the folder
 * and turns each entry into a URI.
 */
package galteza.io;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.jar.JarFile;

/**
 * Lists the files inside a JAR file.
 */
public class JAR {

        private final JarFile jar_file;

        // -----------------------------------------------------------------------------------
        //
        // 1) Construction
        //
        // -----------------------------------------------------------------------------------

        public JAR(final JarFile jar_file) throws IOException {
                this.jar_file = jar_file;
        }

        public JAR(File file) throws IOException {
                // The file is opened once as a JarFile, so a file that cannot be read as a jar
                // fails here with an IOException.
                this(opened_and_closed(file));
        }

        /**
         * Opens the file as a jar to check it, then closes it; only its name is used later.
         */
        private static JarFile opened_and_closed(File file) throws IOException {
                final JarFile jar = new JarFile(file);
                jar.close();
                return jar;
        }

        public JAR(String name) throws IOException {
                this(new File(name));
        }

        // -----------------------------------------------------------------------------------
        //
        // 2) General
        //
        // -----------------------------------------------------------------------------------
        private static final Object lock = new Object();

        private java.nio.file.FileSystem new_or_existing_filesystem(URI uri)
                throws IOException {
                java.nio.file.FileSystem fileSystem;
                try {
                        // newFileSystem throws FileSystemAlreadyExistsException when a file system
                        // is already open for this URI; that case falls back to the open one.
                        fileSystem = FileSystems.newFileSystem(uri, Collections.<String, Object> emptyMap());

                } catch (FileSystemAlreadyExistsException e) {
                        fileSystem = FileSystems.getFileSystem(uri);
                }
                return fileSystem;
        }

        public Iterable<URI> list_files(final String inside_folder)
                throws IOException, URISyntaxException {
                final String filepath = jar_file.getName();
                // The archive URI is the jar: scheme in front of the file's URL, e.g. /tmp/a.jar
                // gives jar:file:/tmp/a.jar.
                final URI uri = new URI("jar:".concat(new File(filepath).toURI().toURL().toString()));

                // The lock is static, so listings from all JAR instances run one at a time.
                synchronized (lock) {
                        try (final java.nio.file.FileSystem fileSystem = new_or_existing_filesystem(uri)) {
                                final java.nio.file.Path myPath = fileSystem.getPath(inside_folder);
                                // With a maximum depth of 1, the walk yields the folder itself
                                // first and then its direct entries. The following next() call
                                // skips the folder.
                                Iterator<java.nio.file.Path> it = java.nio.file.Files
                                        .walk(myPath,
                                                1, // max depth
                                                new FileVisitOption[0])
                                        .iterator();

                                // first is inside_folder
                                it.next();

                                Collection<URI> uris = new ArrayList<URI>();
                                while (it.hasNext()) {
                                        java.nio.file.Path next = it.next();

                                        // Each entry's URI is the archive URI, then !/, then the
                                        // entry path. For example, the relative entry lib/x.class
                                        // gives jar:file:/tmp/a.jar!/lib/x.class.
                                        uris.add(new URI(uri.toASCIIString().concat("!/").concat(next.toString())));
                                }
                                return uris;
                        }
                }
        }

}
