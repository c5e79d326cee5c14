/*
 * Rebuilds the XML database from the time machine folder. The rebuild walks every file under
 * timemachine/xml and derives a document id from each file's relative path, then repairs the
 * content if needed. It upgrades the content from the version recorded on disk and stores it in
 * the default persistent store. Afterwards it turns off the rebuild boot flag, turns on fixture
 * activation, and on success clears the context and renders the preferences again. Static helpers
 * report whether a time machine or an upgrade is available and move the database or time machine
 * folder aside under a name with a version and date suffix.
 */
package net.evvemex.ima.task;

import fad.app.impl.Application;
import fad.app.impl.Application_boot_properties;
import fad.swingXt.task.Task_base;
import fad.timemachine.INTimeMachine;
import fad.util.Assert;
import fad.util.StringUtil;
import fad.util.io.Charsets;
import fad.util.io.Files;
import fad.xml.db.IDADatabase;

import fusion.lang.Strings;

import ima.controller.Broker;
import ima.controller.Preferences;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import managed_data.File_line;
import managed_data.ManagedUpgrade;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.XMLDB_persistent_store;

import net.evvemex.ima.IMA_app_advisor;
import net.evvemex.ima.Managed_xml_repair;

import org.apache.commons.io.IOUtils;
import org.xml.sax.InputSource;

import ixrerix.Xml;

public class Rebuild_db_from_timemachine_task extends Task_base {

	public static final String ID = "__database_restore_task__";
	/**
	 * These paths are computed once, when the class loads, from the application advisor, so the
	 * application must be set up before this class is first used.
	 */
	public static final File pathToDbBaseDirectory = ((IMA_app_advisor) Application.app_advisor()).getDBLocation();
	public static final File pathToDbDirectory = new File(pathToDbBaseDirectory, "2.2");
	public static final File path_to_timemachine = new File(pathToDbBaseDirectory, "timemachine");

	private final Managed_context ctx;	
	private final Application_boot_properties boot_properties;

	public Rebuild_db_from_timemachine_task() {
		super(ID);
		ctx = Managed_context.getDefaultContext();
		boot_properties = new Application_boot_properties(Application.app_advisor());
	}
	
	public static boolean is_timemachine_available() {
		return path_to_timemachine.exists();
	}

	/**
	 * Moves the database folder to "<path>-<version>" plus the current date and returns that
	 * target. Returns null when there is no database folder or it could not be moved.
	 */
	public static File renameExistingDatabase() {
		if (pathToDbDirectory.exists()) {
			// With the database at ".../2.2" and version 3, the backup is ".../2.2-3" plus the
			// date added by Files.appendCurrentDate.
			File db_backup_dir = new File(pathToDbDirectory.getAbsolutePath() + "-" + getCurrentDatabaseVersion());
			db_backup_dir = Files.appendCurrentDate(db_backup_dir);
			if (!pathToDbDirectory.renameTo(db_backup_dir)) {
				return null;
			}
			
			return db_backup_dir;
		} else{
			return null;
		}
	}
	
	private static int getCurrentDatabaseVersion() {
		// The database folder is checked before the time machine, and the first version file that
		// parses wins. A file that fails to parse is logged and the next folder is tried, and 0 is
		// returned when none gives a number.
		for (File f : new File[]{pathToDbDirectory, path_to_timemachine})
			if (f.exists()) {
				File f_version = new File(f, "version");
				if (f_version.exists()) {
					try {
						return Integer.parseInt(fad.util.io.Files.toString(f_version, Charsets.US_ASCII));
					} catch (Exception e) {
						Assert.debug(e);
					}
				}
			}
		
		return 0;
	}

	public static boolean isUpgradeAvailable() {
		// With a version file holding 2 and a last upgrade version of 3, this returns true. It is
		// always false when there is no time machine folder.
		return is_timemachine_available() && getCurrentDatabaseVersion() < ManagedUpgrade.getLastVersion();
	}

	public static File renameExistingTimemachine() {
		if (path_to_timemachine.exists()) {
			// The backup uses the same "-<version>" plus date naming as the database backup.
			File tm_backup_dir = new File(path_to_timemachine.getAbsolutePath() + "-" + getCurrentDatabaseVersion());
			tm_backup_dir = Files.appendCurrentDate(tm_backup_dir);
			path_to_timemachine.renameTo(tm_backup_dir);
			
			return tm_backup_dir;
		} else{
			return null;
		}
	}

	private final boolean isImportEnabledForDocument(Managed_document_id document_id) {
	    return true; 
	}

	private InputSource asInputSource(File source){
		try{
			FileInputStream newsourcexml = new FileInputStream(source);
			// Up to three bytes are read to look for a UTF-8 byte order mark. A shorter file
			// leaves the rest of the array zero, so no mark is found and the standard encoding is
			// used.
			PushbackInputStream pin = new PushbackInputStream(newsourcexml,3);
			byte [] bom = new byte[3];
			pin.read(bom);
			String theEncoding = Xml.standardEncoding;
			// UTF-8 byte order mark
			if ((bom[0]==(byte)0xEF)&&(bom[1]==(byte)0xBB)&&(bom[2]==(byte)0xBF)){
				theEncoding = "UTF-8";
			}
			pin.close();
			// The file is opened a second time for the reader, so decoding starts again at byte 0.
			InputStreamReader in = new InputStreamReader(new FileInputStream(source),theEncoding);
			InputSource s = new InputSource(in);
			// The file URI becomes the system id, so relative references in the XML resolve
			// against the file's location.
			s.setSystemId(source.toURI().toASCIIString());
			return s;
			
		} catch (Exception e){
			Assert.debug(e);
		}
		// Null is returned only after the failure has been logged.
		return null;
	}
	
