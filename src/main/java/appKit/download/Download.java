package appKit.download;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.function.LongConsumer;

/**
 * One file to fetch from a URL into a local destination. The bytes go to "name.part" first
 * and replace the target only when complete; then the target is checked, against the MD5 sum
 * when one is given, else against the expected size when that is known (above 0). A target that
 * already passes the check is not fetched again when verify-on-open is set.
 */
public class Download
{
   public static final int STATUS_PENDING = 0;
   /** The destination holds the complete, checked file. */
   public static final int STATUS_COMPLETE = 1;
   public static final int STATUS_FAILED = 2;
   public static final int STATUS_CANCELED = 3;

   private static final int TIMEOUT_MILLIS = 30_000;

   private final URL source;
   private final Destination destination;
   private final long totalBytes;
   private final String filename;
   private final String description;
   private volatile int status = STATUS_PENDING;
   private volatile boolean canceled;
   private volatile LongConsumer progress;

   /** Checked against the MD5 sum when md5 is given; an existing good file is kept. */
   public Download(URL source, File target, long totalBytes, String md5) throws FileNotFoundException
   {
      this(source, target, totalBytes, md5, null, null, Boolean.TRUE);
   }

   public Download(URL source, File target, long totalBytes, Boolean verifyOnOpen) throws FileNotFoundException
   {
      this(source, target, totalBytes, null, null, null, verifyOnOpen);
   }

   /** The size is unknown. */
   public Download(URL source, File target, boolean verifyOnOpen) throws FileNotFoundException
   {
      this(source, target, -1L, null, null, null, verifyOnOpen);
   }

   public Download(URL source, File target, long totalBytes, boolean verifyOnOpen, Optional<String> md5) throws FileNotFoundException
   {
      this(source, target, totalBytes, md5.orElse(null), null, null, verifyOnOpen);
   }

   /**
    * @param filename    the name shown for this download (the target's name when null)
    * @param description the text shown while it runs
    */
   public Download(URL source, File target, long totalBytes, String md5, String filename, String description, Boolean verifyOnOpen) throws FileNotFoundException
   {
      this.source = source;
      this.totalBytes = totalBytes;
      this.filename = filename;
      this.description = description;
      boolean verify = verifyOnOpen == null || verifyOnOpen.booleanValue();
      this.destination = md5 == null || md5.isEmpty()
         ? new Destination(target, verify, false)
         : new MD5_Destination(target, md5, verify);
      if (verify && is_complete())
         status = STATUS_COMPLETE;
   }

   public Destination getDestination()
   {
      return destination;
   }

   /** One of the STATUS_ values. */
   public int get_status()
   {
      return status;
   }

   URL source()
   {
      return source;
   }

   /** The expected size in bytes, or a value below 1 when unknown. */
   long total_bytes()
   {
      return totalBytes;
   }

   String display_name()
   {
      if (description != null && !description.isEmpty())
         return description;
      return filename != null && !filename.isEmpty() ? filename : destination.getDestinationFile().getName();
   }

   /** Receives the number of bytes of this file received so far, while it downloads. */
   void progress(LongConsumer progress)
   {
      this.progress = progress;
   }

   /** Makes the running download(), or else the next one, stop with a Download_Exception. */
   void cancel()
   {
      canceled = true;
   }

   private boolean is_complete()
   {
      File file = destination.getDestinationFile();
      if (!destination.verify())
         return false;
      return destination instanceof MD5_Destination || totalBytes <= 0 || file.length() == totalBytes;
   }

   /**
    * Fetches the file, unless verify-on-open is set and the destination is already complete.
    *
    * @throws IOException         on a connection or file error
    * @throws Download_Exception  when the server refuses, the download is cancelled, or the
    *                             received file fails its check (it is then deleted)
    */
   public void download() throws IOException, Download_Exception
   {
      try
      {
         if (destination.isVerifyOnOpen() && is_complete())
         {
            status = STATUS_COMPLETE;
            return;
         }
         status = STATUS_PENDING;
         File target = destination.getDestinationFile();
         File part = new File(target.getPath() + ".part");
         long offset = destination.isAppend() && part.isFile() ? part.length() : 0;

         URLConnection connection = source.openConnection();
         connection.setConnectTimeout(TIMEOUT_MILLIS);
         connection.setReadTimeout(TIMEOUT_MILLIS);
         if (offset > 0)
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
         if (connection instanceof HttpURLConnection)
         {
            int code = ((HttpURLConnection) connection).getResponseCode();
            if (code == HttpURLConnection.HTTP_OK)
               offset = 0;
            else if (code != HttpURLConnection.HTTP_PARTIAL)
            {
               ((HttpURLConnection) connection).disconnect();
               throw fail(STATUS_FAILED, "download of " + source + " refused: HTTP " + code);
            }
         }
         else
            offset = 0;

         long received = offset;
         try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part, offset > 0))
         {
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) > -1)
            {
               if (canceled)
                  break;
               out.write(buffer, 0, n);
               received += n;
               LongConsumer listener = progress;
               if (listener != null)
                  listener.accept(received);
            }
         }
         if (canceled)
         {
            part.delete();
            throw fail(STATUS_CANCELED, "download of " + source + " cancelled");
         }
         java.nio.file.Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
         if (!is_complete())
         {
            target.delete();
            throw fail(STATUS_FAILED, "downloaded file " + target + " failed its check");
         }
         status = STATUS_COMPLETE;
      }
      catch (IOException e)
      {
         status = STATUS_FAILED;
         throw e;
      }
      finally
      {
         canceled = false;
         synchronized (this)
         {
            notifyAll();
         }
      }
   }

   private Download_Exception fail(int status, String message)
   {
      this.status = status;
      return new Download_Exception(message);
   }

   @Override
   public String toString()
   {
      return source + " -> " + destination.getDestinationFile();
   }
}
