/*
 * Builds the outgoing XML message for a mail document. generateMessage prints each attachment to
 * PDF, retrying after the user agrees to download missing papers. It then base64-encodes the files
 * and wraps a header (sysinfo, login, device id, message counter) and a body (id, type, seal,
 * texts, attachments, contract XML) in a message element. The attachment list and the list of
 * encoded files stay aligned by index. The class also rewrites subjects of mails that come from
 * contracts, resolves the customer through attachments, and holds the selection helper that inbox
 * documents call before transforming.
 */
package ima.controller;

import fad.app.impl.Application;
import fad.app.impl.dialog.ConfirmDialog;
import fad.app.impl.dialog.Progress_dialog;
import fad.lang.Entities;
import fad.messaging.sync.ISynchronizeManager;
import fad.swingXt.Memento;
import fad.util.Assert;
import fad.util.PdfUtil;
import fad.util.StringUtil;
import fad.util.io.Files;
import fad.xml.dom.XSLException;

import fusion.lang.Strings;

import ima.license.IMA_license;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import managed_data.Abstract_document;
import managed_data.File_line;
import managed_data.HtmlProvider;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_relation_list;
import managed_data.Managed_stylesheet;
import managed_data.Managed_transformation_chain;
import managed_data.print.IDAPrintException;
import managed_data.print.Printing;

import net.evvemex.ima.gui.action.IMA_printing;
import net.evvemex.ima.types.Paper;
import net.evvemex.ima.types.PaperDownloadTask;
import net.evvemex.ima.util.IMAMessage;
import net.evvemex.xml.om.types.Archive_document;

import ixrerix.XML_element;
import ixrerix.XML_node;

public class Mail extends IMA_managed_document implements Related_person_supplier, Customer_supplier, HtmlProvider {

	@Override
	public Object get(String element_name) {
		// The subject is rewritten only when Source is a non-empty relation list whose first entry
		// is a Contract with a Date under "BÜ". In every other case the break hands the call to
		// super.get.
		switch (element_name) {
     		case "Subject":
     			// This goes through this same override, but "Source" matches no case and so
     			// reaches super.get.
     			Object obj_source = get("Source");
     			Optional<Managed_document> source;
     			if (obj_source instanceof Managed_relation_list && ((Managed_relation_list) obj_source).size() > 0) {
    				source = Optional.ofNullable(((Managed_relation_list) obj_source).get(0));
     				if (!source.isPresent() || !(source.get() instanceof Contract) || !(source.get().get("BÜ") instanceof Date))
						break;
					// Assumes the stored Subject is a non-null String at this point.
					String subject = (String) super.get("Subject");
					// For example, "Gebündelter Vertrag X" becomes "BÜ Auftrag: Gebündelter
					// Vertrag X".
					if (subject.startsWith("Gebündelter Vertrag")) {
						subject = "BÜ Auftrag: " + subject;
					} else {
						// Only the text between the first and second colon is kept: "Antrag: A"
						// becomes "BÜ Auftrag: A". A subject without it is kept whole, as above.
						String[] parts = subject.split(":");
						subject = parts.length > 1 ? "BÜ Auftrag:" + parts[1] : "BÜ Auftrag: " + subject;
					}
					return subject;
     			}
		}
		return super.get(element_name);
	}

	/* (non-Javadoc)
	 * @see ima.controller.Related_person_supplier#related_person()
	 */
	@Override
	public Optional<Customer> related_person() {
       	// The first attachment, other than this mail, that supplies a related person decides the
       	// result, even an empty one. Later attachments and the Kunde relation are then not
       	// consulted.
       	for (Managed_document attachment: attachments()) {
       		if (attachment == this || !(attachment instanceof Related_person_supplier))
				continue;
        	return ((Related_person_supplier) attachment).related_person();
		}
       	List<?> customers = getRelational("Kunde");
		if (customers != null && customers.size() > 0) {
			// A null first entry yields empty.
			return Optional.ofNullable(((Customer) customers.iterator().next()));
		}
		return Optional.empty();
	}