    public boolean filter(Path test) {
        return !java.nio.file.Files.isDirectory(test);

    }

    /**
     * Collects every non-directory file below the path, in no defined order. A missing folder
     * yields an empty set; any other IOException is rethrown unchecked, so the rebuild fails
     * instead of restoring nothing.
     */
    private Set<Path> search(String path) {
        // The walk stream is closed by the try-with-resources, and results are collected in
        // parallel into an unordered set.
        try (Stream<Path> pathStream = java.nio.file.Files.walk(Paths.get(path))) {
            return pathStream.parallel()
                .filter(this::filter)
                .collect(Collectors.toSet());
        } catch (java.nio.file.NoSuchFileException e) {
            return new HashSet<>();
        } catch (IOException e) {
            e.printStackTrace();
            throw new java.io.UncheckedIOException(e);
        }
    }
	
    @Override
    protected void asyncExecution() throws Throwable {
        // Progress is indeterminate, since the task only reports a percentage through the
        // description.
        fireProgressStarted(-1, -1);
        setDescription("Datenbank neu aufbauen");
        
        // Without a time machine the task returns early, and the boot flags stay unchanged.
        if (!path_to_timemachine.exists()) {
            Assert.debug("INFO: Restoring failed, because there is no time machine :/");
            return;
        }

        File xml = new File(path_to_timemachine, "xml");

        Set<Path> paths = search(xml.getAbsolutePath());
        int size = paths.size();
     
        int progress = 0;
        
        // Logging is switched back on only after the loop, which catches each file's failures
        // itself.
        IDADatabase.instance().setLoggingEnabled(false); // disable logging for massive document imports
            
        XMLDB_persistent_store xdb = (XMLDB_persistent_store) ctx.getDefaultPersistentStore();        
        
        for (Path path : paths) {
            File xmlFile = path.toFile();
            
            if (isCanceled()) {
                // A cancel ends the JVM at once, which skips the flag reset and leaves the rebuild
                // boot flag as it was.
                System.exit(0);
            }

            // The percentage uses integer division, so 5 files done out of 20 shows 25%.
            setDescription("Datenbank neu aufbauen (" + ((100 * progress / size)) + "%)");
            
            java.io.Reader sourceReader = null;
            try {
                InputSource xmlInputSource = asInputSource(xmlFile);
                sourceReader = xmlInputSource != null ? xmlInputSource.getCharacterStream() : null;
                
                Managed_xml_repair xmlRepair = new Managed_xml_repair();
                // Whether to repair is decided from the file length alone, and the repaired bytes
                // replace the source read from disk.
                if (xmlRepair.repair_required(xmlFile.length())) {
                	byte[] xmlString = xmlRepair.repair(xmlFile);
                	xmlInputSource = Xml.xml_input_source(new ByteArrayInputStream(xmlString));
                }
                
                // The relative path is split on both "/" and "\" and rejoined with Strings.join,
                // so the id does not depend on the platform's separator.
                String documentID = Strings.join(StringUtil.split(Files.getRelativePath(xml, xmlFile), "/\\"));
                
                if (documentID.lastIndexOf(',') > -1) {
                    // Everything from the first comma on is dropped, so "abc,1" becomes "abc".
                    documentID = documentID.split(",")[0];
                }

                String documentURI = INTimeMachine.decodeIdentifier(documentID);
            	
                Managed_document_id document_id = new Managed_document_id(documentURI);
                // The upgrade starts from the version stored on disk, which is read again for
                // every file.
                xmlInputSource = ManagedUpgrade.upgrade(documentURI, xmlInputSource, getCurrentDatabaseVersion());
                String xmlString = IOUtils.toString(xmlInputSource.getCharacterStream());
                
                try {
                	xdb.store_xml_string(document_id, xmlString, File_line.file_line("rebuild_from_timemachine"), true, false, false);

                	// The first Broker document restored becomes the current broker only when none
                	// is set yet. The file order is undefined, so with several brokers it is not
                	// fixed which one wins.
                	if (documentURI.contains("Broker") &&
                			Preferences.app_preferences().current_broker().isEmpty()) {
                		Broker broker = (Broker) Managed_document.existingDocument(document_id);
                		if (broker != null) {
                			Preferences.app_preferences().current_broker(broker);
                		}
                	}

                } finally {
                	// Progress advances whether or not storing succeeded.
                	++progress;
                }

            } catch (Throwable e) {
            	// A failure is logged for that file only, and the rebuild goes on with the next
            	// file.
            	Assert.debug("ERROR: Couldn't restore document %s from timeMachine: ", xmlFile.getPath());
            } finally {
            	// This closes the reader opened by asInputSource, and closeQuietly accepts a null
            	// reader.
            	IOUtils.closeQuietly(sourceReader);
            }
        }
        
        IDADatabase.instance().setLoggingEnabled(true);
        
        // Clearing the context drops documents cached before the import.
        ctx.clear();
        boot_properties.rebuild_db_enabled(false);
        boot_properties.fixture_activation_enabled(true);
        // The store call writes the changed boot flags to disk.
        boot_properties.store();
        
        fireProgressEnded();
    }

    @Override
    protected void postExecution(boolean successful) {
        if (successful) {
            // On success the default context is cleared once more before the preferences are
            // rendered.
            Managed_context.getDefaultContext().clear();

            Preferences.app_preferences().render();
        }
    }

	@Override
	protected void executionStopped(boolean succeeded) {
		
	}
}
