package net.evvemex.ima.types;

import appKit.download.Download;
import appKit.download.Download_task;

import fad.app.impl.dialog.ConfirmDialog;
import fad.app.impl.dialog.Progress_dialog;
import fad.util.Assert;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PaperUtil {

	
    /**
     * Downloads the given papers and shows the progress in a dialog.
     * @throws IOException 
     * @param paper papers to download
     */
    public static void downloadPapers(final Paper...paper) throws IOException {
        // Paper.download() returns null when TotalBytes is unknown, and such a null is passed to
        // the task unchanged.
        List<Download> papers = new ArrayList<Download>();
        for(Paper p : paper) {
            papers.add(p.download());
        }
        PaperDownloadTask task = new PaperDownloadTask(papers);            
        new Progress_dialog(task).show();
    }
    
    /**
     * 
     * @param path ID for the Paper / path
     */
	public static void downloadPaperByPath(String path) {
		downloadPaperByPath(path, false);
	}
	
	/**
	 * Downloads a paper by {@code path}, either directly or showing a
	 * progress bar for the download.
	 * @param path
	 * @param without_dialog
	 */
	public static void downloadPaperByPath(String path, boolean without_dialog) {
		// Every failure, including building the task, is only logged; the caller gets no signal.
		try {
			Download_task task = createDownloadTaskFromPath(path);
			if (without_dialog) {
				task.execute();
			} else {
				//Show a progress bar and do blocking download.
				new Progress_dialog(task).show();
			}
		} catch (Exception e) {
			Assert.debug(e);
		}
		
	}
	
	public static Download_task createDownloadTaskFromPath(String path) throws IOException {
				
		List<Download> downloads = null;		
		File file = null;
		URL paper_url = null;
		
		file = Paper.file(path);
		// The URL is the server base plus the bare path, while the local file also carries an
		// extension.
		paper_url = Paper.url(path);
		Download download = new Download(paper_url, file, -1L , Boolean.TRUE); /* -1L TotalBytes are unknown */
		downloads = new ArrayList<>();
		downloads.add(download);
		return new PaperDownloadTask(downloads);		
	}
	
    public static void downloadPapers(final List<Paper> paper) throws IOException {
        downloadPapers(paper.toArray(new Paper[]{}));
    }
    
    
    
    /**
     * Display confirmation dialog "Download invalid papers ?" after exception
     * @return true - forward event
     * @return false - cancel event
     */
    public static boolean downloadInvalidPapers() {
    	
    	ConfirmDialog confirm_dialog = new ConfirmDialog("Fehler", "Dokumente nicht gefunden\n" +
        							"Sie haben versucht Dokumente zu erzeugen, die noch nicht heruntergeladen wurden. Möchten Sie die fehlenden Dokumente herunterladen ?");
        					
        confirm_dialog.show();
        
        // Anything but cancelling counts as consent.
        if (!confirm_dialog.isDialogCancelled()){
        	return true;
        }
        return false;
    	
    }
    
}
