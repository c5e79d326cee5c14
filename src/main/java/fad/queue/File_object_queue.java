/*
 * Keeps a FIFO queue of Java-serialized objects in a file used as a ring buffer: a 16-byte header
 * holds file length, element count and the offsets of the first and last records, and each record
 * is a 4-byte big-endian length followed by the serialized bytes. add serializes into a reused
 * byte stream, doubles the file when free space is short and writes after the last record,
 * wrapping to offset 16. remove zeroes the head record and moves the first offset to the following
 * record. fileLength, elementCount, firstEl and lastEl mirror the header, and writeHeader persists
 * them together.
 */
package fad.queue;

import fad.util.Assert;
import fad.util.io.Files;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A file-backed queue.
 *
 * Header data format: 
 * 	fileLength 			4 bytes
 *  elementCount		4 bytes
 * 	head        		4 bytes
 * 	tail				4 bytes
 *
 *  Element format
 *  lengthOfDataSection	4 bytes
 *  data section
 */
public class File_object_queue<T> implements Object_queue<T>, Iterable<T>
	{
	/**
	 * A record occupies 4 + len bytes: this length prefix plus the serialized payload.
	 */
	private static int ELEMENT_HEADER_BYTE_LENGTH = 4;
	/*
	 * file format:
	 * 
	 * byte position byte length name
	 * 0			4			fileLength
	 * 4			4			elementCount
	 * 8			4			firstElementPosition
	 * 12			4			lastElementPosition
	 */
	private static int HEADER_BYTE_LENGTH = 16;
	/**
	 * Length given to a newly created file; with the 16-byte header this leaves 4080 bytes for
	 * records before the first expansion.
	 */
	private static int FS_BLOCK = 4096;

	private RandomAccessFile ra_file;
	/**
	 * Cached header fields; fileLength is the ring size, and offsets that run past it continue at
	 * HEADER_BYTE_LENGTH.
	 */
	private int elementCount;
	private int fileLength;
	/**
	 * Scratch space shared by header reads and writes and by every 4-byte length read or write, so
	 * its contents last only until the next such call.
	 */
	private final byte[] buffer = new byte[HEADER_BYTE_LENGTH];
	/**
	 * writeZeroes clears records in chunks of this 16-byte array.
	 */
	private static final byte[] ZEROES = new byte[HEADER_BYTE_LENGTH];
	/**
	 * Offset and payload length of the oldest and newest records; Element.NULL when the header
	 * stores offset 0, as a freshly created file does.
	 */
	private Element firstEl;
	private Element lastEl;
	/**
	 * Reused for each add: reset, filled by writeObject, then its internal array is handed to the
	 * byte-level add without copying.
	 */
	private ByteArrayOutputStreamHelper outputStreamHelper = new ByteArrayOutputStreamHelper();
	private final File file;

	public File_object_queue(File file) throws IOException
		{
		this.file = open(file);
		}

	/**
	 * Reopens the same path after close; delete_and_reopen relies on this to recreate an empty
	 * queue.
	 */
	public void open() throws IOException
		{
		open(file);
		}

	private File open(File file) throws IOException
		{
		file.getParentFile().mkdirs();
		if (!file.exists())
			{
			// The new file is prepared under a temporary file and only then renamed, so the target
			// path appears with its header already written.
			File tempFile = Files.createTempFile("fileObjectQueue", "tmp");

			RandomAccessFile randomAccessFile = openRandomAccessFile(tempFile);
			try
				{
				randomAccessFile.setLength(FS_BLOCK);
				randomAccessFile.seek(0);
				// Initial header: fileLength 4096, count 0, first and last offsets 0, which
				// readHeader turns into Element.NULL.
				randomAccessFile.write(writeInts(new byte[HEADER_BYTE_LENGTH], 0, FS_BLOCK, 0, 0, 0));
				}
			finally
				{
				randomAccessFile.close();
				}
			if (!tempFile.renameTo(file))
				{
				throw new IOException(String.format("rename %s to %s failed", tempFile.getAbsolutePath(), file.getAbsolutePath()));
				}
			}
		ra_file = openRandomAccessFile(file);
		// Loads the cached header fields; fails with IOException when the stored length exceeds
		// the real file length or is 0.
		readHeader();
		return file;
		}

	@Override
	public int size()
		{
		return elementCount;
		}

	@Override
	public synchronized T remove()
		{
		// An empty queue yields null instead of an exception.
		if (!isEmpty())
			{
			// The head is deserialized before anything is overwritten, so the returned object
			// comes from the record's intact bytes.
			T oldHead = head();
			try
				{
				int entryLength = ELEMENT_HEADER_BYTE_LENGTH + firstEl.len;
				// Clears the whole record, length prefix included, through the wrap-aware write.
				writeZeroes(ra_file, fileLength, firstEl.pos, entryLength);
				// set the first element offset at file header
				int position = position(firstEl.pos + entryLength, fileLength);
				// When the last element is removed this reads unused bytes, but with the count at
				// 0 add ignores firstEl and restarts at HEADER_BYTE_LENGTH.
				read(ra_file, fileLength, position, buffer, 0, ELEMENT_HEADER_BYTE_LENGTH);
				int len = readInt(buffer, 0);
				firstEl = new Element(position, len);

				// decrement element count
				elementCount--;

				// lastEl is unchanged; only the first offset and count move.
				writeHeader(fileLength, elementCount, firstEl, lastEl);
				return oldHead;
				}
			catch (IOException e)
				{
				on_exception(e);
				return null;
				}
			}
		return null;
		}

	/**
	 * Closes, deletes and recreates the file as an empty queue; IOExceptions come out wrapped in
	 * RuntimeException.
	 */
	public void delete_and_reopen()
		{
		try
			{
			close();
			file.delete();
			open();
			}
		catch (IOException e)
			{
			throw new RuntimeException(e);
			}
		}

	/**
	 * Hook for I/O failures that add, remove, head and tail swallow; after it runs those methods
	 * return null or nothing.
	 */
	protected void on_exception(IOException e)
		{
		Assert.debug(e);
		}

	@Override
	public synchronized void add(T o)
		{
		try
			{
			// Resetting sets the stream's size back to 0, so size() afterwards is this object's
			// serialized length.
			outputStreamHelper.reset();
			writeObject(o, outputStreamHelper);
			// The internal array can be longer than the data, so size() bounds what is stored.
			add(outputStreamHelper.getArray(), 0, outputStreamHelper.size());
			}
		catch (IOException e)
			{
			on_exception(e);
			}
		}

	/**
	 * Reads the length prefix from the file at pos, then that many payload bytes after it.
	 */
	final private T readObject(final int pos) throws IOException
		{
		Object ret = null;
		final Element el = readElement(pos);
		int len = el.len;

		final byte[] bytes = new byte[len];

		read(ra_file, fileLength, pos + ELEMENT_HEADER_BYTE_LENGTH, bytes, 0, len);
		final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		ret = readObject(bais);
		return (T) ret;
		}

	/**
	 * Returns the tail of this queue without removing it.
	 */
	@Override
	public T tail()
		{
		T ret;
		try
			{
			// The newest record's length is re-read from the file rather than taken from
			// lastEl.len.
			ret = readObject(lastEl.pos);
			}
		catch (IOException e)
			{
			on_exception(e);
			return null;
			}
		return ret;
		}

	@Override
	public T head()
		{
		try
			{
			if (isEmpty())
				{
				return null;
				}
			// Uses the cached firstEl.len instead of re-reading the length prefix.
			int len = firstEl.len;

			final byte[] bytes = new byte[len];

			read(ra_file, fileLength, firstEl.pos + ELEMENT_HEADER_BYTE_LENGTH, bytes, 0, len);
			final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			return readObject(bais);
			}
		catch (IOException e)
			{
			on_exception(e);
			return null;
			}
		}

	/**
	 * Closes this backed queue and releases any system resources associated with
	 * it.
	 */
	public synchronized void close() throws IOException
		{
		// Only closes an open channel, so repeated close calls do nothing more.
		if (ra_file.getChannel().isOpen())
			{
			ra_file.close();
			}
		}

	/**
	 * clear 
	 */
	public synchronized void clear() throws IOException
		{
		// close it first
		ra_file.close();
		// then delete
		file.delete();
		// Recreates an empty file with a fresh header and reloads the cached fields from it.
		open(file);
		}

	@SuppressWarnings("unchecked")
	protected T readObject(final InputStream in) throws IOException
		{
		// Each record was written by its own ObjectOutputStream with its own stream header, so
		// each is read with a new ObjectInputStream.
		final ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(in, 1024));
		try
			{
			return (T) ois.readUnshared();
			}
		catch (ClassNotFoundException e)
			{
			throw new RuntimeException(e);
			}
		}

	protected void writeObject(final T o, final OutputStream out) throws IOException
		{
		// A new stream per object makes each record decodable on its own; closing it also closes
		// the byte stream, which for a ByteArrayOutputStream has no effect.
		final ObjectOutputStream oos = new ObjectOutputStream(out);
		oos.writeUnshared(o);
		oos.close();
		}

	/**
	 * Writes the values as consecutive 4-byte big-endian ints from pos; writeHeader uses it for
	 * the four header fields in order.
	 */
	private static byte[] writeInts(byte[] buffer, int pos, int... val)
		{
		for (int data : val)
			{
			writeInt(buffer, pos, data);
			pos += 4;
			}
		return buffer;
		}

	/**
	 * Offsets below fileLength pass through; larger ones wrap once to just past the header, e.g.
	 * 4100 with fileLength 4096 becomes 16 + 4 = 20.
	 */
	private static int position(int unadjustedPosition, int fileLength)
		{
		return unadjustedPosition < fileLength ? unadjustedPosition : HEADER_BYTE_LENGTH + (unadjustedPosition - fileLength);
		}

	/**
	 * Each chunk goes through write, which wraps it on its own, while pos advances unadjusted.
	 */
	private void writeZeroes(RandomAccessFile file, int fileLength, int pos, int totalLength) throws IOException
		{
		while (totalLength > 0)
			{
			int len = Math.min(totalLength, ZEROES.length);
			write(file, fileLength, pos, ZEROES, 0, len);
			totalLength -= len;
			pos += len;
			}
		}

	/**
	 * Splits a write that reaches the file end: with fileLength 4096, pos 4090 and count 10, 6
	 * bytes go to 4090 and 4 to 16; an exact fit to the end takes the split branch with an empty
	 * second write.
	 */
	private byte[] write(RandomAccessFile file, int fileLength, int unadjustedPosition, byte[] bytes, int offset, int count) throws IOException
		{
		int pos = position(unadjustedPosition, fileLength);
		if (pos + count >= fileLength)
			{
			int len1 = fileLength - pos;
			file.seek(pos);
			file.write(bytes, offset, len1);
			file.seek(HEADER_BYTE_LENGTH);
			file.write(bytes, offset + len1, count - len1);
			}
		else
			{
			file.seek(pos);
			file.write(bytes, offset, count);
			}
		return bytes;
		}

	/**
	 * Forces the channel after resizing so the new length reaches storage along with later writes.
	 */
	private static void setLength(RandomAccessFile file, int newLength) throws IOException
		{
		file.setLength(newLength);
		file.getChannel().force(true);
		}

	/**
	 * Mirror of write: a read reaching the file end is continued from HEADER_BYTE_LENGTH.
	 */
	private byte[] read(RandomAccessFile file, int fileLength, int unadjustedPosition, byte[] bytes, int offset, int length) throws IOException
		{
		int pos = position(unadjustedPosition, fileLength);
		if (pos + length >= fileLength)
			{
			int len1 = fileLength - pos;
			file.seek(pos);
			file.readFully(bytes, offset, len1);
			file.seek(HEADER_BYTE_LENGTH);
			file.readFully(bytes, offset + len1, length - len1);
			}
		else
			{
			file.seek(pos);
			file.readFully(bytes, offset, length);
			}
		return bytes;
		}

	private static int readInt(byte buffer[])
		{
		return readInt(buffer, 0);
		}

	private static int readInt(byte buffer[], int offset)
		{
		// Big-endian, matching writeInt; the 0xFF masks stop sign extension of each byte.
		return ((buffer[offset] & 0xFF) << 24) + ((buffer[offset + 1] & 0xFF) << 16) + ((buffer[offset + 2] & 0xFF) << 8)
				+ (buffer[offset + 3] & 0xFF);
		}

	/**
	 * Writes a 4-byte int to the buffer.
	 */
	private static byte[] writeInt(byte[] buffer, int i)
		{
		return writeInt(buffer, 0, i);
		}

	private static byte[] writeInt(byte[] buffer, int pos, int i)
		{
		// Highest byte first, the order readInt expects.
		buffer[pos + 0] = (byte) (i >> 24);
		buffer[pos + 1] = (byte) (i >> 16);
		buffer[pos + 2] = (byte) (i >> 8);
		buffer[pos + 3] = (byte) i;
		return buffer;
		}

	private static final RandomAccessFile openRandomAccessFile(File file) throws IOException
		{
		// synchronizes file content on every write
		return new RandomAccessFile(file, "rwd");
		}

	/**
	 * Returns true if this backed queue contains no elements.
	 */
	public synchronized boolean isEmpty()
		{
		return elementCount == 0;
		}

	/**
	 * Writes one record of data[offset, offset + dataLength) at the ring's end and persists the
	 * header before updating the cached fields.
	 */
	private synchronized void add(final byte[] data, final int offset, final int dataLength) throws IOException
		{

		Assert.notNull(data, "block is null");
		// OR-ing the two values is negative when either is negative, so one test rejects both.
		if ((offset | dataLength) < 0 || dataLength > data.length - offset)
			{
			throw new IndexOutOfBoundsException();
			}

		// allocate more space if necessary
		expandFile(dataLength);

		// expandFile ran first because it may move lastEl, which the new position below depends
		// on.
		final boolean wasEmpty = isEmpty();
		// Position of new record
		int pos = wasEmpty ? HEADER_BYTE_LENGTH : position(lastEl.pos + ELEMENT_HEADER_BYTE_LENGTH + lastEl.len, fileLength);
		final Element newLastElement = new Element(pos, dataLength);
		// write data length at the start of the entry
		writeInt(buffer, 0, dataLength);
		// The length prefix and the payload are written separately, so either may wrap on its own.
		write(ra_file, fileLength, newLastElement.pos, buffer, 0, ELEMENT_HEADER_BYTE_LENGTH);
		// write data after the data length
		write(ra_file, fileLength, newLastElement.pos + ELEMENT_HEADER_BYTE_LENGTH, data, offset, dataLength);

		// If the queue was empty, the new record is both first and last in the header.
		writeHeader(fileLength, elementCount + 1, wasEmpty ? newLastElement : firstEl, newLastElement);

		lastEl = newLastElement;
		elementCount++;
		firstEl = wasEmpty ? lastEl : firstEl;
		}

	/**
	 * Header plus the span from the first record's start to the last record's end; e.g. fileLength
	 * 4096, first 4000, last at 40 with len 10 gives 40 + 4 + 10 + 4096 - 4000 = 150 (96 + 38 +
	 * 16); an empty queue uses just 16.
	 */
	private int usedBytes()
		{
		if (elementCount > 0)
			{
			if (lastEl.pos >= firstEl.pos)
				{
				return lastEl.pos - firstEl.pos + ELEMENT_HEADER_BYTE_LENGTH + lastEl.len + HEADER_BYTE_LENGTH;
				}
			return lastEl.pos + ELEMENT_HEADER_BYTE_LENGTH + lastEl.len + fileLength - firstEl.pos;
			}
		else
			{
			return HEADER_BYTE_LENGTH;
			}
		}

	private int remainingBytes()
		{
		return fileLength - usedBytes();
		}

	/**
	 * Returns whether the file grew; the length doubles until the free space covers the record.
	 */
	private boolean expandFile(int recordLength) throws IOException
		{
		int spaceNeeded = ELEMENT_HEADER_BYTE_LENGTH + recordLength;
		int remainingBytes = remainingBytes();
		if (remainingBytes >= spaceNeeded)
			{
			// no expansion is needed
			return false;
			}

		int newFileLen = fileLength;

		// make sure we expand at least enough to fit new record
		int bytesAvailable = remainingBytes;
		// Each pass adds the current length as free space before doubling: remaining 100 and need
		// 5000 at 4096 gives 4196 at 8192, then 12388 at 16384.
		do
			{
			// double
			bytesAvailable += newFileLen;
			newFileLen = newFileLen << 1;
			}
		while (bytesAvailable < spaceNeeded);

		setLength(ra_file, newFileLen);

		// End of the last record, wrapped against the old length.
		int oldEnd = position(lastEl.pos + ELEMENT_HEADER_BYTE_LENGTH + lastEl.len, fileLength);

		// if wrapped over the top of file then expand by copying the formerly
		// wrapped bytes
		if (oldEnd <= firstEl.pos)
			{
			// grab the wrapped bytes from start of file and add them onto the
			// end
			FileChannel chan = ra_file.getChannel();
			// transferTo with the channel as its own target writes at this position, the old end
			// of file, appending the bytes that wrapped to the start.
			chan.position(fileLength);
			// Bytes from the header end up to the old end are the wrapped part.
			final int length = oldEnd - HEADER_BYTE_LENGTH;
			try
				{
				// A short transfer count is treated as failure, and transferTo's
				// IllegalArgumentException is rethrown as IOException.
				if (chan.transferTo(HEADER_BYTE_LENGTH, length, chan) != length)
					{
					throw new IOException("copied wrong number of bytes");
					}
				}
			catch (IllegalArgumentException e)
				{
				throw new IOException(e);
				}
			}
		if (lastEl.pos < firstEl.pos)
			{
			// about to write a new header so update last position
			int newLastPos = fileLength + lastEl.pos - HEADER_BYTE_LENGTH;
			writeHeader(newFileLen, elementCount, firstEl, new Element(newLastPos, lastEl.len));
			lastEl = new Element(newLastPos, lastEl.len);
			}
		else
			{
			writeHeader(newFileLen, elementCount, firstEl, lastEl);
			}
		// Updated last, since the copy and offset math above need the old length.
		fileLength = newFileLen;
		return true;
		}

	/**
	 * Offset 0 stands for no record and yields Element.NULL; otherwise the 4-byte length is read
	 * from the file.
	 */
	private final Element readElement(int position) throws IOException
		{
		if (position == 0)
			{
			return Element.NULL;
			}
		else
			{
			read(ra_file, fileLength, position, buffer, 0, ELEMENT_HEADER_BYTE_LENGTH);
			int length = readInt(buffer, 0);
			return new Element(position, length);
			}
		}

	private final void writeHeader(int fileLength, int numberOfElements, Element first, Element last) throws IOException
		{
		// All four header fields are rewritten together at offset 0.
		writeInts(buffer, 0, fileLength, numberOfElements, first.pos, last.pos);
		ra_file.seek(0);
		ra_file.write(buffer);
		}

	private final void readHeader() throws IOException
		{
		ra_file.seek(0);
		ra_file.readFully(buffer);
		// if bad file size in header then throw an exception
		fileLength = readInt(buffer, 0);
		if (fileLength > ra_file.length())
			{
			throw new IOException(
					String.format("file is truncated. Expected length: %s, Actual: %s", fileLength, ra_file.length()));
			}
		else if (fileLength == 0)
			{
			throw new IOException("File is corrupted because fileLength in header is 0");
			}
		elementCount = readInt(buffer, 4);
		// The header stores only offsets; each record's length is read from its prefix.
		firstEl = readElement(readInt(buffer, 8));
		lastEl = readElement(readInt(buffer, 12));
		}

	@Override
	public Iterator<T> iterator()
		{
		// The iterator reads records from the file one by one rather than from a snapshot.
		return new FileObjectQueueIterator<T>();
		}

	/**
	 * ByteArrayOutputStream with the ability to read the byte array directly.
	 */
	public static class ByteArrayOutputStreamHelper extends ByteArrayOutputStream
		{
		public ByteArrayOutputStreamHelper()
			{
			}

		/**
		 * Hands out the internal array without copying; only the first size() bytes are valid, and
		 * later writes may replace the array.
		 */
		public byte[] getArray()
			{
			return this.buf;
			}
		}

	/**
	 * Represents an entry in the fifo queue file.
	 */
	static class Element
		{
		/**
		 * Absolute file offset of the record's length prefix.
		 */
		final int pos;
		/**
		 * Payload length, not counting the 4-byte prefix.
		 */
		final int len;
		static final Element NULL = new Element(0, 0);

		Element(int pos, int len)
			{
			this.pos = pos;
			this.len = len;
			}

		@Override
		public String toString()
			{
			return String.format("%s[position=%s,length=%s]", this.getClass().getSimpleName(), pos, len);
			}

		}

	class FileObjectQueueIterator<T> implements Iterator<T>
		{
		/**
		 * Starts at the head as it was when the iterator was created.
		 */
		private int position = firstEl.pos;
		private int count = 0;

		@Override
		public boolean hasNext()
			{
			synchronized (File_object_queue.this)
				{
				// Compared against the live count, so elements added after creation are also
				// reached.
				return count < elementCount;
				}
			}

		@SuppressWarnings("unchecked")
		@Override
		public T next()
			{
			try
				{
				synchronized (File_object_queue.this)
					{
					if (count < elementCount)
						{
						final Element el = readElement(position);
						final int len = el.len;
						// Get the serialized object from the file

						final byte[] bytes = new byte[len];
						read(ra_file, fileLength, position + ELEMENT_HEADER_BYTE_LENGTH, bytes, 0, len);
						final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
						// Advances past the prefix and payload, wrapping like the other offsets.
						position = position(el.pos + ELEMENT_HEADER_BYTE_LENGTH + len, fileLength);
						count++;
						return (T) readObject(bais);
						}
					else
						{
						// Past the end next returns null instead of throwing.
						return null;
						}
					}
				}
			catch (IOException e)
				{
				throw new RuntimeException(e);
				}
			}

		@Override
		public void remove()
			{
			throw new UnsupportedOperationException();
			}

		}

	/**
	 * Collects the elements head to tail through the iterator.
	 */
	public List<T> asList()
		{
		List<T> result = new ArrayList<T>();
		for (T t : this)
			{
			result.add(t);
			}
		return result;
		}
	}
