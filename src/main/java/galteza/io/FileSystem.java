/*
 * Declares the operations of a file system that addresses a file as a mount point plus a file
 * inside it: existence and type queries, modification time, directory listing, creation and
 * deletion, and byte-level reading and writing. Every method except isReadOnly takes that mount
 * point together with the file.
 */
package galteza.io;

import java.io.IOException;
import java.util.Iterator;

public interface FileSystem {

    public boolean isReadOnly();

    public Physical_file getFile(Virtual_file mountPoint, Virtual_file file);

    public boolean exists(Virtual_file mountPoint, Virtual_file file);

    public boolean isFile(Virtual_file mountPoint, Virtual_file file);

    public long last_modification(Virtual_file mountPoint, Virtual_file file);

    public boolean isDirectory(Virtual_file mountPoint, Virtual_file file);

    public Iterator<Virtual_file> getDirectoryEntriesAsIterator(Virtual_file mountPoint, Virtual_file directory);

    public boolean delete(Virtual_file mountPoint, Virtual_file file);

    public boolean create(Virtual_file mountPoint, Virtual_file file) throws IOException;

    public boolean mkdirs(Virtual_file mountPoint, Virtual_file file);

    public Object asObjectRepresentation(Virtual_file mountPoint, Virtual_file file);

    public ByteSource asByteSource(Virtual_file mountPoint, Virtual_file file);

    public ByteTarget asByteTarget(Virtual_file mountPoint, Virtual_file file);

}
