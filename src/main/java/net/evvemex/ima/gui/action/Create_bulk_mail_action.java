/*
 * Creates a bulk mail, either from a template query or from a list of mail elements passed in. In
 * query mode it creates a Bulk_mail for the template and runs a task in a progress dialog. The
 * task resolves the template's Query element, fills in placeholders, queries documents and builds
 * one stored outgoing mail for each distinct receiver id, adding it to the bulk. The bulk is then
 * opened with Open_action. Otherwise, a non-empty "mails" ArrayList is handed to New_action with
 * the bulk config.
 */
package net.evvemex.ima.gui.action;

import de.zendavio.util.Assert;

import fad.app.error.Error_support;
import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.event.Swing_progress_event_listener;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;

import fusion.lang.Strings;

import ima.controller.Bulk_mail;
import ima.controller.Mail_outgoing;
import ima.controller.Preferences;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import managed_data.File_line;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;

import net.evvemex.ida.gui.action.Managed_abstract_action;
import net.evvemex.ida.gui.action.New_action;
import net.evvemex.ida.gui.action.Open_action;

import ixrerix.XML_element;
import ixrerix.XML_node;

public class Create_bulk_mail_action extends Managed_abstract_action implements Swing_progress_event_listener{

	public Create_bulk_mail_action() {
		super("cmd_new_bulk_mail");
		setName("Serienmail versenden");
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	protected boolean doExecute() throws Throwable {
		List<XML_element> mails = new ArrayList<>();
		// The query branch always ends by opening the bulk, even when every mail failed.
		if(Strings.nullToEmpty(getParameter("receiver")).startsWith("query")){
			String template_id = Strings.nullToEmpty((String)getParameter("template_id"));
			String contact_id = Strings.nullToEmpty((String)getParameter("contact_id"));
			String contract_id = Strings.nullToEmpty((String)getParameter("contract_id"));
			String damage_id = Strings.nullToEmpty((String)getParameter("damage_id"));
			String broker_id = Strings.nullToEmpty((String)getParameter("broker_id"));
			Bulk_mail bulk = (Bulk_mail)Managed_document.create("evvemex/ima/mail/bulk/1.1/config.xml");
			bulk.set_value("/*/Template", template_id);
			bulk.putProperty("__ida_log_enabled__", false);
			bulk.putProperty("__ida_lwa_enabled__", false);
			// The task adds failures while building mails, and this thread reads them once
			// showPage returns.
			List<Exception> failures = new CopyOnWriteArrayList<>();
			Task_base task = new Task_base() {
				@Override
				protected void asyncExecution() throws Throwable {
					Managed_document template = Managed_document.load(template_id);
					// Example: if the template's first non-empty Empfaenger or Receiver_to text is
					// "all", the path is Query[@key = 'all'].
					String rpath = "Query[@key = '" + Strings.nullToEmpty(template.xpath_text("(Empfaenger, Receiver_to)[string()][1]")) + "']";
					String query = template.xpath_elem(rpath).serialize();
					// Keeps only the text between the element's first '>' and last '<', so <Query
					// key="a">body</Query> gives "body".
					String query_body = query.substring(query.indexOf(">") + 1, query.lastIndexOf("<"));
					query_body = replace_query_placeholder(query_body, contact_id, contract_id, damage_id);
					List<XML_node> contacts = Managed_context.getDefaultContext().getFirstQueryService().queryDocuments(query_body);
					start_progress(0, contacts.size());
					List<String> done = new ArrayList<>();
					// Progress advances for every result row, skipped rows included, so it ends at
					// contacts.size().
					for(XML_node cont : contacts){
						String id = Strings.nullToEmpty(cont.xpath_text("Receiver_to/@id"));
						if(!id.isEmpty()){
							// done holds the receiver ids already handled. Rows sharing a
							// Receiver_to id produce a single mail, built from the first of those
							// rows.
							if(!done.contains(id)){
								done.add(id);
								try{
									Mail_outgoing mail = (Mail_outgoing)Managed_document.create("evvemex/ima/mail/outgoing/1.1/config.xml");
									mail.turn_into(Managed_document.StateType.RICH);
									mail.assign();
									mail.set("State", "transient");
									mail.set_value("/Mail/Template", template_id);
									// The template is applied after Template has been set on the
									// mail, and before the references are added.
									mail.use_template();
									mail.add_reference("Bulk", bulk.id().absolute_id());	
									// Kunde and Person both take the contact_id parameter, not the
									// row's receiver.
									mail.add_reference("Kunde", contact_id);
									mail.add_reference("Person", contact_id);
									if(!broker_id.isEmpty()){
										mail.add_reference("Vermittler", broker_id);
									}else{
										// Without a broker_id parameter, the current broker from
										// the preferences is used. If there is none, no Vermittler
										// reference is added.
										String bid = Preferences.app_preferences()
												.current_broker_id().map(Managed_document_id::absolute_id).orElse(null);
										if(bid != null){
											mail.add_reference("Vermittler", bid);
										}
									}

									for(String r : new String[]{"Receiver_to", "Receiver_cc", "Receiver_bcc"}){
										for(XML_node a : cont.xpath(r)){
											mail.add_reference(r, a.xpath_text("@id"));
										}
									}
									for(XML_node a : cont.xpath("Contract")){
										mail.add_reference("Vertrag", a.xpath_text("@id"));
									}
									for(XML_node a : cont.xpath("Supplier")){
										mail.add_reference("Anbieter", a.xpath_text("@id"));
									}
									mail.set_value("/*/Checked", "yes");
									// The mail is stored before it is thinned and added to the
									// bulk, so only stored mails join it.
									mail.store(File_line.file_line("bulk"));
									mail.turn_into(Managed_document.StateType.THIN);
									mail.putProperty("__ida_log_enabled__", false);
									mail.putProperty("__ida_lwa_enabled__", false);
									bulk.add_mail(mail);
								}catch(Exception ex){
									Assert.debug(ex);
									// A failed mail is collected, and the loop continues with the
									// next row.
									failures.add(ex);
								}
							}
						}
						increment_progress();
					}
					end_progress();
				}
			};
			Progress_dialog dlg = new Progress_dialog(parent_app_window(), new Task[]{task});
			dlg.showPage();
			if(!failures.isEmpty()){
				// Only the first collected failure is reported.
				Error_support.report(failures.get(0));
			}
			Open_action open = new Open_action();
			open.putParameters(getParameters());
			open.putParameter("context", "Contact");
			open.putParameter("id", bulk.id().absolute_id());
			open.putParameter("config", bulk.getConfig());
			return open.execute();
		}
		Object obj = getParameter("mails");
		if(obj instanceof ArrayList){
			if(((ArrayList<XML_element>)obj).size() > 0){
				for(int i = 0; i < ((ArrayList<XML_element>)obj).size(); i++){
					mails.add(((ArrayList<XML_element>)obj).get(i));
				}
				New_action new_action = new New_action();
				Map<String, Object> params = new HashMap<>();
				params.put("config", "evvemex/ima/mail/bulk/1.1/config.xml");
				params.put("context", "Contact");
				params.put("mails", mails);
				// The caller's parameters are put last, so they override config, context and mails
				// set above.
				params.putAll((Map) getParameters());
				return new_action.execute(params);
			}
		}
		return false;
	}

	/**
	 * Replaces each {name} token. Plain names map to today (now), contact_id, contract_id or
	 * damage_id, and any other name throws. Names starting with + or - are turned into dates, so
	 * "{-1M}" becomes the date one month before today.
	 */
	private String replace_query_placeholder(String query, String contact_id, String contract_id, String damage_id) throws Throwable{
		// The token may hold word characters, + and -, so "{-1Y+2D}" matches as a single token.
		Pattern p = Pattern.compile("\\{[\\w\\+\\-]+\\}");
		Matcher m = p.matcher(query);
		StringBuilder builder = new StringBuilder();
		while(m.find()) {
			String s = m.group();
			s = s.substring(1,s.length()-1);
			if(!s.startsWith("-") && !s.startsWith("+")){
				String r = "";
				switch (s) {
				case "now": 
					r = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")); 
					break;
				case "contact_id": 
					r = contact_id;
					break;
				case "contract_id": 
					r = contract_id;
					break;
				case "damage_id": 
					r = damage_id;
					break;
				default: throw new Throwable("Error im Query");
				}
				m.appendReplacement(builder, r);                        
			}else{
				m.appendReplacement(builder, convert_relative_date(s));
			}
		}
		m.appendTail(builder);
		return builder.toString();
	}

	// Wendet alle relativen Angaben (+/-nY, nM, nD) nacheinander auf das heutige Datum an
	private String convert_relative_date(String relativedate){
		// Example: "-1Y+2D" subtracts one year and then adds two days. Text that is not sign,
		// digits and unit is ignored, so a token with no such part yields today.
		LocalDate now = LocalDate.now();

		Pattern dates = Pattern.compile("([+-])(\\d+)([YMD])");
		Matcher datematcher = dates.matcher(relativedate);
		while (datematcher.find()) {
			String operator = datematcher.group(1);
			int count = Integer.parseInt(datematcher.group(2));
			String type = datematcher.group(3);
			if(operator.equals("-")){
				count = count * -1;
			}
			switch (type) {
				case "Y": 
					now = now.plusYears(count); 
					break;
				case "M": 
					now = now.plusMonths(count); 
					break;
				case "D": 
					now = now.plusDays(count); 
					break;
			}
		}
		return now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
	}	
}
