package net.evvemex.ima.backup;

import fad.app.impl.Application;
import fad.swingXt.task.Task_base;
import fad.util.Assert;
import fad.util.io.Files;
import fad.util.io.Streams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.evvemex.ima.IMA_app_advisor;

/**
 * Unpacks a backup archive into a separate import folder beside the database, then restarts the
 * application if that succeeds.
 */
public class RestoreTask
		extends Task_base
{
	//--------------------------------------------------------------------------------
	private File path;
	//--------------------------------------------------------------------------------
	public RestoreTask(File path)
	{
		super("__restore_task__");
		
		this.path = path;
	}
	
	@Override
	protected void executionStopped(boolean hard_interrupt)
	{
	}
	
	@Override
	protected void asyncExecution() throws Throwable
	{
		File application_TM_path = ((IMA_app_advisor) Application.app_advisor()).getDBLocation();
		// The import folder is cleared first so files from an earlier restore cannot mix with this
		// archive's contents.
		File timeMachineToImport = new File(application_TM_path, "timemachineToImport");
		
		// Delete Repo
		if (timeMachineToImport.exists())
			Files.delete_directory(timeMachineToImport);
		
		// Unzip to repo
		unzip(timeMachineToImport, this.path);
		
	}
	
	@Override
	protected void postExecution(boolean success)
	{
		if (!success)
			return;
		// The restart happens only after a successful run; a failed restore leaves the running
		// application as it is.
		Application.restart();
	}
	//--------------------------------------------------------------------------------
	private void unzip(File location, File zipfile) throws Exception
	{
		ZipFile zipFile = new ZipFile(zipfile);
		
		//ProgressListener mit der Anzahl der Datein selzen
		fireProgressStarted(0, zipFile.size());
		setText("Datensicherung");
		setDescription("Datensicherung wird ausgelesen");
		
		// repo bauen
		location.mkdirs();
		
		for (Enumeration e = zipFile.entries(); e.hasMoreElements();)
		{
			try
			{
				// Any failure, including the path check below, stops the extraction and fails the
				// task, so no incomplete restore is applied.
				ZipEntry ze = (ZipEntry) e.nextElement();
				InputStream in = zipFile.getInputStream(ze);
				// The canonical target must lie strictly below the import folder. The trailing
				// separator also rejects sibling folders whose names start with the same text.
				String filePath = fusion.lang.Files.separatorsToUnix(ze.getName());
				
				// reject entries that would end up outside the target folder
				if (!new File(location, filePath).getCanonicalPath()
												 .startsWith(location.getCanonicalPath() + File.separator))
				{
					in.close();
					throw new IOException("Invalid zip entry: " + ze.getName());
				}
				
				String folderPart = getFolderPart(filePath);
				
				// make directories
				if (folderPart != null)
				{
					File folder = new File(location, folderPart);
					folder.mkdirs();
				}
				
				// write File
				File target = new File(location, filePath);
				FileOutputStream out = null;
				try
				{
					// a folder entry only makes its folder
					if (ze.isDirectory())
						target.mkdirs();
					else
					{
						out = new FileOutputStream(target);
						Streams.copy(in, out);
					}
				}
				finally
				{
					// close resources
					in.close();
					if (out != null)
						out.close();
				}
			}
			catch (Exception ex)
			{
				Assert.debug(ex);
				zipFile.close();
				// the incomplete import folder would be applied at the next start
				Files.delete_directory(location);
				throw ex;
			}
			// Counted for every entry, so progress reaches zipFile.size().
			fireProgressIncremented();
		}
		
		zipFile.close();
		fireProgressEnded();
	}
	//--------------------------------------------------------------------------------
	private static String getFolderPart(String fileName)
	{
		// "a/b/c.xml" gives "a/b"; a name without '/' gives null and needs no folder.
		int pos = fileName.lastIndexOf('/');
		if (pos > -1)
			return fileName.substring(0, pos);
		return null;
	}
	//--------------------------------------------------------------------------------
	
}
