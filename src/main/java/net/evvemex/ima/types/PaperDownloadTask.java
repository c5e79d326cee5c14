/*
 * Download task for papers that adds no behaviour of its own: both constructors and both overrides
 * only pass their arguments on to Download_task.
 */
package net.evvemex.ima.types;

import appKit.download.Download;
import appKit.download.Download_task;

import java.io.IOException;
import java.util.List;

/**
 * Download task for one or more papers.
 */
public class PaperDownloadTask extends Download_task {
    
    public PaperDownloadTask(final List<Download> downloads) throws IOException {
        super(downloads);
    }
    
    public PaperDownloadTask(final String title, final List<Download> downloads) throws IOException {
        super(title, downloads);
    }
    
    
    @Override
    protected void executionStopped(final boolean cancelled) {
        super.executionStopped(cancelled);
    }
    
    
    @Override
    public void execute() {
    	super.execute();
    }
    
}
