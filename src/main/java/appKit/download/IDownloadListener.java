package appKit.download;

/**
 * Told of the progress of the downloads of an IDownloadManager.
 */
public interface IDownloadListener
{
   void downloaded(IDownloadEvent event);
}
