package appKit.download;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The local file a download is written to, and the check that the file there is complete.
 * This plain destination accepts any non-empty file; subclasses check a checksum.
 */
public class Destination
{
   private final File file;
   private final boolean verifyOnOpen;
   private final boolean append;

   /**
    * @param file         the target file; its directory is created if missing
    * @param verifyOnOpen when the file is already there and passes the check, the download is
    *                     skipped
    * @param append       a partly received file is continued instead of started anew
    * @throws FileNotFoundException when the target's directory cannot be created
    */
   public Destination(File file, boolean verifyOnOpen, boolean append) throws FileNotFoundException
   {
      this.file = file;
      this.verifyOnOpen = verifyOnOpen;
      this.append = append;
      File dir = file.getAbsoluteFile().getParentFile();
      if (dir != null && !dir.isDirectory() && !dir.mkdirs())
         throw new FileNotFoundException("cannot create directory " + dir);
   }

   public File getDestinationFile()
   {
      return file;
   }

   public boolean isVerifyOnOpen()
   {
      return verifyOnOpen;
   }

   public boolean isAppend()
   {
      return append;
   }

   /** Whether the file at the destination passes the check. */
   public boolean verify()
   {
      return verify_file(file);
   }

   /** Checks the file against the given checksum; this plain destination ignores it. */
   public boolean checksum(String checksum)
   {
      return verify();
   }

   protected boolean verify_file(File file)
   {
      return file.isFile() && file.length() > 0;
   }
}