	/* (non-Javadoc)
	 * @see ima.controller.Customer_supplier#customer()
	 */
	@Override
	public Optional<Customer> customer() {
		// Gives the same result as related_person().
		Optional<Customer> related_person = related_person();
		if (related_person.isPresent()) {
			return Optional.of(related_person.get());
		}
		return Optional.empty();
	}

	@SuppressWarnings("unchecked")
	public List<Managed_document> attachments() {
		// Callers iterate this result directly, so an unset Attachment value surfaces as a null
		// list.
		return (Managed_relation_list) get("Attachment");
	}

	@Override
	public String htmlString() {
		// Serializes the Body element under the root, tags included.
		return xpath_node("/*/Body").serialize();
	}

	public enum MailState { SENT, DRAFT, OUTBOX }

	/**
	 * The comment is placed as the action attribute without escaping, so it must not contain
	 * quotes.
	 */
	public String generateMessage(String comment) throws Exception {
		List<Managed_document> attachments = (Managed_relation_list) get("Attachment");
		Object seal = null;
		ArrayList<byte[]> att_code = new ArrayList<byte[]>();
		// att_code gets exactly one entry per attachment, in order: null for a null attachment or
		// for one that produced no file. getBody depends on this alignment.
		for (Managed_document attach : attachments) {
			if (attach != null) {
				if (!attach.isTransformationEnabled()) {
					attach.transform_enabled(true);
				}

				boolean rerun;
				List<Paper> to_download = new ArrayList<>();
				ArrayList<String> tmpfiles = new ArrayList<>();
				// repeat printing after missing papers were downloaded
				do {
					// Cleared so that a repeated pass does not add the same files twice.
					tmpfiles.clear();
					rerun = false;
					try {
						attach.turn_into(Managed_document.StateType.RICH);
						attach.toXml();
						attach.transform();
						attach.store(File_line.file_line("generateMessage"));
						for (Printing item : attach.getDocumentInfos()) {
							File outputfile = null;
							if (item instanceof IMA_printing) {
								// Archive documents, "antrag" printings and orders print archived.
								// "bestandsuebertragung" uses print() and replaces an archived
								// file if both apply. Any other IMA_printing yields no file.
								if (attach instanceof Archive_document || ("antrag".equals(item.getId()))  || item.isOrder()) {
									outputfile = ((IMA_printing)item).print_archived();
								}
								if ("bestandsuebertragung".equals(item.getId())) {
									outputfile = item.print();
								}
							} else {
								outputfile = item.print();
							}
							if (outputfile != null) {
								tmpfiles.add(outputfile.getAbsolutePath());
							}
						}
					} catch (IDAPrintException exc) {
						// Exceptions other than a missing paper are rethrown from this catch block
						// and leave generateMessage as IDAPrintException; the Throwable handler
						// below does not see them.
						handlePrintException(exc, to_download);
					} catch (Throwable exc) {
						Assert.debug(exc);
						// Any other failure aborts the whole message.
						throw new RuntimeException(exc);
					}
					if (to_download.size() > 0) {
						if (downloadInvalidPapers()) {
							downloadPapers(to_download);
							to_download.clear();
							rerun = true;
						}
					}
				} while (rerun);
				File att_file = null;
				// A single file is used as it is; several are concatenated into one PDF.
				if (tmpfiles != null && tmpfiles.size() > 0) {
					if (tmpfiles.size() == 1)
						att_file = new File(tmpfiles.get(0));
					else {
						try {
							att_file = PdfUtil.concatenate(tmpfiles);
						} catch (Throwable t) {
							throw new RuntimeException(t);
						}
					}
					String base64encoded = StringUtil.base64_encode(Files.copyToByteArray(att_file));
					att_code.add(base64encoded.getBytes());
				} else {
					att_code.add(null);
				}
			} else {
				att_code.add(null);
			}
		}

		StringBuffer buf = new StringBuffer();
		String version = Application.app_advisor().getVersion().version_string();
		String action = comment;
		buf.append("<message action=\"" + action + "\" " + "client=\"IMA-" + Application.getInstance().getVendor()+"\" client-version=\""+version + "\">");
		buf.append(getHeader());
		buf.append(getBody(attachments, att_code));
		buf.append("</message>");
		return buf.toString();
	}

