/*
 * Packs a directory into a zip file, or unpacks a zip file into a directory, as a background task
 * with progress reporting. Source, target and action are set through a constructor or setters and
 * must all be non-null when asyncExecution runs; it checks them, dispatches to zip or unzip and
 * then signals the end of progress. Errors inside either path are raised as ZipException, whose
 * message executionStopped shows in a dialog when the run was not successful; any other throwable
 * gets a generic message. Both paths return early when the task is canceled.
 */
package appKit.download;

import fad.app.impl.dialog.Message_dialog;
import fad.swingXt.task.Task_base;
import fad.util.Assert;
import fad.util.io.Files;

import fusion.lang.Streams;
import fusion.lang.Strings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipTask extends Task_base
{
   public enum Action
   {
      ZIP,
      UNZIP
   };

   /**
    * Either may stay null until set; asyncExecution refuses to run with one missing.
    */
   private File src, trg;
   private Action action;

   public ZipTask()
   {
      super("__zip__task__");
   }

   public ZipTask(String src, String trg, Action action)
   {
      this();
      // A path for which Strings.isEmpty holds leaves the field null, so asyncExecution reports it
      // as missing instead of using some default location.
      this.src = Strings.isEmpty(src) ? null : new File(src);
      this.trg = Strings.isEmpty(trg) ? null : new File(trg);
      this.action = action;
   }

   public ZipTask(File src, File trg, Action action)
   {
      this();
      this.src = src;
      this.trg = trg;
      this.action = action;
   }

   public void setAction(Action action)
   {
      this.action = action;
   }

   public void setSource(String path)
   {
      this.src = Strings.isEmpty(path) ? null : new File(path);
   }

   public void setSource(File file)
   {
      this.src = file;
   }

   public void setTarget(String path)
   {
      this.trg = Strings.isEmpty(path) ? null : new File(path);
   }

   public void setTarget(File file)
   {
      this.trg = file;
   }

   @Override
   protected void asyncExecution() throws Throwable
   {
      // Target is checked first, so with both source and target missing the target message is the
      // one shown.
      if (trg == null)
         throw new ZipException("kein Ziel angegeben");
      if (src == null)
         throw new ZipException("keine Quelle angegeben");
      if (action == null)
         throw new ZipException("keine Aktion angegeben");
      if (Action.ZIP.equals(action))
      {
         this.setText("Komprimierung");
         zip();
      }
      else if (Action.UNZIP.equals(action))
      {
         this.setText("Dekomprimierung");
         unzip();
      }
      // Also reached after zip or unzip returns early on cancel; an exception skips it.
      fireProgressEnded();
   }

   private void zip() throws Exception
   {
      if (!src.exists() || !src.isDirectory())
         throw new ZipException("Quellverzeichnis ungültig");
      // An existing target must be a file; a new one needs its parent directory to exist or be
      // creatable. getAbsoluteFile gives a bare file name the working directory as parent instead
      // of null.
      if ((trg.exists() && !trg.isFile()) || (!trg.exists() && !trg.getAbsoluteFile().getParentFile().exists() && !trg.getAbsoluteFile().getParentFile().mkdirs()))
         throw new ZipException("Zieldatei ungültig");
      
      try {
         Files.touch(trg);
      } catch (Exception e) {
         throw new ZipException("Zieldatei konnte nicht erstellt werden");
      }
      
      // Progress runs from 0 to the number of listed files. Each file advances it once; a file that
      // could not be added ends the task with an error.
      Collection<File> files = Files.listFiles(src);
      
      fireProgressStarted(0, files.size());
      if (isCanceled())
         return;

      ZipOutputStream out;
      try
      {
         out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(trg)));
      } catch (Exception e)
      {
         throw new ZipException("Zieldatei konnte nicht erstellt werden");
      }

      String path;
      BufferedInputStream in = null;
      for (File file : files)
      {
         if (isCanceled())
            break;
         try
         {
            // The entry name is the file's path relative to src as computed by
            // Files.getRelativePath, and it is also shown as the task description.
            setDescription(path = Files.getRelativePath(src, file));
            in = new BufferedInputStream(new FileInputStream(file));
            out.putNextEntry(new ZipEntry(path));
            Streams.copy(in, out);
            in.close();
         } catch (Exception e)
         {
            // The archive is closed before the error propagates so its file handle is released.
            try { out.close(); } catch (Exception ignored) {}
            throw new ZipException("Datei konnte nicht gepackt werden: " + file.getPath());
         }
         finally
         {
            // in still holds the last opened stream here; closing it a second time after the
            // normal close has no effect.
            if (in != null) try { in.close(); } catch (Exception ignored) {}
         }
         
         fireProgressIncremented();
      }
      // After a cancel breaks the loop the archive is still closed, so it holds the entries
      // written up to then.
      out.close();
   }

   private void unzip() throws Exception
   {
      if (!src.exists() || !src.isFile())
         throw new ZipException("Quelldatei ungültig");
      if ((trg.exists() && !trg.isDirectory()) || (!trg.exists() && !trg.mkdirs()))
         throw new ZipException("Zielverzeichnis ungültig");
      if (isCanceled())
         return;

      ZipInputStream in;
      int count = 0;
      try
      {
         // ZipFile reads the archive directory only to get the entry count for the progress range;
         // it is closed at once and entries are then streamed through ZipInputStream.
         ZipFile zipFile = new ZipFile(src);
         count = zipFile.size();
         zipFile.close();
         in    = new ZipInputStream(new BufferedInputStream(new FileInputStream(src)));
      } catch (Exception e)
      {
         throw new ZipException("Quelldatei konnte nicht gelesen werden");
      }
      
      fireProgressStarted(0, count);
      

      ZipEntry ze;
      File target;
      BufferedOutputStream out = null;
      String path;
      try
      {
      while (null != (ze = in.getNextEntry()))
      {
         // Incremented before the entry is handled, so skipped and directory entries still advance
         // progress.
         fireProgressIncremented();
         try
         {
            setDescription(path = Files.separatorsToSystem(ze.getName()));
            target = new File(trg, path);
            // skip entries that would be written outside the target directory
            if (!target.getCanonicalPath().startsWith(trg.getCanonicalPath() + File.separator))
               continue;
            if (ze.isDirectory())
            {
               target.mkdirs();
               continue;
            }
            // Parent directories are created because an archive may list a file without a separate
            // entry for its directory.
            target.getParentFile().mkdirs();
            out = new BufferedOutputStream(new FileOutputStream(target));
            // ZipInputStream reports end of data at the end of the current entry, so copy stops
            // there; in stays open for the next getNextEntry.
            Streams.copy(in, out);
            out.close();
         } catch (Exception e)
         {
            if (out != null) try { out.close(); } catch (Exception ignored) {}
            throw new ZipException("Datei konnte nicht entpackt werden: " + ze.getName());
         }
      }
      } finally
      {
         // Runs on normal end and on a ZipException alike, so the archive file is always closed.
         in.close();
      }
   }

   @Override
   protected void executionStopped(boolean successful)
   {
      if (!successful)
      {
         Throwable t = this.getException();
         if (t instanceof ZipException)
            new Message_dialog("Fehler", t.getMessage()).show();
         else
         {
            new Message_dialog("Fehler", "Unbekannter Fehler aufgetreten").show();
            Assert.debug(t);
         }
      }
   }

   /**
    * Its message is shown to the user as it stands, which is how executionStopped tells expected
    * failures from unknown ones.
    */
   private class ZipException extends Exception
   {
      public ZipException(String msg)
      {
         super(msg);
      }
   }

}
