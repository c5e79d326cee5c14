package fad.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Wrapper of byte array with similar interface to {@link InputStream} class.
 * <p>
 * This buffer can work in 2 modes: fixed length or auto-sizing. These can be set on
 * contruction. By detault, constructor without arguments creates auto-sizing buffer of
 * size {@code DEFAULT_BUFFER_SIZE}.
 *
 */
public class ByteBuffer implements AutoCloseable
{
  /**
   * Default size of user buffer is 0.5 MB.
   */
  private static final int DEFAULT_BUFFER_SIZE = 512*1024;

  /**
   * Natural logarithm of 2.
   */
  private static final double LN_DIVISOR = Math.log(2);

  /**
   * Internal buffer to store read bytes.
   */
  protected byte[] buffer;

  /**
   * Index of the next byte to read; start == end means no readable bytes.
   */
  protected int start;

  /**
   * Index where the next appended byte goes; it is below start once data has wrapped past the
   * array end.
   */
  protected int end;

  /**
   * Controls the behaviour when {@link #resize(int)} is triggered.
   */
  protected boolean isAutoSizing;

  /**
   * If set to <code>true</code> buffer is no more writable, but readable until all written
   * bytes are read from it.
   */
  protected boolean isClosed;

  /**
   * If set to <code>true</code> returns {@code -1} instead of waiting for input if buffer is empty (is current loaded buffer end).
   */
  protected boolean autoCloseIfEmpty;

  /**
   * Low level synchronization lock to control buffer thread-safe access.
   */
  protected final Lock lock = new ReentrantLock();

  /**
   * Additional synchronization condition to notify readers when another thread
   * had added bytes to the buffer.
   */
  protected final Condition condition = lock.newCondition();

  /**
   * Creates auto-sizing ByteBuffer.
   */
  public ByteBuffer()
  {
    // Default is 524288 bytes, growing on demand; reads block while the buffer is empty.
    this(DEFAULT_BUFFER_SIZE, true);
  }

  /**
   * Creates ByteBuffer with given fixed size.
   *
   * @param capacity Size of internal buffer.
   */
  public ByteBuffer(int capacity)
  {
    // Fixed size: appending beyond capacity throws instead of growing.
    this(capacity, false);
  }


  /**
   * Creates Byte buffer with given size and sizing behaviour.
   *
   * @param capacity Size of internal buffer.
   * @param isAutoSizing Indicates if it can be resized automatically when there is no more
   *                     free space in the buffer.
   */
  public ByteBuffer(int capacity, boolean isAutoSizing)
  {
    this(capacity, isAutoSizing, false);
  }

  /**
   * Creates Byte buffer with given size, sizing and autoclosing end behavior.
   *
   * @param capacity Size of internal buffer.
   * @param isAutoSizing Indicates if it can be resized automatically when there is no more
   *                     free space in the buffer.
   * @param autoCloseIfEmpty Indicates if it must return {@code -1} instead of waiting
   *                         for data if buffer is empty (current loaded buffer end).
   */
  public ByteBuffer(int capacity, boolean isAutoSizing, boolean autoCloseIfEmpty)
  {
    // One slot stays free, so that a full buffer still differs from an empty one (start == end).
    buffer = new byte[capacity + 1];
    this.isAutoSizing = isAutoSizing;
    this.autoCloseIfEmpty = autoCloseIfEmpty;
  }

  /**
   * Creates buffer of {@link #DEFAULT_BUFFER_SIZE} size with specified sizing and empty buffer behavior.
   *
   * @param isAutoSizing Indicates if it can be resized automatically when there is no more
   *                     free space in the buffer.
   * @param autoCloseIfEmpty Indicates if it must return {@code -1} instead of waiting
   *                         for data if buffer is empty (current loaded buffer end).
   */
  public ByteBuffer(boolean isAutoSizing, boolean autoCloseIfEmpty)
  {
    this(DEFAULT_BUFFER_SIZE, isAutoSizing, autoCloseIfEmpty);
  }

  /**
   * Appends bytes to the end of the internal buffer.
   *
   * @param bytes Bytes to be appended.
   */
  public void append(byte... bytes)
  {
    append(bytes, 0, bytes.length);
  }

