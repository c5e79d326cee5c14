package galteza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A class to implement a file based queue of bytes.
 */
public class QueueFile {

	private static final int INITIAL_LENGTH = 4096;
	static final int HEADER_LENGTH = 16;

	private final RandomAccessFile raf;

	public QueueFile(File file) throws IOException {
		if (file.isDirectory()) {
			throw new IllegalArgumentException("given file must be a file not a directory");
		}
		this.raf = asRandomAccessFile(file.exists() ? file : createFile(file));
	}

	/** Closes the underlying file. */
	public void close() throws IOException {
		raf.close();
	}

	private final RandomAccessFile asRandomAccessFile(File file) throws FileNotFoundException {
		// Mode "rwd" writes every change to the file's content synchronously to the storage
		// device.
		return new RandomAccessFile(file, "rwd");
	}

	/** Writes each value as four big-endian bytes into the buffer. */
	private final void writeInts(final byte[] buffer, final int... values) {
		// Values are written from offset 0, so the buffer needs 4 bytes per value. For example,
		// 0x01020304 becomes 01 02 03 04.
		int offset = 0;
		for (final int value : values) {
			buffer[offset++] = (byte) (value >> 24);
			buffer[offset++] = (byte) (value >> 16);
			buffer[offset++] = (byte) (value >> 8);
			buffer[offset++] = (byte) value;
		}
	}

	private final File createFile(File file) throws IOException {
		return null;
	}
}