	protected void downloadPapers(final List<Paper> papers) throws IOException {
		// Only called from generateMessage with a non-empty list.
		downloadPapers(papers.toArray(new Paper[1]));
	}

	protected void downloadPapers(final Paper... papers) throws IOException {
		List downloads = new ArrayList<>();
		for (Paper paper : papers) {
			downloads.add(paper.download());
		}
		PaperDownloadTask task = new PaperDownloadTask(downloads);
		Progress_dialog dlg = new Progress_dialog(task);
		dlg.show();
	}

	private boolean downloadInvalidPapers() {
		ConfirmDialog dlg = new ConfirmDialog("Fehler", "Dokumente nicht gefunden\n" +
				"Sie haben versucht Dokumente zu erzeugen, die noch nicht heruntergeladen wurden. Möchten Sie die fehlenden Dokumente  aus dem Internet herunterladen ?");
		dlg.show();
		// True unless the user cancelled.
		return !dlg.isDialogCancelled();
	}

	private void handlePrintException(final IDAPrintException exc, final List<Paper> to_download) throws IDAPrintException {
		if (exc.getCause() instanceof Paper.Paper_not_found_error) {
			Paper.Paper_not_found_error not_found = (Paper.Paper_not_found_error)exc.getCause();
			Paper paper = not_found.paper();
			if (paper != null) {
				to_download.add(paper);
			}
		} else {
			throw exc;
		}
	}

	/*
	 * Gets pos of contract in attachment list
	 */
	private int getContractPos(final List<Managed_document>attachments) {
		// Matches on the root element's local name; returns -1 when no non-null attachment is a
		// Contract.
		for (int i = 0; i < attachments.size(); i++) {
			if (attachments.get(i) != null && attachments.get(i).xml_root_element().getLocalName().equals("Contract")) {
				return i;
			}
		}
		return -1;
	}

	public Optional<Contract> contract() {
		// A Contract attachment takes precedence over a Contract given as Source.
		for (Managed_document manDoc : attachments()) {
			if (manDoc instanceof Contract) {
				return Optional.of((Contract) manDoc);
			}
		}
		if (source().isPresent() && source().get() instanceof Contract) {
			return Optional.of((Contract) source().get());
		}
		return Optional.empty();
	}

	private Optional<Managed_document> source() {
		// Yields the first entry of the Source relation list, or empty.
		if (!(get("Source") instanceof Managed_relation_list)) {
			return Optional.empty();
		}
		List<Managed_document> source_array = (List<Managed_document>) get("Source");
		if (source_array.size() > 0) {
			return Optional.of(source_array.get(0));
		}
		return Optional.empty();
	}