  /**
   * Appends bytes to the end of the internal buffer.
   *
   * @param bytes Source of appended bytes.
   * @param offset Zero based offset of first appended byte in <code>bytes</code>.
   * @param length The amount of bytes to be appended.
   *
   * @throws IndexOutOfBoundsException Fixed sized buffer does not have enough free
   *            space to store additional bytes.
   * @throws RuntimeException Internal buffer is read only and not accepting new
   *            bytes.
   */
  public void append(byte[] bytes, int offset, int length)
  {
    if(isClosed)
      throw new RuntimeException("Internal buffer is readonly.");

    // A null or zero-length array is ignored without taking the lock.
    if(bytes == null || bytes.length <= 0)
      return;

    try
    {
      lock.lock();

      // Total readable bytes after this append; growth or failure is decided on this value.
      int required = length + size();
      if(required >= buffer.length)
      {
        // A fixed-size buffer fails before copying anything, leaving its content unchanged.
        if(!isAutoSizing)
          throw new IndexOutOfBoundsException(String.format("Not enough free space in internal buffer to append " +
                                                            "bytes (free: %s, needed: %s)",
                                                            buffer.length-size()-1,
                                                            length));

        // Resize runs under the lock and moves the content to index 0, so the copy below starts
        // from start == 0.
        resize(required + 1);
      }

      int free_till_end = buffer.length - end;
      if(free_till_end >= length)
      {
        // Case when new content is fully attachable from current buffer end.
        System.arraycopy(bytes, offset, buffer, end, length);
        end = (end + length) % buffer.length;
      }
      else
      {
        // New content will be attached such that it will completly fill end part of
        // internal buffer, and will go from the beginning to fill free space in the
        // beginning of internal buffer.
        int first_part = buffer.length - end;
        // Example: capacity 16, end 10, length 8: 6 bytes go to 10..15, 2 bytes to 0..1, and end
        // becomes 2.
        System.arraycopy(bytes, offset, buffer, end, first_part);
        System.arraycopy(bytes, offset + first_part, buffer, 0, length - first_part);
        end = length - first_part;
      }
    }
    finally
    {
      // Signalling in finally wakes blocked readers even when the append throws.
      condition.signalAll();
      lock.unlock();
    }
  }

  /**
   * Reads a single byte from buffer. Blocks the thread until requested byte is
   * readed. If buffer is closed will return {@code -1}.
   *
   * @return Byte at start of buffer as a value from 0 to 255.
   */
  public int read()
  {
    try
    {
      lock.lock();

      if(start == end)
      {
        // Buffer is empty, waiting data or close signal
        while(start == end && !isClosed && !autoCloseIfEmpty)
        {
          try
          {
            condition.await();
          }
          catch(InterruptedException e)
          {
            // Rethrown unchecked; the thread's interrupt status is already cleared by await.
            throw new RuntimeException(e);
          }
        }

        // Notified by closing buffer while waiting, returning EOF
        if(isClosed || autoCloseIfEmpty)
          return -1;
      }

      byte b = buffer[start];
      // Guards internal buffer overwrite for the case when none of standard
      // buffer offsets (start, end) cannot be used to distinguish between full and
      // empty states. This situation occurs when start == end == 0.
      start = (start+1) % buffer.length;

      // Optimization to speed up further reads when buffer is empty
      if(start == end)
        end = start = 0;

      // Masking turns the signed byte into 0..255, so byte -1 reads as 255 and -1 is left to mean
      // end of data.
      return b & 0xFF;
    }
    finally
    {
      lock.unlock();
    }
  }

  /**
   * Reads bytes from this buffer into given <code>bytes</code>. Method blocks while
   * this buffer is empty. If buffer is closed will return {@code -1}.
   *
   * @param bytes Reading buffer.
   * @param offset Zero based offset of target buffer where reading bytes will be written.
   * @param length The number of bytes to be read. This may be is larger than size of
   *                buffer minus offset, but will never be larger than size of this buffer.
   * @return Actual amount of bytes read. This will be equal of smaller of 2 values:
   *         <code>length</code> and buffer size {@link #size()}
   *
   * @see #skip(int)
   * @see InputStream#read(byte[])
   * @see InputStream#read(byte[], int, int)
   */
  public int read(byte[] bytes, int offset, int length)
  {
    try
    {
      lock.lock();

      if(start == end)
      {
        // Buffer is empty, waiting data or close signal
        while(start == end && !isClosed && !autoCloseIfEmpty)
        {
          try
          {
            condition.await();
          }
          catch(InterruptedException e)
          {
            throw new RuntimeException(e);
          }
        }

        if(isClosed || autoCloseIfEmpty)
          return -1;
      }

      // Calculates minimum between requested length and what is really
      // possible to read.
      length = Math.min(length, size());

      // Returns the distance from current start position to the end of the
      // internal buffer. This will never be more than size of internal buffer
      // minus current start cursor position.
      int distance = Math.min(buffer.length - start, length);
      // First, reading the biggest chunk starting form internat start
      System.arraycopy(buffer, start, bytes, offset, distance);
      start += distance;

      if(distance < length)
      {
        // If present we read the rest from the beginning
        int rest = length - distance;
        // This can't overflow exceed size of internal buffer because we know
        // exactly that we will read less then start offset.
        System.arraycopy(buffer, 0, bytes, offset + distance, rest);
        // The read wrapped past the array end, so start lands just after the bytes taken from the
        // front.
        start = rest;
      }

      // Optimization to speed up further reads when buffer is empty
      if(start == end)
        end = start = 0;

      // Never more than size() as measured before the read; 0 only when length is 0.
      return length;
    }
    finally
    {
      lock.unlock();
    }
  }

