/*
 * Packs the files under the time machine repository folder into one timestamped .iba ZIP archive,
 * running as a background task that reports progress. asyncExecution picks the target folder,
 * falling back to the BackupLocation preference when none was given. It then builds the file name,
 * lists the repository files and hands them to zip, which streams each file into its own entry.
 * Progress starts at 10 steps, is extended by the file count and advanced once per listed file. On
 * any failure the partly written archive is deleted and the exception is rethrown.
 */
package net.evvemex.ima.backup;

import fad.app.impl.Application;
import fad.swingXt.task.Task_base;
import fad.timemachine.INTimeMachine;
import fad.util.Assert;
import fad.util.DateUtil;
import fad.util.StringUtil;
import fad.util.io.Files;

import ima.controller.Preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackupTask
		extends Task_base
{
	//--------------------------------------------------------------------------------
	private INTimeMachine tm = INTimeMachine.getInstance();
	//--------------------------------------------------------------------------------
	private String path;
	//--------------------------------------------------------------------------------
	public BackupTask()
	{
		super("__backup_task__");
		
		// set text
		this.setText("Datensicherung");
	}
	//--------------------------------------------------------------------------------
	public BackupTask(String path)
	{
		// Runs the no-argument constructor first so the task id and text are set before the path
		// is stored; a null or empty path is later replaced by the preference in asyncExecution.
		this();
		this.path = path;
	}
	//--------------------------------------------------------------------------------
	@Override
	protected void asyncExecution() throws Exception
	{
		// Start INProgressListener with 0/10
		fireProgressStarted(0, 10);
		
		// Abfrage des Speicherorts ab am anfang!
		if (StringUtil.isEmpty(this.path))
			this.path = Preferences.app_preferences().xpath_val("/*/BackupLocation");
		
		// Repository holen
		setDescription("Datensicherung wird vorbereitet");
		fireProgressIncremented();
		
		String dbpath = tm.getRepository().getAbsolutePath();
		File dblocation = new File(dbpath);
		
		// Zip filename bilden
		Date date = new Date();
		// Resolution is one second, so two backups started within the same second get the same
		// file name and the later one overwrites the earlier.
		String timestamp = DateUtil.formatZeit("yyyy-MM-dd-HH-mm-ss", date);
		
		// Zip file name erzeugen
		String fileName = timestamp + "-" + Application.app_advisor().getVendor() + "-"
				   + Application.app_advisor().application_title() + ".iba";
		
		// File erzeugen
		File ibafile = new File(this.path + "/" + fileName);
		// Creates the backup folder and any missing parents so touch and the zip stream can open
		// the file.
		ibafile.getParentFile()
			   .mkdirs();
		Files.touch(ibafile);
		
		// Save File  
		try
		{
			// Alle Files holen
			Collection<File> filelist = new ArrayList<>();
			// If the repository folder is missing the list stays empty and an archive with no
			// entries is still written.
			if (dblocation.exists())
				filelist = Files.listFiles(dblocation);
			
			// ProgressListener mit der Anzahl der Datein selzen
			fireProgressExtended(filelist.size());
			setDescription("Datensicherung wird erzeugt.");
			
			// zip advances progress once per listed file, including skipped ones, so the extended
			// total is reached.
			zip(ibafile, dblocation, filelist);
		}
		catch (Exception e)
		{
			// Failures are passed to Assert.debug, the incomplete archive is removed and the
			// failure is rethrown.
			Assert.debug(e);
			ibafile.delete();
			throw e;
		}
		
		// Reached only when zip succeeded, since the catch rethrows.
		fireProgressEnded();
	}
	
	@Override
	protected void executionStopped(boolean hard_interrupt)
	{
	}
	//--------------------------------------------------------------------------------
	@Override
	public boolean isTalkable()
	{
		return false;
	}
	//--------------------------------------------------------------------------------
	protected void zip(File file, File root, Collection<File> files) throws IOException
	{
		Files.touch(file);
		
		// try-with-resources closes the ZipOutputStream, which writes the archive's central
		// directory; without the close the archive would not be readable.
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file)))
		{
			final int bufferSize = 4096;
			byte[] bytes = new byte[bufferSize];
			for (File f : files)
			{
				//ProgressListener benachrichti
				fireProgressIncremented();
				// The file is opened before the skip check, so a skipped file is still opened,
				// closed and counted in progress.
				try (FileInputStream fis = new FileInputStream(f))
				{
					String relativeFilePath = Files.getRelativePath(root, f);
					// The prefix test uses forward slashes so it matches on any platform, while
					// the entry name below keeps the platform separators.
					String path = Files.separatorsToUnix(relativeFilePath);
					// diese Pfade werden nicht gesichert
					if (path.startsWith("xml/$db$/ima$/Pape/r"))
						continue;
					if (path.startsWith("xml/$db$/ima$/Rele/ase"))
						continue;
					ZipEntry zipEntry = new ZipEntry(relativeFilePath);
					zos.putNextEntry(zipEntry);
					int length;
					// Copies in 4096-byte chunks; read returns -1 at end of file, and the last
					// chunk may be shorter than the buffer.
					while ((length = fis.read(bytes, 0, bufferSize)) != -1)
					{
						zos.write(bytes, 0, length);
					}
				}
			}
		}
	}
	
}
