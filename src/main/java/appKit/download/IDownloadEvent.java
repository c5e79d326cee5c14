package appKit.download;

/**
 * The progress of an IDownloadManager at one moment: which download runs (getCurrent, counted
 * from 0, of getTotal), the bytes of that file and of all files, and the speed and the time.
 */
public class IDownloadEvent
{
   private final int current;
   private final int total;
   private final long bytesReceived;
   private final long totalBytes;
   private final long totalBytesReceived;
   private final long elapsedSeconds;

   IDownloadEvent(int current, int total, long bytesReceived, long totalBytes, long totalBytesReceived, long elapsedSeconds)
   {
      this.current = current;
      this.total = total;
      this.bytesReceived = bytesReceived;
      this.totalBytes = totalBytes;
      this.totalBytesReceived = totalBytesReceived;
      this.elapsedSeconds = elapsedSeconds;
   }

   /** The index of the running download. */
   public int getCurrent()
   {
      return current;
   }

   /** The number of downloads. */
   public long getTotal()
   {
      return total;
   }

   /** The bytes of the running download received so far. */
   public long getBytesReceived()
   {
      return bytesReceived;
   }

   /** The expected size of all downloads together (the known sizes only). */
   public long getTotalBytes()
   {
      return totalBytes;
   }

   /** The bytes of all downloads received so far. */
   public long getTotalBytesReceived()
   {
      return totalBytesReceived;
   }

   public long getElapsedTimeInSeconds()
   {
      return elapsedSeconds;
   }

   /** The average speed so far, in bytes a second. */
   public long getBytesInSeconds()
   {
      return totalBytesReceived / Math.max(1, elapsedSeconds);
   }

   /** The time left at the average speed; 0 when nothing is left or nothing was received. */
   public long getRemainedTimeInSeconds()
   {
      long rate = getBytesInSeconds();
      long left = totalBytes - totalBytesReceived;
      return rate <= 0 || left <= 0 ? 0 : left / rate;
   }
}
