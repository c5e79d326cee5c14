/*
 * Copies the documents of the XML database's "ima" collection into the time machine, skipping
 * fixtures and documents already held there. Ids already in the time machine come from its ",1"
 * files, which are collected first. The rebuild_tm boot flag is set before any work, and it is
 * cleared only when there is no "ima" collection or when the copy ends uncanceled. In that second
 * case rebuild_db is enabled and the application restarts.
 */
package net.evvemex.ima.task;

import fad.app.impl.Application;
import fad.app.impl.Application_advisor;
import fad.app.impl.Application_boot_properties;
import fad.swingXt.task.Task_base;
import fad.timemachine.INTimeMachine;
import fad.util.Assert;

import java.io.File;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import managed_data.Invalid_document_id_error;
import managed_data.Managed_context;
import managed_data.Managed_document_id;
import managed_data.XMLDB_persistent_store;

import org.xmldb.api.base.Collection;

public class Rebuild_timemachine_from_db_task extends Task_base {

	private final XMLDB_persistent_store 		xml_db;
	private final Application_advisor 			application_advisor;
	
	public Rebuild_timemachine_from_db_task(Application_advisor application_advisor, XMLDB_persistent_store xml_db){
		this.xml_db = xml_db;
		this.application_advisor = application_advisor; 
	}

    @Override
    protected void asyncExecution() throws Throwable {
        fireProgressStarted(-1, -1);
   
        Application_boot_properties app_props = new Application_boot_properties(application_advisor);
        // The flag is stored before the copy starts, so an interrupted run still leaves it enabled
        // on disk.
        app_props.rebuild_tm_enabled(true);
        app_props.store();
        
        setDescription("Datenbank-Neuaufbau vorbereiten");
        
        Collection db_root = null;
        Set<Managed_document_id> documents_in_db = new HashSet<>();
        Set<Managed_document_id> documents_in_timemachine = new HashSet<>();

        // first, collect all IDs from the timemachine
        INTimeMachine tm = INTimeMachine.getInstance();
        
        File tmXmlDir = new File(tm.getRepository(), "xml");
        // collect_ids fills the set it is given and returns it, so timemachine_ids and
        // documents_in_timemachine are the same object.
        Set<Managed_document_id> timemachine_ids = collect_ids(tmXmlDir, documents_in_timemachine);
    	
        try {
            db_root = xml_db.root_collection().getChildCollection("ima");
            // With no "ima" collection, the method resets rebuild_tm, ends progress and returns
            // without restarting.
            if (db_root == null) { // no database -> nothing to copy
                app_props.rebuild_tm_enabled(false);
                app_props.store();
                fireProgressEnded();
                return;
            }
            
            String[] iim_subdirs = db_root.listChildCollections();
            
            // A first pass counts every resource so that a percentage can be shown.
            int collectionSize = 0;
            
            for (String collection : iim_subdirs) {
            	collectionSize += db_root.getChildCollection(collection).listResources().length;
            }
  
            int counter = 0;
            for (String collection : iim_subdirs) {
                Collection docCollection = db_root.getChildCollection(collection);
                for (String resource : docCollection.listResources()) {
                    // The counter grows only for resources that have an id and are not fixtures,
                    // so 50 of 200 shows 25% and the figure can stay under 100.
                    setDescription("Datenbank-Neuaufbau vorbereiten (" + ((100 * counter / collectionSize)) + "%)");

                    // store each document with its given state in the timemachine
                    Optional<Managed_document_id> document_id = XMLDB_persistent_store.xmldb_resource_to_id(
                            docCollection.getResource(resource));
                    
                    // A resource whose id cannot be derived is skipped and not counted.
                    if (document_id.isPresent()) {
                        Managed_document_id document_in_db = document_id.get();
                        documents_in_db.add(document_in_db);

                        // omit fixtures in the backup
                        if (document_in_db.is_fixture())
                            continue;

                        // only copy documents that are not in the timemachine yet
                        if (!timemachine_ids.contains(document_in_db)) {
                            // Each copied document is stored under its absolute id, with its
                            // content cast to a String.
                            Managed_context.store_xml_string_in_timemachine(document_in_db.absolute_id(), 
                                                                            (String) docCollection.getResource(resource).getContent());
                        }
                        counter++;
                    }                    
                }
            }

        } catch (Throwable e) {
        	// Any error ends the copying without a restart; as after a cancel, rebuild_tm stays
        	// enabled.
        	Assert.debug(e);
        	fireProgressEnded();
        	return;
        }

        // remove all ids from timemachine_ids which are also in the database
        timemachine_ids.removeAll(documents_in_db);
        
        fireProgressEnded();
        
        // reboot of application
        if (!isCanceled()) {
            app_props.rebuild_db_enabled(true);
            app_props.rebuild_tm_enabled(false);
            app_props.store();
            Application.restart();
        }
    }

    /**
     * Recurses through the folders and keeps only files whose names end in ",1" and contain "$".
     * It takes the text from the first "$", removes "/" and ",1", and decodes the rest, so
     * ".../$ab/cd,1" becomes "$abcd" before decoding.
     */
    private Set<Managed_document_id> collect_ids(File parentDir, Set<Managed_document_id> collectedItems){
        // A missing folder, or a path that is not a folder, makes listFiles return null, and the
        // set is then returned unchanged.
        if (parentDir.listFiles() == null) {
            return collectedItems;
        }
    	
    	String path = "";
    	File[] subItems = parentDir.listFiles();
    	for (File item : subItems){
    		if (item.isFile() && item.toString().endsWith(",1") ){
    			path = item.getAbsolutePath();
    			if (path.contains("$")){
    				path  = path.substring(path.indexOf("$"));
    				path = path.replaceAll("/", "");
    				String managedDocID = INTimeMachine.decodeIdentifier(path.replace(",1", ""));
    				try{
    					Managed_document_id mid = new Managed_document_id(managedDocID);
    					collectedItems.add(mid);
    				} catch (Invalid_document_id_error e){
                        Assert.debug(e);
                    } finally {
                    	fireProgressIncremented();
    				}
    				
    			}
    			
    		} else if (item.isDirectory()){
    			collectedItems = collect_ids(item, collectedItems);
    		}
    	}
    	return collectedItems;
    }


}
