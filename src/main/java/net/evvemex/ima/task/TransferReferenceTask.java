/*
 * Replaces one reference id with another in a list of stored documents. For each id it loads the
 * document and sets the id attribute of every matching References/Reference element to the new
 * value. It then stores the document and drops it from the default context. Progress advances by
 * one per document, and the text and description show which record is being processed.
 */
package net.evvemex.ima.task;

import de.zendavio.util.Assert;

import fad.swingXt.task.Task_base;

import java.util.List;

import managed_data.File_line;
import managed_data.Managed_context;
import managed_data.Managed_document;

import ixrerix.XML_element;
import ixrerix.XML_node;

public class TransferReferenceTask extends Task_base
{
    private final List<String> documentsIds;
    private final String oldReference;
    private final String newReference;
    
    public TransferReferenceTask(List<String> documentsIds, String oldReference, String newReference)
    {
        this.documentsIds = documentsIds;
        this.oldReference = oldReference;
        this.newReference = newReference;
        setAsynchronousEnabled(true);
    }

    @Override
    protected void asyncExecution() throws Throwable
    {
        fireProgressStarted(0, documentsIds.size());
        setText("Verknüpfung ersetzen");
        // The old reference is placed inside a single-quoted XPath literal.
        String xpath=String.format("/*/References/Reference[@id = '%s']",oldReference);
        for (int i=0; i < documentsIds.size(); i++) {
            String documentId = documentsIds.get(i);
            fireProgressIncremented();
            // i is zero-based, so the first document is shown as "1 von N".
            setDescription(String.format("Datensatz %s von %s wird bearbeitet", i + 1, documentsIds.size()));
            Managed_document document=Managed_document.load(documentId);
            List results=document.xpath(xpath);
            // Only a null result skips the document. An empty list is still marked changed,
            // transformed and stored.
            if(results!=null){
            	for(XML_node result: (List<XML_node>)results){
            		((XML_element)result).attr_val("id", newReference);
            	}
            	document.setChanged();
            	document.transform(true);
            	document.store(File_line.file_line("TransferReferenceTask"));
            	// After storing, the document is removed from the default context.
            	Managed_context.getDefaultContext().deregister(documentId);
            }else{
            	Assert.debug("Replacing Reference failed for: "+documentId);
            }
        }
        fireProgressEnded();     
    }
    
    @Override
    protected void executionStopped(boolean succeeded){
    	
    }

}
