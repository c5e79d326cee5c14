/*
 * Checks a file against an expected MD5 value: the hex form of the file's digest must equal the
 * stored string. The value can be given at construction or replaced through checksum, which then
 * runs the base class's verification with it.
 */
package appKit.download;

import fad.util.Assert;
import fad.util.StringUtil;
import fad.util.io.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class MD5_Destination extends Destination
{
   private String md5;
   
   public MD5_Destination(File file, String md5, Boolean verifyOnOpen) throws FileNotFoundException
   {
      super(file, verifyOnOpen.booleanValue(), false);
      this.md5 = md5;
   }

   @Override
   public boolean checksum(String md5)
   {
      this.md5 = md5;
      return super.verify();
   }

   public String md5()
   {
      return md5;
   }
      
   @Override
   protected boolean verify_file(File file)
   {
      if(!file.exists())
         return false;
      try {
         // Comparison uses equals, so the stored value must match the output of encode_hex_string
         // exactly, letter case included; a null md5 never matches.
         return StringUtil.encode_hex_string(Files.md5_digest(file)).equals(md5);
      } catch (IOException | NoSuchAlgorithmException e) {
         Assert.debug(e);
         return false;
      }
   }
}
