/*
 * Exports customer documents to an external service chosen by the target parameter, msc or evo,
 * and stores the customer numbers the service sends back. doExecute copies every parameter whose
 * key starts with source into a map of document paths, wraps the matching request method in a
 * Task_base and runs it in a Progress_dialog. Each request method loads the documents,
 * concatenates their XML into a Request body, sends it through a live depot message handler and
 * writes each returned Customer's text as the external customer number. Failures go through
 * do_error_handling, which shows a dialog on the EDT for service status errors and reports and
 * rethrows anything else.
 */
package net.evvemex.ima.exchange;

import fad.app.IApplicationWindow;
import fad.app.error.Error_support;
import fad.app.impl.Application;
import fad.app.impl.WindowManager;
import fad.app.impl.dialog.Message_dialog;
import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.Swing;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;
import fad.util.Assert;

import fusion.lang.Strings;

import ima.controller.Contact_base;

import inex.messaging.Inex_message_handler;
import inex.messaging.Inex_status_nok_exception;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import managed_data.Managed_document;

import net.evvemex.ima.InexMessageHandlers;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.XmlDocument;

public class ExchangeAction
		extends Swing_action_base
{
	/**
	 * Holds the window resolved at the start of each doExecute call.
	 */
	IApplicationWindow parent_window;
	
	private final static String TARGET_MSC = "msc";
	private final static String TARGET_EVO = "evo";
	
	private MSC_Login_Dialog loginDlg;
	// --------------------------------------------------------------------------------

	public ExchangeAction()
	{
		this.setActionCommand("cmd_exchange");
	}

	// --------------------------------------------------------------------------------
	@Override
	protected boolean doExecute()
	{
		loginDlg = null;
		parent_window = parent_app_window();

		// Must be set: the equals calls below are made on this value, and any value other than msc
		// or evo makes doExecute return false without showing a dialog.
		final String target = (String) getParameter("target");

		Map all_parameters = getParameters();
		Map parameters = new HashMap();

		// Only keys starting with source are kept, e.g. source1 and source2 pass while target does
		// not; the values are document paths, and the map's iteration order decides the order of
		// customers in the request.
		for (Iterator it = all_parameters.keySet()
										 .iterator(); it.hasNext();)
		{
			Object key = it.next();
			Object parameter = all_parameters.get(key);

			if (key.toString()
				   .startsWith("source"))
			{
				parameters.put(key, parameter);
			}
		}

		if (target.equals(TARGET_MSC))
		{
			Task_base task = create_msc_task(parameters);
			Progress_dialog dialog = new Progress_dialog(this.parent_app_window(), new Task[]
			{
				task
			});
			dialog.show();

			// The result reflects only whether the dialog was cancelled; errors are handled inside
			// the task.
			return !dialog.isDialogCancelled();
		}
		else if (target.equals(TARGET_EVO))
		{
			Task_base task = create_fondsnet_task(parameters);

			Progress_dialog dialog = new Progress_dialog(this.parent_app_window(), new Task[] { task });

			dialog.show();

			return !dialog.isDialogCancelled();
		}

		return false;
	}

	private Task_base create_fondsnet_task(final Map<Object, Object> parameters)
	{
		return new Task_base()
		{
			@Override
			protected void asyncExecution() throws Throwable
			{
				this.setText("Kunde ins EVO exportieren");
				this.setDescription("Einen Moment bitte ...");

				// Status errors from the service become dialogs and are swallowed; any other error
				// is rethrown from do_error_handling and leaves the task, while end_progress runs
				// in every case.
				try
				{
					do_fondsnet_request(parameters);
				}
				catch (Throwable ex)
				{
					Assert.debug(ex);
					do_error_handling("EVO", ex);
				}
				finally
				{
					this.end_progress();
				}
			}
		};
	}

	private Task_base create_msc_task(final Map<Object, Object> parameters)
	{
		return new Task_base()
		{
			@Override
			protected void asyncExecution() throws Throwable
			{
				this.setText("Kunde ins MSC exportieren");
				this.setDescription("Einen Moment bitte ...");

				try
				{
					do_msc_request(parameters);
				}
				catch (Throwable ex)
				{
					Assert.debug(ex);
					do_error_handling("MSC", ex);
				}
				finally
				{
					this.end_progress();
				}
			}
		};
	}

	// --------------------------------------------------------------------------------
	private void do_fondsnet_request(Map<Object, Object> parameters) throws Throwable
	{
		// Each non-empty path appends the document's XML followed by an empty Customer element
		// carrying its id, e.g. two paths give <Request>, doc1, Customer(id1), doc2,
		// Customer(id2), </Request>.
		String bodypart = "<Request>";

		for (Object obj : parameters.values())
		{
			String path = Strings.nullToEmpty(obj);

			// Empty values are skipped and add nothing to the body.
			if (path.isEmpty() == false)
			{
				@SuppressWarnings("rawtypes")
				Managed_document doc = Managed_document.load(path);
				bodypart += doc.toXml(false);
				bodypart += "<Customer id=\"" + doc.xpath_text("@id") + "\">" + ""
					    + "</Customer>";
			}
		}

		String requestXml = bodypart + "</Request>";
		Inex_message_handler handler = InexMessageHandlers.create_live_depot_message_handler();

		// send Request
		String xml_inex = handler.inex_request_message("setCustomer", handler.header_string(), requestXml);
		XmlDocument inex_message = handler.inex_message(xml_inex);

		// Each Customer in the response holds a local id in @id and the external number as its
		// text; the id must load as a Contact_base, otherwise the cast throws, and the number is
		// stored against the FONDSNET supplier path.
		for (XML_node customer : inex_message.xpath("//Customer"))
		{
			String customer_id = Strings.nullToEmpty(customer.xpath_text("@id"));

			@SuppressWarnings("rawtypes")
			Contact_base doc = (Contact_base) Managed_document.load(customer_id);
			doc.update_external_customer_nr(customer.text(), "/db/ima/Supplier/FONDSNET.xml");
		}
	}

	// --------------------------------------------------------------------------------

	private void do_msc_request(final Map<Object, Object> parameters) throws Throwable
	{
		// Unlike the EVO request, the body starts with a Supplier element, each Customer carries
		// relation="Kunde", and the operation sent is getDeepLink instead of setCustomer.
		String bodypart = "<Request>" + "<Supplier>/db/ima/Supplier/MSC.xml</Supplier>";

		for (Object obj : parameters.values())
		{
			String path = Strings.nullToEmpty(obj);

			if (path.isEmpty() == false)
			{
				@SuppressWarnings("rawtypes")
				Managed_document doc = Managed_document.load(path);
				bodypart += doc.toXml(false);
				bodypart += "<Customer relation=\"Kunde\" id=\"" + doc.xpath_text("@id") + "\">" + ""
					    + "</Customer>";
			}
		}

		String requestXml = bodypart + "</Request>";
		Inex_message_handler handler = InexMessageHandlers.create_live_depot_message_handler();

		// send Request
		String xml_inex = handler.inex_request_message("getDeepLink", handler.header_string(), requestXml);
		XmlDocument inex_message = handler.inex_message(xml_inex);

		// Same update as the EVO path, but the number is stored against the MSC supplier path.
		for (XML_node customer : inex_message.xpath("//Customer"))
		{
			String customer_id = Strings.nullToEmpty(customer.xpath_text("@id"));

			@SuppressWarnings("rawtypes")
			Contact_base doc = (Contact_base) Managed_document.load(customer_id);
			doc.update_external_customer_nr(customer.text(), "/db/ima/Supplier/MSC.xml");
		}
	}

	// --------------------------------------------------------------------------------
	private void do_error_handling(final String target, Throwable ex) throws Throwable
	{
		// Only Inex_status_nok_exception is shown to the user; everything else is reported and
		// rethrown so the task fails.
		if (ex instanceof Inex_status_nok_exception)
		{
			try
			{
				Inex_status_nok_exception inex_ex = (Inex_status_nok_exception) ex;
				XmlDocument inex_response = inex_ex.response_dom();
				// Message ID 00001 supplies the general error text; matching by name() compares
				// the prefixed element name literally, so no namespace mapping is needed.
				String error_message = inex_response.xpath_text(
					    "//*[name()='inex:Meldung'][*[name()='inex:MeldungID' and .= '00001']]/*[name()='inex:Text']");

				// Messages with ID 00003 each name one rejected customer; if any exist, they
				// replace the general text in the dialog.
				List<XML_node> special_error_messages = inex_response
					    .xpath("//*[name()='inex:Meldung'][*[name()='inex:MeldungID' and .= '00003']]");

				final String final_error_message = error_message;

				if (special_error_messages.size() > 0)
				{
					List<String> CustomerNrs = new ArrayList<String>();
					String msgText = "";
					for (XML_node messageNode : special_error_messages)
					{
						XML_element customerNode = messageNode.xpath_elem("*[name()='inex:Customer']");
						String error_customer_message = messageNode.xpath_text("*[name()='inex:Text']");
						String customer_nr = customerNode.xpath_text("@id");

						@SuppressWarnings("rawtypes")
						Managed_document customer = Managed_document.load(customer_nr);
						CustomerNrs.add(customer_nr);

						// Example: Titel T, Vorname V, Name N and message text X give the line "-
						// T V N (X)" plus a newline; a missing Titel still adds its separator,
						// giving two spaces after the dash.
						msgText += "- " + String.join(" ", Strings.nullToEmpty(customer.get("Titel")), Strings.nullToEmpty(customer.get("Vorname")),
							    Strings.nullToEmpty(customer.get("Name")) + " (" + error_customer_message + ")\n");
					}

					final String final_msg_text = msgText;

					// Dialogs are built on the event dispatch thread because this method runs from
					// asyncExecution in the task's background thread.
					Swing.dispatch_to_edt(() ->
					{
						String message = "Folgende Kunden konnten im " + target + " nicht angelegt werden, da ein oder mehrere Parameter unvollständig oder fehlerhaft sind. \n"
							    + final_msg_text
							    + "Bitte die Kundenparameter überprüfen und den Vorgang neu starten. \n"
							    + "Besteht der Fehler weiterhin bitte den technischen Support kontaktieren.";
						Message_dialog dlg = new Message_dialog("Fehler beim Absprung ins " + target, message);
						dlg.showPage();
					});
				}
				else
				{
					Swing.dispatch_to_edt(() ->
					{
						Message_dialog dlg = new Message_dialog("Fehler beim Absprung ins " + target,
							final_error_message);
						dlg.showPage();
					});
				}

			}
			catch (Exception dom_err)
			{
				// If the response cannot be read, a generic support message replaces the service
				// text and nothing is rethrown, so the task does not fail.
				Error_support.report(dom_err);
				Swing.dispatch_to_edt(() ->
				{
					Message_dialog dlg = new Message_dialog("Fehler beim Absprung ins " + target, "Ein technischer Fehler ist aufgetreten. Kontaktieren Sie bitte den technischen Support.");
					dlg.showPage();
				});
			}
		}
		else
		{
			Error_support.report(ex);
			throw ex;
		}

	}

	// --------------------------------------------------------------------------------
	@Override
	protected WindowManager window_manager()
	{
		return Application.getWindowManager();
	}

	// --------------------------------------------------------------------------------
	@Override
	protected IApplicationWindow parent_app_window()
	{
		// Maps this action's parent window to its application window through the window manager.
		return window_manager().getAppWindow(parent_window());
	}
}