	private String getBody(List<Managed_document> attachments, ArrayList<byte[]> packed_files) throws Seal_unavailable_exception, XSLException {
		StringBuffer buffer = new StringBuffer();

		// Reads the raw Subject node, so the "BÜ Auftrag" rewrite in get() does not apply here.
		String description = xpath_elem("/Mail/Subject").text();
		List<XML_node> subject_nodes = xpath_elem("/Mail/Body").child_nodes();
		StringBuilder sb_detail = new StringBuilder();
		// Flattens Body's children. An element with text becomes <name>escaped text</name>, an
		// empty element becomes <name/>, and any other node becomes escaped text. Attributes are
		// dropped.
		for(XML_node node : subject_nodes) {
			if(node instanceof XML_element && !"".equals(node.text()))
 				sb_detail.append("<"+node.getLocalName()+">"+Entities.XML.escape(node.text())+"</"+node.getLocalName()+">");
			else if(node instanceof XML_element)
				sb_detail.append("<"+node.getLocalName()+"/>");
			else
 				sb_detail.append(Entities.XML.escape(node.text()));
		}
		String details = sb_detail.toString();
		String section = xpath_elem("/Mail/Section").text();

        // Checked before any output is built, so a contract with no seal that is not a vertrag
        // stops the message.
        if (contract().isPresent() && !contract().get().has_seal() && !contract().get().is_vertrag()) {
        	throw new Seal_unavailable_exception(contract().get());
        }

		buffer.append("<body>");
		buffer.append("<mailID>");
		buffer.append(getId());
		buffer.append("</mailID>");

		int contract_pos = getContractPos(attachments);

		buffer.append("<type>");
		// A transfer mail always reports the fixed contract config. Otherwise the contract
		// attachment's config is used, or this mail's own config when there is none.
		if(configuration().getConfigFileName().equals("evvemex/ima/mail/transfer/1.1/config.xml")){
			buffer.append("evvemex/ima/contract/1.1/config.xml");
		}
		else if(attachments.isEmpty() || contract_pos == -1){
			buffer.append(getConfig());
		} else {
			buffer.append(attachments.get(contract_pos).getConfig());
		}
		buffer.append("</type>");

		if (contract().isPresent()) {
			buffer.append("<seal>");
			buffer.append(contract().get().seal());
			buffer.append("</seal>");
		}
		buffer.append("<description>");
		buffer.append(Entities.XML.escape(description));
		buffer.append("</description>");
		buffer.append("<section>");
		buffer.append(Entities.XML.escape(section));
		buffer.append("</section>");
		buffer.append("<content>");
		buffer.append(details);
		buffer.append("</content>");
		buffer.append("<attachments>");
		for (int i = 0; i < attachments.size(); i++) {
			// Attachments with no packed file are skipped. Root names other than Contract or
			// Document get only the name attribute.
			if (packed_files.size() > i && packed_files.get(i) != null) {
				buffer.append("<attachment");
				buffer.append(" name='");
				buffer.append(Entities.XML.escape(attachments.get(i).description()));
				buffer.append("'");

				switch(attachments.get(i).xml_root_element().getLocalName()) {
				case "Contract":
					buffer.append(" contract='true'");
					buffer.append(" source='print'");
					buffer.append(" mime='pdf'");
					break;
				case "Document":
					buffer.append(" contract='false'");
					buffer.append(" source='upload'");
					buffer.append(" mime='");
					// Document attachments need non-null FileType and Typ values here.
					buffer.append(Entities.XML.escape(attachments.get(i).get("FileType").toString()));
					buffer.append("'");
					buffer.append(" type='");
					buffer.append(Entities.XML.escape(attachments.get(i).get("Typ").toString()));
					buffer.append("'");
					break;
				}
				buffer.append(">");
				buffer.append(new String(packed_files.get(i)));
				buffer.append("</attachment>");
			}
		}
		buffer.append("</attachments>");

		buffer.append("<xml>");
		// A transfer mail adds a Contract element built from its own Seal (empty when unset) and
		// the current broker, so a current broker must be set.
		if (configuration().getConfigFileName().equals("evvemex/ima/mail/transfer/1.1/config.xml")) {
			buffer.append("<Contract>");
			buffer.append("<Status>vertrag</Status>");
			buffer.append("<Seal>"+Strings.nullToEmpty(get("Seal"))+"</Seal>");

			Optional<Broker> current_broker = Preferences.app_preferences().current_broker();
			String inv_vmnr = current_broker.get().invers_vmnr();
			buffer.append("<Broker config=\"evvemex/ima/broker/1.1/config.xml\" id=\""+current_broker.get().id().absolute_id()+"\">");
			buffer.append("<Vorname>"+Entities.XML.escape(current_broker.get().firstname())+"</Vorname>");
			buffer.append("<Name>"+Entities.XML.escape(current_broker.get().lastname())+"</Name>");
			buffer.append("<Vermittlernummern>");
			buffer.append("<Company id=\"/db/ima/Supplier/INVERS.xml\" name=\"INVERS GmbH\">"+inv_vmnr+"</Company>");
			buffer.append("</Vermittlernummern>");
			buffer.append("</Broker>");

			buffer.append("</Contract>");
		}

		// Unlike getContractPos, this looks at the id's entity name. Both branches close the xml
		// element, and the reduced copy follows it as original.
		Optional<Managed_document> contractChecker = attachments.stream().filter(attach -> attach != null && attach.id().entity_name().equals("Contract")).findFirst();

		if(contractChecker.isPresent()) {
			Contract contract = (Contract) contractChecker.get();
			// The relative path resolves against the process working directory.
			File f = new File("evvemex/ima/remote/reduce.xsl");
			buffer.append(contract.transform(new Managed_stylesheet(f)
					, contract.getURIResolver(), contract.getOutputResolver(), null).serialize(false));
			buffer.append("</xml>");

			Managed_document reduced = Managed_context.reduce(contract);
			buffer.append("<original>");
			buffer.append(reduced.toXml(false));
			buffer.append("</original>");
		} else {
			buffer.append("</xml>");
		}
		buffer.append("</body>");
		return buffer.toString();
	}

