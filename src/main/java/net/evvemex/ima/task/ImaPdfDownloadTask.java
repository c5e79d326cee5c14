/*
 * Downloads the PDF documents using the request, message handler and helpers inherited from
 * Paper_download_task_base. The response yields a Download. If its destination file already
 * exists, only downloadFiles("pdf") runs. Otherwise the file is first downloaded, decrypted
 * through imaStringEncrypter and expanded into cacheDirectory. Progress is ended in a finally
 * block, so every return and exception ends it.
 */
package net.evvemex.ima.task;

import appKit.download.Download;

import fad.messaging.IMA_message;
import fad.util.Assert;

import java.io.FileInputStream;

import net.evvemex.ima.IMA_app_advisor;

/**
 * Task für den Download der PDF-Dokumente.
 */
public class ImaPdfDownloadTask extends Paper_download_task_base {
	
	 /**
	  * The ID is the fully qualified class name.
	  */
	 public static final String ID = ImaPdfDownloadTask.class.getName();
	
	public ImaPdfDownloadTask(IMA_app_advisor advisor) {
		super(
			advisor.getUserData().getLocalAppData(),
			advisor.getMessageHandler(),
			advisor.managed_context(),
			ID,
			"Dokumente herunterladen"
		);
	}
	
	@Override
	protected void asyncExecution() throws Throwable {
		fireProgressStarted(-1, -1);
		try {
			// Nachricht erstellen
			IMA_message req_msg = createRequestMessage();
			// Senden und Download anfordern
			IMA_message rsp_msg = evvemexMessageHandler.message(req_msg);
			// parse msg 
			Download download = createDownload(rsp_msg);
			if(download == null) {
				Assert.debug("ImaPdfDownloadTask: invalid server response, nothing was downloaded");
				return;
			}
			if(download.getDestination().getDestinationFile().exists()) {
				downloadFiles("pdf");
				return;
			}
			
			download.download();
			FileInputStream fin = new FileInputStream(download.getDestination().getDestinationFile());
			// Datei entschlüsseln und expandieren
			expandXml(imaStringEncrypter.getDecryptingInputStream(fin), cacheDirectory);
			
			downloadFiles("pdf");
		}
		finally {
			fireProgressEnded();
		}
	}
}
