package net.evvemex.xml.om.types;

import fad.util.Assert;

import fusion.lang.Strings;

import ima.controller.Contract;

import java.util.ArrayList;
import java.util.List;

import ixrerix.XML_element;
import ixrerix.XML_node;

import managed_data.File_line;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_event_handler;
import managed_data.Managed_exception;

import net.evvemex.ima.gui.action.Merge_action;

/**
 * Applies received Inex mails to the documents they report on: an Antrag_Status mail moves its
 * contract's status forward (never back); when the contract is policed a follow-up contract is
 * issued, and the contracts sharing its VSNR or seal are merged into it. It handles each incoming
 * Inex 1.1 mail when the mail is registered in the context with its XML (rich).
 */
public final class ReceiveMailHandler implements Managed_document_event_handler
{
	static final String INEX_MAIL_CONFIG = "evvemex/ima/mail/incoming/inex/1.1/config.xml";

	private ReceiveMailHandler()
	{
	}

	public static void install(Managed_context context)
	{
		context.register(new ReceiveMailHandler());
	}

	@Override
	public void on_document_changed(Managed_document document, EventType event_type)
	{
		if (event_type != EventType.DOCUMENT_REGISTERED || !INEX_MAIL_CONFIG.equals(document.getConfig())
				|| !document.is_rich())
			return;
		try
		{
			XML_element action = document.xpath_elem("/*/Aktion");
			if (action != null && "Antrag_Status".equals(action.text()))
				apply_status(document);
		}
		catch (Throwable e)
		{
			Assert.debug(e);
		}
	}

	private static void apply_status(Managed_document mail) throws Throwable
	{
		XML_element contract_elem = mail.xpath_elem("/*/Data/Contract");
		if (contract_elem == null)
			return;
		String status = contract_elem.xpath_text("Zustand");
		Contract contract = (Contract)Managed_document.existingDocument(contract_elem.attr_val("id"));
		if (contract == null)
			return;
		String old_status = Strings.nullToEmpty(contract.xpath_val("/Contract/Zustand"));
		Integer rank = Contract.status_order(status);
		Integer old_rank = Contract.status_order(old_status);
		if (status.equals(old_status) || rank == null || (old_rank != null && rank < old_rank))
			return;

		contract.set("Zustand", status);
		if ("storniert".equals(status))
			contract.set("KuendigungDurch", "Kunde");
		if ("policiert".equals(status))
			contract.set("Policiert", mail.xpath_val("/*/Data/Contract/Police"));
		contract.setChanged(true);
		contract.store(File_line.file_line("ReceiveMailHandler"));

		if ("policiert".equals(status))
		{
			String vsnr = mail.xpath_val("/*/Data/Contract/VSNR");
			String seal = mail.xpath_val("/*/Data/Contract/Seal");
			String police_nr = mail.xpath_val("/*/Data/Contract/Police");

			Contract follow_up = contract.issue();
			follow_up.set("VSNR", vsnr);
			follow_up.set("Geschaeft", "/db/ima/Supplier/INVERS.xml");
			follow_up.set("Policiert", police_nr);
			follow_up.setChanged(true);
			follow_up.store(File_line.file_line("ReceiveMailHandler"));

			// the other contracts of that VSNR or seal; quotes are doubled for the XQuery literal
			String query = "for $r in collection('ima/Contract')"
					+ "/Contract[Status='vertrag' and not(@id = '" + follow_up.id().absolute_id() + "') "
					+ "and (VSNR = '" + String.valueOf(vsnr).replace("'", "''")
					+ "' or Seal = '" + String.valueOf(seal).replace("'", "''") + "')"
					+ "]return $r";
			List<String> to_merge = new ArrayList<>();
			for (XML_node node : Managed_context.getDefaultContext().getFirstQueryService().queryDocuments(query))
				to_merge.add(node.xpath_text("@id"));
			if (!to_merge.isEmpty())
				Merge_action.merge_docs(follow_up.id().absolute_id(), to_merge, true);
		}
	}
}
