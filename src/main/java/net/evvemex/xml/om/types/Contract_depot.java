/*
 * Represents a depot contract whose positions, references and rates are refreshed from the inex
 * messaging service. get() derives "Titel" either from an explicit Name or from the supplier short
 * name plus the product name. update_from_inex() requests the depot for each external customer
 * number of the first customer. It replaces local DepotPositions with the response's, copies
 * product, supplier and closed-flag values, then timestamps and stores. get_fund_rates() refreshes
 * each position's fund rate and currency factor at most once a day, then stores. Only
 * get_fund_rates uses the lazily cached handler; update_from_inex creates its own.
 */
package net.evvemex.xml.om.types;

import fad.app.impl.Application;
import fad.util.Assert;

import fusion.lang.Strings;

import ima.controller.IMA_managed_document;
import ima.controller.Person;
import ima.license.IMA_license;

import inex.messaging.Inex_message_handler;
import inex.messaging.Inex_status_nok_exception;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import managed_data.Abstract_document;
import managed_data.File_line;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_transformation_chain;

import net.evvemex.ima.InexMessageHandlers;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.jaxp.JAXP_element;

/**
 * {@link Managed_document} of a Depot
 *
 */
public class Contract_depot extends IMA_managed_document
{
	/**
	 * Null until create_message_handler first runs; afterwards the same handler is reused for
	 * every later fund rate request on this document.
	 */
	private Inex_message_handler message_handler;

	private Inex_message_handler create_message_handler()
	{
		if (message_handler == null) 
		    message_handler = InexMessageHandlers.create_live_depot_message_handler();
		return message_handler;
	}

	@Override
	public Object get(final String key)
	{
		// That's the title of the calculated document
		switch (key) {
			case "Titel":
				// Example: with Name empty, supplier "ABC" and product missing, "ABC " is trimmed
				// to "ABC"; with both missing the title is "".
				String name = Strings.nullToEmpty(get("Name"));
				if (!name.isEmpty()) return name; // Overwritten name
				String full_supplier_name = Strings.nullToEmpty(selectValue("Produkt/Anbieter/Kurzname"));
				String product_name = Strings.nullToEmpty(selectValue("Produkt/Name"));
				return full_supplier_name.concat(" ").concat(product_name).trim();
		}
		return super.get(key);
	}

	@Override
	public boolean on_pre_transform(Managed_transformation_chain mtc, Abstract_document top_s, 
			Map<Object, Object> parameter, boolean stop_processing)
	{
		// Provide the depot last sync date from the application memento,
		parameter.put("depot_last_sync_timestamp", Application.getInstance().getMemento().getChild("Depots", true).getString("lastSync"));
		super.on_pre_transform(mtc, top_s, parameter, stop_processing);
		return true;
	}

