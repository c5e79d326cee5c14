/*
 * Turns files and URLs into input streams and decrypts some of them. Jar entries are decrypted,
 * and so are file URLs, outside IDE mode, whose path relative to the working directory starts with
 * "config" or whose extension is "enc". File requests become URL requests: absolute files go
 * through their URI, and relative ones through getFile and a resource lookup. A stream that
 * already is a String_encryper_stream is returned as it is, so it is never wrapped twice.
 */
package ima.app;

import fad.util.Resources;
import fad.util.SystemUtil;
import fad.util.io.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import managed_data.Managed_file_resolver;

import net.evvemex.crypt.String_encrypter;
import net.evvemex.ima.util.ImaStringEncrypter;

public class ImaFileResolver extends Managed_file_resolver
{
 public ImaFileResolver(String application_vendor, String applocation_name)
 {
  super(application_vendor, applocation_name);
 }

 @Override
 public InputStream decrypt(final InputStream secure)
 {
  if (secure instanceof String_encrypter.String_encryper_stream) return secure;

  try 
  {
   return new ImaStringEncrypter().getDecryptingInputStream(secure);
  }
  catch (Exception e)
  {
   // The override cannot declare the checked crypto exceptions, so each failure is rethrown
   // unchecked.
   throw new RuntimeException(e);
  }
 }
 
 /**
  * Absolute files are opened directly, relative ones are resolved as resources.
  */
 @Override
 public InputStream getInputStream(final File file) throws IOException
 {
  try
  {
   if (file.isAbsolute()) return getInputStream(file.toURI().toURL());


   // A relative file is first mapped by getFile, then looked up as a resource. A null URL means it
   // was not found.
   File absolute_file = getFile(file.getPath());
   URL url = Resources.getResource(this, absolute_file.getPath());
   
   if (url == null) throw new FileNotFoundException(absolute_file.getPath());

   return getInputStream(url);
  }
  catch (FileNotFoundException e) 
  {
   throw e;
  }
  catch (IOException e) 
  {
   throw new IOException(e);
  }
 }

 public String_encrypter.String_encryper_stream to_decrypting_stream(InputStream in) 
  throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeySpecException, InvalidKeyException, IOException
 {
  if (in instanceof String_encrypter.String_encryper_stream) 
   return (String_encrypter.String_encryper_stream)in;
  
  return new ImaStringEncrypter().getDecryptingInputStream(in);
 }
 
 @Override
 public InputStream getInputStream(final URL url) throws IOException
 {
  // The stream is opened before the protocol checks and is returned either raw or wrapped; the
  // caller must close it.
  final InputStream in = url.openStream();
  
  final String protocol = url.getProtocol().toLowerCase();
  
  try
  {
   if ("jar".equals(protocol)) return to_decrypting_stream(in);
   
   // In IDE mode, file URLs are never decrypted.
   if ("file".equalsIgnoreCase(protocol) && !SystemUtil.IDE_MODE)
   {
    final File cwd = new File(".").getCanonicalFile();
    final File target = new File(url.toURI()).getCanonicalFile();
    final String extension = Files.getExtension(target).toLowerCase();
    
    final String relative_path = fusion.lang.Files.getRelativePath(cwd, target);
    
    // known configuration prefixes
    if (relative_path.startsWith("config") || "enc".equals(extension))
    {
     return to_decrypting_stream(in);
    }
   }   
  }
  catch (Exception e) 
  {
   // If the checks fail, the open stream is closed, and any error from closing is kept as a
   // suppressed exception.
   try { in.close(); } catch (IOException x) { e.addSuppressed(x); }
   throw new IOException(e);
  }
  
  // All other protocols and paths are read as they are (the base resolver's url.openStream()).
  return in;
 }
}
