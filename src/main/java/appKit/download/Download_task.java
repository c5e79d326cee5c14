/*
 * Runs the given downloads one after another inside a Task_base, advancing the task's progress by
 * one step per file and keeping the task description set to the running file's name and bytes
 * received. A cancel of the task reaches the running download through its progress listener, and
 * anything download() throws leaves asyncExecution, so later files are not fetched.
 */
package appKit.download;

import fad.swingXt.task.Task_base;
import fad.util.io.Files;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A task that runs downloads one after another, showing each one's name and progress; cancelling
 * the task stops the running download.
 */
public class Download_task extends Task_base
{
   private final List<Download> downloads;

   public Download_task(List<Download> downloads)
   {
      super();
      // The list is copied, so later changes to the caller's list do not change which files run.
      this.downloads = new ArrayList<>(downloads);
   }

   public Download_task(String id, List<Download> downloads)
   {
      super(id);
      this.downloads = new ArrayList<>(downloads);
   }

   public Download_task(String id, Download... downloads)
   {
      this(id, Arrays.asList(downloads));
   }

   @Override
   protected void asyncExecution() throws Throwable
   {
      fireProgressStarted(0, downloads.size());
      for (final Download download : downloads)
      {
         // Checked between files: a cancel here stops quietly without an exception.
         if (isCanceled())
            return;
         final String name = download.display_name();
         setDescription(name);
         // A cancel is passed on only when bytes arrive; the Download then drops the chunk just
         // read and throws Download_Exception.
         download.progress(received -> {
            if (isCanceled())
               download.cancel();
            setDescription(name + " (" + Files.getReadableBytes(received) + ")");
         });
         try
         {
            download.download();
         }
         finally
         {
            // Cleared even on failure, so the Download no longer calls back into this task.
            download.progress(null);
         }
         fireProgressIncremented();
      }
   }
}
