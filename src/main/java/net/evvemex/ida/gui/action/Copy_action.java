/*
 * Copies the document named by the id parameter: its XML is parsed into a new document, which gets
 * a fresh id for the same entity from the default persistent store. For Note documents,
 * /Note/Datum is set to today. The parent UI's document is stored, the copy is marked incomplete
 * against it, and the copy is opened in a view. Runs synchronously and starts disabled.
 */
package net.evvemex.ida.gui.action;

import fusion.lang.Strings;

import java.io.StringReader;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_ui_document;


public class Copy_action extends Managed_abstract_action
{
	/**
	 * Hold the level and binding path of the last run; they are passed on to show_document.
	 */
	String	level		= null;
	String	bindingPath	= null;

	public Copy_action()
	{
		super ("cmd_copy_document");

		setName ("Kopieren");
		setEnabled (false);

		setAsyncExecutionEnabled (false);
		// description is currently unknown, set when executing concrete action
		getFace().setProgressText ("Kopiere ...");
	}

	@Override
	protected boolean doExecute () throws Throwable
	{
		String configuration_name = Strings.nullToEmpty(getParameter("config"));
		Managed_configuration config = configuration_name.isEmpty() ? null : Managed_configuration.load(configuration_name);
		String id = Strings.nullToEmpty(getParameter("id"));
		// The source is turned into its RICH state before toXml, so the copy is built from the
		// full content.
		Managed_document source_doc = Managed_document.existingDocument (new Managed_document_id (id.toString())).turn_into (Managed_document.StateType.RICH);

		// make a copy of the source document
		Managed_document copy_doc = Managed_document.create (new StringReader (source_doc.toXml()));

		// change the date to the current date
		if (copy_doc.entityName().equals("Note"))
		{
			// Today's date is written as a four-digit year, two-digit month and two-digit day,
			// separated by hyphens.
			DateTimeFormatter format = DateTimeFormatter.ofPattern ("yyyy-MM-dd");
			LocalDateTime now = LocalDateTime.now();
			{
				copy_doc.xpath_elem("/Note/Datum").setText (now.format (format));
			}
		}

		// Without a new id the copy would share its identity with the source.
		copy_doc.id(Managed_context.getDefaultContext().getDefaultPersistentStore().createId(source_doc.entityName()));

		// open the copy
		String address = (String)getParameter ("dialog");
		level = (String)getParameter ("level");
		bindingPath = (String)getParameter ("binding_path");

		Optional<Managed_ui_document> pui = parent_ui_document();

		// The parent is stored before the copy is marked incomplete against it.
		if (pui.isPresent())
			pui.get().getMNDocument().store(File_line.file_line("copy_action"));

		if (pui.isPresent())
		{
			Managed_document parent = pui.get().getMNDocument();

			mark_incomplete (copy_doc, parent);
		}

		String description = copy_doc.description();

		// The progress text shows the copy's description in quotes, followed by the copy verb.
		setProgressDescription (Strings.join ('"', description, '"', " kopieren"));

		Managed_ui_document doc = getView (copy_doc, address, pui, getParameters());

		// Progress ends before the view is shown, so the indicator is not left running while the
		// user edits.
		fireProgressEnded();

		show_document (doc, level, bindingPath, pui);

		return true;
	}
}
