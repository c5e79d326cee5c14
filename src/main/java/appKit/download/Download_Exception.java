package appKit.download;

/**
 * A download that could not be completed: the server refused it, it was cancelled, or the
 * received file failed its check.
 */
public class Download_Exception extends Exception
{
   private static final long serialVersionUID = 1L;

   public Download_Exception(String message)
   {
      super(message);
   }

   public Download_Exception(String message, Throwable cause)
   {
      super(message, cause);
   }
}
