/*
 * Converts a customer document between the Person and Company types by copying its XML under a
 * newly created id, rewriting the type-specific markup as text, and storing the result as a new
 * document. doExecute copies the action parameters into the shared action_params map and shows an
 * anonymous task in a progress dialog. The task loads the source, builds and stores the converted
 * copy, and passes the new id and the source document to Merge_action.replace_referencing_ids. It
 * then closes the active view and reopens the new id through Open_action with the same parameters.
 */
package net.evvemex.ima.gui.action;

import fad.app.IApplicationWindow;
import fad.app.IView;
import fad.app.error.Error_support;
import fad.app.impl.Application;
import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.task.Task_base;

import java.awt.Component;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import managed_data.File_line;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.XMLDB_persistent_store;

import net.evvemex.ida.gui.action.Open_action;

public class Swap_customer_type_action extends Swing_action_base 
{
	/**
	 * Klassen der Fahrzeugtypen (KFZ, Lieferwagen, Kraftrad).
	 */
	public static final List<String> KFZ_CLASSES = Arrays.asList(new String[] {
	    "/db/ima/Class/KFZ.xml", 
	    "/db/ima/Class/Lieferwagen.xml", 
	    "/db/ima/Class/Kraftrad.xml"
	  });
	
	
	
	/**
	 * Store used for writing the converted XML. It is fetched once when the class loads, and the
	 * cast fails at that point if the default store is not an XMLDB_persistent_store.
	 */
	private static final XMLDB_persistent_store db = (XMLDB_persistent_store) Managed_context.getDefaultContext().getDefaultPersistentStore();
	
	/**
	 * These paths are swapped by plain text replacement, so they must match the serialized XML
	 * exactly.
	 */
	private final String config_person = "evvemex/ima/person/1.2/config.xml";
	private final String config_company = "evvemex/ima/company/1.1/config.xml";
	
	/**
	 * Filled in doExecute and read later by the task, which forwards all of it to Open_action. It
	 * must hold "source_id" and the "__window_source__" component.
	 */
	Map<Object,Object> action_params = new HashMap<Object, Object>();
	
	
	public Swap_customer_type_action() {
		setActionCommand("cmd_swap_customer_type"); 
	}
	
	

	@Override
	protected boolean doExecute() 
	{
		action_params.putAll(getParameters());
		
		Task_base task = new Task_base() {

			@Override
			protected void asyncExecution() throws Throwable 
			{
				caption("Umwandlung erfolgt");
				
				start_progress();
				
				
				String source_id = action_params.get("source_id").toString();
				
				Managed_document source_document = Managed_document.load(source_id);
				
				// The direction is decided only by the id text: any id not containing "Person" is
				// treated as a company and converted to a person.
				boolean to_person = !source_id.contains("Person");
				
				String type_name = to_person ? "Person" : "Company";
				
				Managed_document_id new_id = Managed_context.getDefaultContext().getDefaultPersistentStore().createId(type_name);
				
				source_document.load_xml_root();
				
				String xml = source_document.xml_root_element().copy().serialize();
				// Every occurrence of the old id in the copied XML is replaced with the new
				// absolute id, not only the one on the root.
				xml = xml.replace(source_id, new_id.absolute_id());

				String converted_xml;
				
				// Update xml
				if(to_person) {
					converted_xml = xml.replace(config_company, config_person);
					
					converted_xml = converted_xml.replaceFirst("<Company", "<Person");
					// The $ anchors to the end of the whole string, so the closing tag is renamed
					// only when it is the last text of the serialization.
					converted_xml = converted_xml.replaceFirst("</Company>$", "</Person>");
					converted_xml = converted_xml.replace("Company.xml", "Person.xml");
					converted_xml = converted_xml.replaceFirst("<WWW", "<Web");
					converted_xml = converted_xml.replaceFirst("</WWW>", "</Web>");
				}
				else {
					converted_xml = xml.replace(config_person, config_company);
					
					converted_xml = converted_xml.replaceFirst("<Person", "<Company");
					converted_xml = converted_xml.replaceFirst("</Person>$", "</Company>");
					converted_xml = converted_xml.replace("Person.xml", "Company.xml");
					
					// Check if exists Web-Element and rename it to WWW
					Matcher matcher = Pattern.compile("<Web(\\b[^>]*)/?>.*?</Web>|<Web(\\b[^>]*)\\s*/>").matcher(converted_xml);
					if (matcher.find()) 
					{
						String found_web_element = matcher.group();
						String replacement = Matcher.quoteReplacement(found_web_element.replaceFirst("<Web", "<WWW").replaceFirst("</Web>", "</WWW>"));
						converted_xml = matcher.replaceFirst(replacement);
					}
				}
				
				
				Managed_document new_document = Managed_document.create(new StringReader(converted_xml));
				
				
				// Changed Flag setzen
				new_document.setChanged(true);
				// Speichern des Dokuments
				try 
	            {
					// The new document is written directly through the XML store, with a history
					// message naming the target type, e.g. "Kunde in Person umgewandelt".
					db.store_xml_string(new_document.id(), new_document.toXml(), File_line.file_line("Kunde in " + type_name + " umgewandelt"));
				} 
				catch (Managed_exception e) 
	            {
					// The error is reported, not rethrown, and the conversion stops here.
					Error_support.report(e);
					end_progress();
					return;
				}
				
				
				caption("Datensätze übertragen");
				List<Managed_document> referencing_docs = new ArrayList<Managed_document>();
				referencing_docs.add(source_document);
				
				// Runs only after the new document has been stored, so the id passed here already
				// exists.
				Merge_action.replace_referencing_ids(new_id.absolute_id(), referencing_docs);
				
				
				
				end_progress();
				
				
				// The window is resolved from the component passed as "__window_source__". Its
				// active view is closed before the converted document is opened.
				IApplicationWindow appWindow = Application.getWindowManager().getAppWindow((Component)action_params.get("__window_source__"));
				
				IView activeView = appWindow.getPage().getActiveView();
				appWindow.getPage().close(activeView);
				
				Open_action open_action = new Open_action();
				open_action.putParameters(action_params);
				open_action.putParameter("id", new_id.absolute_id());
				
				open_action.execute();
				
			}
			
		};
		
		new Progress_dialog(task).show();
		
		
		return true;
	}

}
