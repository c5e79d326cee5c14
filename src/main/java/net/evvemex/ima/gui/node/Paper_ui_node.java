/*
 * Gives a paper record a single action that opens its PDF externally through Print_action. Each
 * node that handles the action adds its document to a static list shared by all instances. The
 * last processing node builds one sources XML from every collected Path, prints them in a single
 * call, and empties the list. createFile prints the paper to a temporary PDF copy, and the drag
 * methods return a fixed icon and offset.
 */
package net.evvemex.ima.gui.node;

import fad.collection.Insertion_order_set;
import fad.lang.Entities;
import fad.swingXt.action.Swing_action;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.resource.GUIResources;
import fad.util.io.Files;

import fusion.lang.Objects;

import java.awt.Image;
import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import managed_data.Managed_document;

import net.evvemex.ima.gui.action.IMA_printing;
import net.evvemex.ima.gui.action.Print_action;
import net.evvemex.ima.types.Paper;

import ixrerix.Xml;

public class Paper_ui_node extends IMA_ui_node
{
	// Papierakten im Kontext sollen mittels Bundle gedruckt werden
	private static final List<Managed_document> context = new ArrayList<Managed_document>();
	/**
	 * Each node has its own Print_action, but only the last processing node's instance is
	 * executed.
	 */
	private final Print_action printAction = new Print_action();


    private static final Image DRAG_ICON = GUIResources.getImageRegistry().getImage("config/documents_drag.png");

    public Paper_ui_node (Data_model_base.AbstractRecord domain_object)
    {
            super(domain_object);
    }

    public Paper_ui_node (Paper domain_object)
    {
            super(domain_object);
    }

    @Override
    protected SortedSet<Swing_action> create_actions ()
    {
            // A new set is built instead of extending super's actions, so this is the only action
            // a paper node offers.
            SortedSet<Swing_action> actions = new Insertion_order_set<Swing_action>();

            actions.add(new PaperHandler("cmd_print", "PDF-Dokument extern öffnen"));

            return actions;
    }

    public class PaperHandler extends Swing_action
    {
            public PaperHandler (String action_command, String name)
            {
                    setName(name);
                    setActionCommand(action_command);
            }

            @Override
            public boolean doExecute () throws Throwable
            {
                    if ("cmd_print".equals(getActionCommand()))
                    {
                            Managed_document document = domain_object();

                            context.add(document);

                            // Every node handling the command appends its document, but only the
                            // last one prints the whole batch.
                            if (isLastProcessingNode()) {
	                    		try {
	                    			StringBuffer sb = new StringBuffer();
	                    			sb.append("<sources>");
	
	                            	for (Managed_document source: context) {
	                            		sb.append("<source>");
	                            		// For example, a Path "a&b.pdf" becomes
	                            		// <source>paper:a&amp;b.pdf</source>; a missing Path
	                            		// yields the text "null".
	                            		sb.append("paper:").append(Entities.XML.escape(String.valueOf(source.get("Path"))));
	                            		sb.append("</source>");
	                            	}

	                            	sb.append("</sources>");

		                            Map<Object,Object> config = new HashMap<>();
		                            config.putAll(getParameters());
		                            config.put("sources", Xml.createDocument(sb.toString()).getRootElement());
		                            // The print target is the domain object of the last processing
		                            // node only.
		                            config.put("__domainObjectTarget__",domain_object());

		                            printAction.execute(config);
	                    		} finally {
	                    			// The list is cleared in finally so that documents from a
	                    			// failed print do not leak into the next batch.
	                    			context.clear();
	                    		}
                            }
                    }

                    return true;
            }
    }

    @Override
    protected File createFile ()
    {
    	try {
    		Managed_document paper = (Managed_document)Objects.cast(domain_object());

    		// Replaces : * ? " < > | with an underscore; "Akte: 12/3" becomes "Akte_ 12/3", and
    		// the slash is kept.
    		String printJobName = paper.description().replaceAll("[\\:*?\"<>|]", "_");

    		String PDF_path = (String)Objects.cast(paper.get("Path"));
	        IMA_printing printing = new IMA_printing("paper:"+PDF_path, printJobName, null);
	
	        printing.setAutoDownloadEnabled(true);
	
	        File tempFile = printing.print();
	
	        // The printed file is copied to a temp file named after the printing's name plus
	        // ".pdf", and that copy is returned.
	        File copy = Files.getTempFileName(printing.getName()+".pdf");
	
	        Files.copyFile(tempFile,copy);
	
	        return copy;
    	} catch (Exception e) {
    		// createFile declares no checked exceptions, so any failure is rethrown wrapped in a
    		// RuntimeException.
    		throw new RuntimeException(e);
    	}
    }

    @Override
    public Image getDragImage ()
    {
            return DRAG_ICON;
    }

    @Override
    public Point getDragImageOffset ()
    {
            return new Point(-64,-64);
    }

}
