package appKit.download;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs a list of downloads one after another and reports their progress to its listeners. It is
 * a listener itself: registered with itself, it keeps the bytes received (received_bytes) from
 * the events.
 */
public class IDownloadManager implements IDownloadListener
{
   private final List<Download> downloads;
   private final List<IDownloadListener> listeners = new CopyOnWriteArrayList<>();
   private volatile boolean canceled;
   private volatile Download running;
   private volatile long receivedBytes;

   public IDownloadManager(Download[] downloads)
   {
      this.downloads = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(downloads)));
   }

   public List<Download> getDownloads()
   {
      return downloads;
   }

   public void addIDownloadListener(IDownloadListener listener)
   {
      if (!listeners.contains(listener))
         listeners.add(listener);
   }

   public void removeIDownloadListener(IDownloadListener listener)
   {
      listeners.remove(listener);
   }

   /** The bytes received, as the last event this manager was told of says. */
   public long received_bytes()
   {
      return receivedBytes;
   }

   @Override
   public void downloaded(IDownloadEvent event)
   {
      receivedBytes = event.getTotalBytesReceived();
   }

   /** True when every download is complete. */
   public boolean isComplete()
   {
      for (Download download : downloads)
         if (download.get_status() != Download.STATUS_COMPLETE)
            return false;
      return true;
   }

   /** Stops the running download and the ones after it (true), or allows them again (false). */
   public void setDownloadsCanceled(boolean canceled)
   {
      this.canceled = canceled;
      Download current = running;
      if (canceled && current != null)
         current.cancel();
   }

   /**
    * Downloads each file in turn; complete ones are skipped. Stops at the first failure (which is
    * thrown) and, quietly, when cancelled.
    */
   public void download() throws IOException, Download_Exception
   {
      long totalBytes = 0;
      for (Download download : downloads)
         totalBytes += Math.max(0, download.total_bytes());
      final long allBytes = totalBytes;
      final long start = System.currentTimeMillis();
      long done = 0;
      for (int i = 0; i < downloads.size(); i++)
      {
         if (canceled)
            return;
         Download download = downloads.get(i);
         if (download.get_status() == Download.STATUS_COMPLETE)
         {
            done += Math.max(0, download.total_bytes());
            continue;
         }
         final int index = i;
         final long before = done;
         download.progress(received -> fire(new IDownloadEvent(index, downloads.size(), received, allBytes, before + received,
               (System.currentTimeMillis() - start) / 1000)));
         running = download;
         try
         {
            if (canceled)
               download.cancel();
            download.download();
         }
         catch (Download_Exception e)
         {
            // A cancelled run ends quietly; isComplete() then tells that files are missing.
            if (download.get_status() == Download.STATUS_CANCELED)
               return;
            throw e;
         }
         finally
         {
            running = null;
            download.progress(null);
         }
         done += download.getDestination().getDestinationFile().length();
      }
   }

   private void fire(IDownloadEvent event)
   {
      for (IDownloadListener listener : listeners)
         listener.downloaded(event);
   }
}