  /**
   * Skips {@code n} bytes of this buffer.
   *
   * @see #read(byte[], int, int)
   * @see #size()
   * @see InputStream#skip(long)
   *
   * @param n The number of bytes to be skipped.
   * @return The acutal number of skipped bytes.
   */
  public int skip(int n)
  {
    try
    {
      lock.lock();

      // Unlike read, skip never blocks and never returns -1; an empty buffer skips nothing.
      if(start == end) return 0; // No bytes to skip.

      // Calculates minimum between requested length and
      // what is really possible to skip.
      n = Math.min(n, size());

      // Returns the distance from current start position to the end of the
      // internal buffer. This will never be more than capacity of internal
      // buffer minus current start cursor position.
      int distance = Math.min(buffer.length - start, n);
      // First, skiping till end of the buffer
      start += distance;

      if(distance < n)
      {
        // If present we skip the rest from the buffer beginning
        // This can't overflow internal buffer bounds above, because we know
        // exactly that we will read less then start offset.
        start = n - distance;
      }

      // Optimization to speed up further reads when buffer is empty.
      if(start == end)
        end = start = 0;

      return n;
    }
    finally
    {
      lock.unlock();
    }
  }

  /**
   * Gets amount of bytes available for reading.
   *
   * @return Amount of available bytes.
   */
  public int size()
  {
    // Example: capacity 16, start 12, end 4 gives 4 - 12 + 16 = 8 readable bytes.
    return start <= end
             ? end-start
             : end - start + buffer.length;
  }

  /**
   * Makes buffer readonly. Readers can read the rest of buffer until it is empty.
   */
  @Override
  public void close()
  {
    lock.lock();
    // Readers still drain the remaining bytes; once empty they get -1 instead of waiting.
    isClosed = true;
    condition.signalAll(); // Notifies blocked readers about status change (if any).
    lock.unlock();
  }

  /**
   * Function to change the size of internal buffer. Internal position
   * is updated according to changes.
   *
   * @param min_size Size of buffer which must be at least reached.
   */
  private void resize(int min_size)
  {
    // Rounds up to a power of two: min_size 600000 gives log2 of about 19.2, so 2^20 = 1048576
    // bytes.
    byte[] new_buffer = new byte[(int)Math.pow(2, (int)Math.ceil(Math.log(min_size)/LN_DIVISOR))];
    // An empty buffer has nothing to move; reading it would block or return -1.
    int current_size = start == end ? 0 : read(new_buffer, 0, new_buffer.length);
    // The read above, which re-enters the reentrant lock, copied the bytes in order to the front
    // of new_buffer, so the new window is 0..current_size.
    buffer = new_buffer;
    start = 0;
    end = current_size;
  }

  /**
   * Wrapper of internal buffer as {@link InputStream} instance to access daya through
   * stream interface.
   *
   * @return Input stream for reading bytes from this buffer.
   */
  public InputStream asInputStream() {
    return new InputStream() {

      @Override
      public int read() throws IOException
      {
        return ByteBuffer.this.read();
      }

      @Override
      public int read(byte[] b, int off, int len) throws IOException
      {
        // Returns -1 only when the buffer is closed or auto-closing and empty, matching the
        // InputStream end-of-stream convention.
        return ByteBuffer.this.read(b, off, len);
      }

      @Override
      public long skip(long n) throws IOException
      {
        return ByteBuffer.this.skip((int)Math.min(n, Integer.MAX_VALUE));
      }

      @Override
      public int available() throws IOException
      {
        // Bytes readable right now without blocking.
        return ByteBuffer.this.size();
      }
    };
  }

  /**
   * Wrapper of internal buffer as {@link OutputStream} instance to append data through
   * stream interface.
   *
   * @return Output stream for appending bytes to this buffer.
   */
  public OutputStream asOutputStream() {
    return new OutputStream() {

      @Override
      public void write(int b) throws IOException
      {
        // Down cast shouldn't be a problem here, because we know that
        // bytes passed into OutputStream interface are really converted
        // from bytes.
        ByteBuffer.this.append((byte) b);
      }

      @Override
      public void write(byte[] b, int off, int len) throws IOException
      {
        ByteBuffer.this.append(b, off, len);
      }

      @Override
      public void close() throws IOException
      {
        // Closing this stream closes the whole buffer, so readers see end of data once it drains.
        ByteBuffer.this.close();
      }
    };
  }
}
