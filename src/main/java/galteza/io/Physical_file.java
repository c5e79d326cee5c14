package galteza.io;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;

import galteza.core.Assert;
import galteza.core.Platform;

/**
 * An abstract representation of file and directory pathnames, backed by a
 * {@link File}.
 *
 * @see File
 */
public class Physical_file implements File_resource {

        /**
         * Built once, at class load, from the java.io.tmpdir property.
         */
        public static Physical_file JAVA_IO_TMPDIR = new Physical_file(
                Platform.SystemProperty.JAVA_IO_TMPDIR.value());

        public static Physical_file from(final File file) {
                return new Physical_file(file);
        }

        // -----------------------------------------------------------------------------------
        //
        // 1) Fields
        //
        // -----------------------------------------------------------------------------------

        private File java_file;

        // -----------------------------------------------------------------------------------
        //
        // 2) Constructors
        //
        // -----------------------------------------------------------------------------------
        public Physical_file(File java_file) {
                this.java_file = java_file;
        }

        public Physical_file(String pathname) {
                this.java_file = new File(pathname);
        }

        public Physical_file(String parent, String child) {
                this.java_file = new File(parent, child);
        }

        public Physical_file(File parent, String child) {
                this.java_file = new File(parent, child);
        }

        /**
         * A null parent throws NullPointerException.
         */
        public Physical_file(Physical_file parent, String child) {
                this(parent.java_file, child);
        }

        public Physical_file(URI any_uri) {
                this.java_file = new File(any_uri);
        }

        // -----------------------------------------------------------------------------------
        //
        // 3) Methods
        //
        // -----------------------------------------------------------------------------------

        /**
         * Creates a {@link ByteSource} of this {@link Physical_file}.
         *
         * @return a byte source of this file
         * @see ByteSource#of(Physical_file)
         */
        @Override
        public ByteSource asByteSource() {
                return ByteSource.of(this);
        }

        /**
         * Creates a {@link CharSource} out of this {@link Physical_file}.
         *
         * @param charset in which any byte of a {@link Physical_file} is encoded
         * @return a character source of this file
         * @see ByteSource#asCharSource(Charset)
         * @see ByteSource#of(Physical_file)
         */
        public CharSource asCharSource(Charset charset) {
                return asByteSource().asCharSource(charset);
        }

        private final void checkFileArgument(final Physical_file to) {
                // equals is not overridden in this class, so the absolute pathnames are compared;
                // two instances for the same path fail the check.
                Assert.isTrue(!java_file.getAbsoluteFile().equals(to.java_file.getAbsoluteFile()),
                        "source %s and destination %s must be different", this, to);
        }

        private final void throwDeletionError(Physical_file file) throws IOException {
                throw new IOException("unable to delete " + file);
        }

        /**
         * Copies this file to the given destination file, using {@link ByteSource#copyTo}.
         *
         * @param to destination file, must not be {@code null}, may exist already
         * @throws IllegalArgumentException if both files are the same to be redundant
         * @throws NullPointerException if {@code to} is {@code null}
         */
        public void copyTo(Physical_file to) throws IOException {
                Assert.notNull(to);
                checkFileArgument(to);

                // The destination is opened with FileOutputStream, which truncates it. Both
                // streams are closed by copyTo.
                asByteSource().copyTo(ByteTarget.of(to.java_file));
        }

        /**
         * Moves this file to the given destination file by renaming it or, if renaming
         * fails, by copying and deleting the original file.
         *
         * @throws IllegalArgumentException if both files are the same to be redundant
         * @throws NullPointerException if {@code to} is {@code null}
         * @throws IOException resource deletion fails and files may exist in two or
         * worst-case zero instances
         */
        public void moveTo(final Physical_file to) throws IOException {
                Assert.notNull(to);
                checkFileArgument(to);

                // Try to rename.
                if (!java_file.renameTo(to.java_file)) {
                        // Otherwise fall back to manual approach
                        copyTo(to);
                        // If the source cannot be deleted, the copy is removed to leave a single
                        // file. The exception names to if that removal failed, otherwise this.
                        if (!java_file.delete()) {
                                if (!to.delete()) {
                                        throwDeletionError(to);
                                } else {
                                        throwDeletionError(this);
                                }
                        }
                }
        }

        /**
         * Creates any necessary but nonexistent parent directories of this file. Does nothing
         * if there is no parent.
         * 
         * @throws IOException if the parent directories could not be created
         */
        public void createParentDirs() throws IOException {
                // The canonical form resolves relative paths, so a bare name still gets the
                // working directory as parent. getCanonicalFile may throw IOException.
                final File parentFile = java_file.getCanonicalFile().getParentFile();

                if (parentFile == null) {
                        return;
                }

                // The mkdirs result is ignored; isDirectory covers both "created now" and "already
                // existed".
                parentFile.mkdirs();
                if (!parentFile.isDirectory()) {
                        throw new IOException("unable to create parent directories from " + this);
                }
        }

        /**
         * Creates an empty file or updates the last updated timestamp on the same as the
         * unix command of the same name.
         *
         * @throws IOException if an I/O error occurs
         */
        public void touch() throws IOException {
                // createNewFile returns false for an existing file, and only then is the timestamp
                // set. The exception is thrown only when both steps fail.
                if (!java_file.createNewFile() && !java_file.setLastModified(System.currentTimeMillis())) {
                        throw new IOException("unable to update last modification time from " + this);
                }
        }

        /**
         * @return time of last modification in milliseconds since the epoch
         */
        @Override
        public long last_modification() {
                return java_file.lastModified();
        }

        public static Physical_file createTempDir() {
                // Names run from "<millis>-0" to "<millis>-999". mkdirs returns false for an
                // existing directory, so the next counter is tried.
                String baseName = System.currentTimeMillis() + "-";

                for (int counter = 0; counter < 1000; counter++) {
                        Physical_file tempDir = new Physical_file(JAVA_IO_TMPDIR, baseName + counter);
                        if (tempDir.mkdirs())
                                return tempDir;
                }
                throw new IllegalStateException("Failed to create directory");
        }

        @Override
        public String name() {
                return java_file.getName();
        }

        @Override
        public CharSequence name_without_extension() {
                return Files.name_without_extension(name());
        }

        @Override
        public boolean is_directory() {
                return java_file.isDirectory();
        }

        public File to_file() {
                return java_file;
        }

        // -----------------------------------------------------------------------------------
        //
        // 4) Repeated by Java API
        //
        // -----------------------------------------------------------------------------------

        @Override
        public File_resource parent() {
                // The absolute form resolves relative names; getParent returns null only for a
                // root, and new File((String) null) throws NullPointerException.
                return new Physical_file(java_file.getAbsoluteFile().getParent());
        }

        @Override
        public boolean exists() {
                return java_file.exists();
        }

        @Override
        public boolean mkdirs() {
                return java_file.mkdirs();
        }

        @Override
        public boolean delete() {
                return java_file.delete();
        }

        @Override
        public boolean create() throws IOException {
                // Always returns true or throws, including when the file already existed.
                touch();
                return true;
        }

        @Override
        public ByteTarget asByteTarget() {
                return ByteTarget.of(java_file);
        }

}
