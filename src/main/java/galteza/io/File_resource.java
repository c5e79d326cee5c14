package galteza.io;

import java.io.IOException;

/**
 * Abstraction of {@link java.io.File} and files from a {@link java.io.File} to a virtual file system
 * and from a virtual file system to {@link java.io.File}
 */
public interface File_resource {

        File_resource parent();

        boolean exists();

        boolean mkdirs();

        boolean delete();

        /**
         * The Physical_file implementation returns true or throws, even when the file already
         * exists.
         */
        boolean create() throws IOException;

        ByteTarget asByteTarget();

        ByteSource asByteSource();

        CharSequence name();

        CharSequence name_without_extension();

        boolean is_directory();

        /**
         * Physical_file returns milliseconds since the epoch, or 0 if the file is missing.
         */
        long last_modification();
}
