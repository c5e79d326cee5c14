/*
 * Walks the archive documents that have at least one revision without a size attribute, writes
 * each revision's file length into that attribute, and stores the document. doExecute runs the
 * query inside a task in a progress dialog. write_size handles one document and updates the four
 * counters, which doExecute prints together with the elapsed seconds once show returns.
 */
package net.evvemex.ima.gui.action;

import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.action.GlobalCommandIds;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import managed_data.File_line;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Persistent_store;
import managed_data.XQueryService;

import net.evvemex.xml.om.types.Archive_document;

import ixrerix.XML_element;
import ixrerix.XML_node;

public class Write_archive_docs_size_action extends Swing_action_base
{
	public Write_archive_docs_size_action() {
		setActionCommand(GlobalCommandIds.ACTION_WRITE_ARCHIVE_DOCS_SIZE);
	}

  /**
   * These counters are fields rather than locals because both the task and write_size update them.
   * Nothing here resets them between runs of the same instance.
   */
  int docs_total = 0;
  int docs_failed = 0;
  int revisions_total = 0;
  int revisions_failed = 0;
  
	
	
	@Override
	protected boolean doExecute() 
	{
		long start = System.currentTimeMillis();
		
		Task_base task = new Task_base() {

			@Override
			protected void asyncExecution() throws Managed_exception 
			{
				start_progress();
				caption("Dateigrößen werden in die Dokumente geschrieben");
				description("Dieser Vorgang wird je nach Größe der Datenbank länger dauern");
				
				Persistent_store defaultPersistentStore = Managed_context.getDefaultContext().getDefaultPersistentStore();
				
				// The XQuery selects whole Document elements, so a document with several unsized
				// revisions is returned only once.
				String query = "for $docs in collection('ima/Document')/Document[exists(Revisions/Revision[not(@size)])] return $docs";
				
				// If the store does not support XQuery, nothing is processed and the counters stay
				// unchanged.
				if(defaultPersistentStore instanceof XQueryService) 
				{
					XQueryService queryService = (XQueryService)defaultPersistentStore;

					List<XML_node> queryDocuments = queryService.queryDocuments(query);
					
					// The loop checks isCanceled before each document, so a cancel takes effect
					// after the current document finishes.
					for(Iterator iterator = queryDocuments.iterator(); iterator.hasNext() && !isCanceled(); ) 
					{
						try {
							XML_element node = (XML_element)iterator.next();
							Archive_document archive_document = (Archive_document)Managed_document.load(node.attr_val("id"));				
							archive_document.turn_into(Managed_document.StateType.RICH);

							write_size(archive_document);
						}
						catch (Managed_exception e) {
							// A failure while loading or converting counts the document as failed,
							// and the loop moves on.
							docs_failed++;
							e.printStackTrace();
						}
					}
				}
				
				end_progress();
			}
		};
		
		new Progress_dialog(parent_app_window(), true, false, new Task[] { task }).show();
		
		long end = System.currentTimeMillis();
		long time = (end - start) / 1000;
		
		System.out.println("==============");
		System.out.println("Time (s):\t" + time);
		System.out.println("Total Docs:\t" + docs_total);
		System.out.println("Failed Docs:\t" + docs_failed);
		System.out.println("Total Revisions:\t" + revisions_total);
		System.out.println("Failed Revisions:\t" + revisions_failed);
		System.out.println("==============");
		
		return true;
	}
	

	private void write_size(Archive_document archive_document)
  {
	  this.docs_total++;
	  
	  List<XML_node> nodes = archive_document.xpath("Revisions/Revision");
	  
	  boolean doc_revision_failed = false;
	  
	  for(XML_node node : nodes) {
	    
	    long file_size = 0;
	    revisions_total++;
	    XML_element elem = (XML_element)node;
	    // The revision attribute must parse as an int; otherwise a NumberFormatException escapes
	    // the loop.
	    int revision = Integer.parseInt(elem.attr_val("revision"));
	    
      try {
        File revision_file = archive_document.file(revision);
        if(revision_file != null && revision_file.exists()) {
          file_size = revision_file.length();
        }
      } catch (IOException e) {
        doc_revision_failed = true;
        revisions_failed++;
      } finally {
        // The size is written even when the file is missing or the lookup fails, as 0. For
        // example, a revision with no file gets size="0".
        elem.attr_val("size", String.valueOf(file_size));
      }
    }
	  
	  // A document with any failed revision is not stored, so the sizes written to it stay in
	  // memory only.
	  if(doc_revision_failed) {
	    this.docs_failed++;
    } else {
      archive_document.setChanged(true);
      archive_document.store(File_line.file_line("Added size information"));
    }
	}
	
}