	/**
	 * Updates deposit from inex
	 * @throws Exception
	 */
	public void update_from_inex() throws Exception {
		final Inex_message_handler msgHandler = InexMessageHandlers.create_live_depot_message_handler();

		final List<Person> customers = (List<Person>) get("Kunde");
		// With no customer the method returns without sending requests or storing.
		final Optional<Person> firstCustomer = customers.size() > 0? Optional.of(customers.get(0)): Optional.empty();
		if (!firstCustomer.isPresent()) 
			return;
		// fetch depot
		int i = 0;
		// One getDepot request per entry, where the key is the customer number and the value the
		// supplier id; the order follows the HashMap.
		final HashMap<String, String> externalNumbers = firstCustomer.get().external_investment_customer_numbers();
		for (Map.Entry<String, String> externalNumberEntry: externalNumbers.entrySet()) {
			i++;
			String customerNumber = externalNumberEntry.getKey();
			String pristineSupplierId = externalNumberEntry.getValue();
			String depotNr = (String) get("Nummer"); 
			String getDepotRequestString = msgHandler.inex_request_message("getDepot",
			msgHandler.header_string(),
			msgHandler.get_depot_request_string(customerNumber , pristineSupplierId,
							firstCustomer.get().id().absolute_id(), depotNr, "" , id().absolute_id()));
			try {
				final XML_element inexContractXML = msgHandler.inex_message(getDepotRequestString).xpath_elem("//*[name()='Contract']");
				XML_element documentRoot = xml_root_element();
				XML_element depotPositions = xpath_elem("/*/DepotPositions");
				XML_element responsePositions = inexContractXML.xpath_elem("*[name()='DepotPositions']");
				// Local DepotPositions are replaced wholesale by those in the response, if it has any.
				if (depotPositions != null && responsePositions != null) 
				    documentRoot.remove_child(depotPositions);

				// copy depotposition from response to local document
				depotPositions = responsePositions;
				if (depotPositions != null) 
				    documentRoot.append_child(depotPositions);

				//get product
				String productId = Strings.nullToEmpty(inexContractXML.xpath_text("*[name()='References']/*[name()='Reference' and @relation='Produkt']/@id"));
				// The product and supplier references are overwritten only when the response
				// supplies a non-blank or non-empty id.
				if (productId!= null && !productId.trim().isEmpty()) 
				    set_value("/*/References/Reference[@relation='Produkt']/@id",productId);

				// overwrite supplier postion
				String supplierId = Strings.nullToEmpty(inexContractXML.xpath_text("*[name()='References']/*[name()='Reference' and @relation='Anbieter']/@id"));
				if (!supplierId.isEmpty()) 
				    set_value("/*/References/Reference[@relation='Anbieter']/@id", supplierId);

				//get contract closed flag
				String remote_closed = Strings.nullToEmpty(inexContractXML.xpath_text("*[name()='Contract']/*[name()='Parameter' and @key='geschlossen']")); 
				// A local closed flag of "yes" is never overwritten. Otherwise any differing
				// remote value, even an empty one, replaces it.
				String local_closed = Strings.nullToEmpty(xpath_text("*[name()='Contract']/*[name()='Parameter' and @key='geschlossen']")); 

				if (!local_closed.equals("yes"))
				{
					if (!remote_closed.equals(local_closed))
					    set_value("/Contract/Contract/Parameter[@key='geschlossen']",remote_closed);
				}

				//Stop at the first FONDSNET depot that contains positions
				boolean depotComplete = "/db/ima/Supplier/FONDSNET.xml".equals(pristineSupplierId) && depotPositions != null && depotPositions.has_child_nodes();
				if (depotComplete) 
				    break;
				// Any other successful response promotes the status "antrag" to "vertrag".
				if(get("Status").equals("antrag"))
				    set("Status", "vertrag");
			} catch (Inex_status_nok_exception ex) {
				Assert.debug(ex);
				//Rethrow exception if the only customer number failed
				if (i == 1 && externalNumbers.size() == 1) throw ex;
			}
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Runs after the loop even when every request failed, as long as several customer numbers
		// existed. The contract date is set, the fields refreshed, and the document marked changed
		// and stored.
		set_value("/Contract/Datum", sdf.format(new Date()));
		//persist changes
		refresh_fields(xml_root_element());
		setChanged();
		store(File_line.file_line("update_from_inex"));
	}

	/** 
	 * Fetches and updates the fund rates of all depot positions
	 */
	public void get_fund_rates()
	{
		// Without the "investment" permission nothing is requested or stored.
		if (IMA_license.ima_license().has_permission("investment") )
		{

			// Positions whose WaehrungStand already equals today's yyyy-MM-dd date send no
			// requests.
			String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

			for (XML_node xml_node: xpath("/*/DepotPositions/Position"))
			{
				XML_element position_elem = (JAXP_element) xml_node;
				XML_element rate_date_elem = get_element_from_parent(position_elem, "WaehrungStand");
				if (!today.equals(rate_date_elem.text()))
				{
					Inex_message_handler msgHandler = create_message_handler();
					List<? extends XML_node> resList;
					try {
						// The ISIN comes from the position, otherwise from the product document
						// loaded by the position's ID. With no ISIN, only the currency factor is
						// refreshed.
						String isin = position_elem.xpath_text("Isin");
						if (Strings.isEmpty(isin)) {
							String id = position_elem.xpath_text("ID");
							if (!Strings.isEmpty(id)) {
								Managed_document product = Managed_document.load(id);
								if (product != null) {
									isin = product.xpath_text("ISIN");
								}
							}
						}
						if (!Strings.isEmpty(isin)) {
							//get Fundrates
							final String getFundRatesRequestString = msgHandler.inex_request_message("getFundRates",
								msgHandler.header_string(),
								msgHandler.get_fund_rates_request_string(isin));
							resList = msgHandler.inex_message(getFundRatesRequestString).xpath("/*/*/*/*/Kurs");

							//process only one isin/item result per request
							if (resList.size() != 1) 
							    continue;

							//no fundrate periode for this fund
							XML_element exchangeRateElem = (JAXP_element) resList.getFirst();
							if (exchangeRateElem == null) continue;

							//set new values in dom document
							final String exchangeDateText = exchangeRateElem.xpath_text("Datum");
							XML_element kursStandElem = get_element_from_parent(position_elem,"KursStand");
							kursStandElem.setText(exchangeDateText);

							final String exchangeValueText = exchangeRateElem.xpath_text("Wert");
							XML_element kursElem = get_element_from_parent(position_elem, "Kurs");
							kursElem.setText(exchangeValueText);

							final String currencyText = exchangeRateElem.xpath_text("Waehrung");
							XML_element currencyElem = get_element_from_parent(position_elem, "Waehrung");
							currencyElem.setText(currencyText);  
						}
						// EUR keeps factor 1.0. Any other currency takes the first Kurs/Wert of
						// the currency-rate response, so USD with Wert "1.08" writes "1.08" to
						// WaehrungKurs.
						String positionCurrency = get_element_from_parent(position_elem,"Waehrung").text();
						double factor = 1.0d;
						if (!positionCurrency.equals("EUR")) {
							String currencyRatesRequest = msgHandler.inex_request_message("getCurrencyRates",
								msgHandler.header_string(),
								msgHandler.get_currency_rates_request_string(positionCurrency));

							//get CurrencyRates
							final XML_node exchangeRateNode = msgHandler.inex_message(currencyRatesRequest).xpath("/*/*/*/*/Kurs/Wert").getFirst();

							factor = Double.parseDouble(exchangeRateNode.text());
						}
						// set date
						rate_date_elem.setText(today);
						// set factors
						XML_element waehrung_kurs_elem = get_element_from_parent(position_elem, "WaehrungKurs");
						// The date and factor are written only after every request for the
						// position succeeded. Any exception is logged per position and leaves the
						// date unchanged, so that position is retried.
						waehrung_kurs_elem.setText(String.valueOf(factor));
					} catch (Exception e) {Assert.debug(e);}
				}
			}
			// The document is marked changed and stored even when no position changed, and a store
			// failure is only logged.
			setChanged();
			try
			{
				store(File_line.file_line("get_fund_rates"));
			} catch (Managed_exception e) {	Assert.debug(e);}
		}
	}

	//== private methods ===========================================================

	private XML_element get_element_from_parent(XML_element parent_element, String element_name)
	{
		// A missing child is appended empty, so callers can always set its text.
		XML_element sub_element = parent_element.xpath_elem(element_name);
		if (sub_element == null) 
		    sub_element = parent_element.append_element(element_name);
		return sub_element;
	}
}
