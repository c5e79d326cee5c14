/*
 * Base for contact documents that adds lookups for "full_name" and "location" on top of the
 * generic get, treats the first related "Betreuer" entry as the broker, and manages customer
 * numbers held by outside companies. set_value raises a flag for the length of the inherited call,
 * so that modification-time updates made meanwhile always reach super; at other times they are
 * dropped unless the document is marked changed. Customer numbers are read from a legacy
 * References list and from a current Kundennummern list, but are written only to Kundennummern.
 */
package ima.controller;

import fad.util.Assert;

import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import managed_data.File_line;
import managed_data.Managed_exception;

import ixrerix.XML_element;
import ixrerix.XML_node;

public abstract class Contact_base extends IMA_managed_document implements Broker_supplier {

	@Override
	public Object get(String key) {
		// Any key other than these two falls through to the inherited lookup.
		switch (key) {
		case "full_name":
			return full_name();
		case "location":
			return location();
		}
		return super.get(key);
	}
	
	public abstract String full_name();
	public abstract String location();

	@Override
	public Optional<Broker> broker() {
		// This is a raw list, and its first element is cast to Broker.
		List broker = getRelational("Betreuer");
		if (broker.size() == 0) {
			return Optional.empty();
		} else {
			// ofNullable turns a null first entry into an empty result.
			return Optional.ofNullable((Broker) broker.iterator().next());
		}
	}


	/**
	 * True only while set_value is running; on_update_modification_time reads it to decide whether
	 * an update may pass.
	 */
	private boolean in_set_value_method = false;

	@Override
	public synchronized Optional<XML_node> set_value(String path, String value, boolean force_creation) {
		in_set_value_method = true;
		try {
			return super.set_value(path, value, force_creation);
		} finally {
			in_set_value_method = false;
		}
	}

	@Override
	protected Optional<Long> on_update_modification_time(long time) {
		// Example: a change made outside set_value on a document that is not marked changed
		// returns empty and records no time, while inside set_value the time is always passed to
		// super.
		if (!in_set_value_method && !this.hasChanged()) {
			return Optional.empty();
		} else {
			return super.on_update_modification_time(time);
		}
	}

	public HashMap<String, String> external_investment_customer_numbers() {
		List<XML_node> customer_nrs_msc_legacy = this.xpath("/Person/References/Reference[@relation='MSC']");
		List<XML_node> customer_nrs_msc_current = this.xpath("/Person/Kundennummern/Company[@active='true']");

		// Keyed by each node's text, with its id attribute as the value; current entries are put
		// after legacy ones, so for equal text the current id replaces the legacy one.
		HashMap<String, String> company_customer_nrs = new HashMap<>();

		/*
		 * <Reference id="..." relation="MSC" text="..."/>
		 */
		for (XML_node nr_msc_legacy : customer_nrs_msc_legacy) {
			company_customer_nrs.put(nr_msc_legacy.text(), nr_msc_legacy.xpath_text("@id"));
		}

		/*
		 * <Company id="..." active="true">...</Company>
		 */
		for (XML_node company : customer_nrs_msc_current) {
			company_customer_nrs.put(company.text(), company.xpath_text("@id"));
		}
		return company_customer_nrs;
	}

	public void update_external_customer_nr(String number, String company) {
		XML_element company_customer_nrs_elem = this.xpath_elem("/*/Kundennummern");
		// The Kundennummern element is created under the root on first use.
		if (company_customer_nrs_elem == null) {
			company_customer_nrs_elem = xml_root_element().append_element("Kundennummern");
		}

		// the company id is compared directly so that quotes in it cannot break the XPath expression
		List<XML_node> existing_customer_nrs = company_customer_nrs_elem.xpath("Company");
		// Writing is skipped when a Company entry with the same id and text already exists; with a
		// null company nothing matches, so a new entry is always appended.
		for (XML_node xml_node : existing_customer_nrs) {
			if (company != null && company.equals(xml_node.xpath_text("@id")) && xml_node.text().equals(number)) {
				return;
			}
		}

		XML_element elem = company_customer_nrs_elem.append_element("Company");
		elem.attr_val("id", company);
		elem.setText(number);
		// The document is marked changed and stored at once; a store failure only goes to
		// Assert.debug and is not rethrown, so the caller is not told.
		this.setChanged();
		try {
			this.store(File_line.file_line("update_external_customer_nr"));
		} catch (Managed_exception ex) {
			Assert.debug(ex);
		}
	}
}