	public String getHeader() {
		StringBuffer buff = new StringBuffer();
		String messagecounter = getMessageCounter();

		buff.append("<header>");
		// Keeps the content between the opening sysinfo tag, with any attributes, and its closing
		// tag; for example, "<x><sysinfo a='1'>K</sysinfo></x>" gives "K".
		buff.append("<sysinfo>" + IMAMessage.createSysInfoXML().split("<sysinfo[^<]*>")[1].split("</sysinfo>")[0] + "</sysinfo>");
		buff.append("<user>");
		buff.append(Entities.XML.escape(getCurrentBrokerID()));
		buff.append("</user>");
		buff.append("<deviceid>");
		buff.append(Entities.XML.escape(ISynchronizeManager.deviceId));
		buff.append("</deviceid>");
		buff.append("<messagecounter>");
		buff.append(messagecounter);
		buff.append("</messagecounter>");
		buff.append("</header>");
		return buff.toString();
	}

	private String getCurrentBrokerID(){
		Object license = null;
		return IMA_license.ima_license().login();
	}

	private String getMessageCounter(){
		// The counter is stored per login under "messagecounters"; an empty login gives "".
		Memento mem = Application.getInstance().getMemento().getChild("messagecounters", true);
		String login = getCurrentBrokerID();
		if(!StringUtil.isEmpty(login)){
			Memento broker = mem.getChildById("messagecounter",login, true);
			return broker.getString("value");
		}
		return "";
	}

	@Override
	protected boolean on_pre_transform(Managed_transformation_chain chain, Abstract_document abs_doc, Map<Object, Object> params, boolean handles_embedded_docs) {
		super.on_pre_transform(chain, abs_doc, params, handles_embedded_docs);

		// A transfer mail without a stored Seal gets a freshly created seal as a stylesheet
		// parameter on each transform.
		if("evvemex/ima/mail/transfer/1.1/config.xml".equals(configuration().getConfigFileName())
		&& Strings.nullToEmpty(get("Seal")).isEmpty()) {
			params.put("seal",Contract.createSeal());
		}

		return true;
	}

	static void preserve_inbox_mail_selection(Managed_document mdoc, Map<Object, Object> params) {
		// Acts only on inbox configurations, and never replaces a selection the caller already
		// set.
		if(!mdoc.configuration().getPath().contains("ima/app/mail/inbox")) return;
		if(params.containsKey("selection")) return;

		String sel = Strings.nullToEmpty(mdoc.xpath_val("/*/selectedMail"));
		// Fallback order: selectedMail, then Temp/lastSelectedMail, then Mail. For example,
		// "multiple_3", then "", then "m7" gives the selection "m7".
		if(Strings.isEmpty(sel)||sel.startsWith("multiple_")) sel = Strings.nullToEmpty(mdoc.xpath_val("/*/Temp/lastSelectedMail"));
		if(Strings.isEmpty(sel)) sel = Strings.nullToEmpty(mdoc.xpath_val("/*/Mail"));
		if(!Strings.isEmpty(sel)&&!sel.startsWith("multiple_")) params.put("selection", sel);
	}
}
