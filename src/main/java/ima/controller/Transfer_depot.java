/*
 * Depot transfer document with conflict kinds listed in Type. get serves computed keys: the
 * person's name from the Transfer XML, and the supplier short name and product name from documents
 * loaded by reference id. flag_ignored and flag_unignored set the "Ignore" flag through
 * News.flag_status while setChanged calls are dropped.
 */
package ima.controller;

import fad.app.error.Error_support;

import galteza.text.Strings;

import managed_data.Managed_document;

import net.evvemex.xml.om.types.News;

public class Transfer_depot extends IMA_managed_document
{
	/**
	 * Codes 1 to 4 are fixed. MULTIPLE_DEPOTS and MULTIPLE_DEPOTS_DIFFERENT_SUPPLIER share one
	 * description, so the text alone does not tell them apart.
	 */
	public enum Type
	{
		CUSTOMER_NR_CONFLICT(1, "Externe Kundennr. stimmt nicht überein"), 
		MULTIPLE_DEPOTS(2, "Depot ist lokal mehrfach vorhanden"), 
		MULTIPLE_DEPOTS_DIFFERENT_SUPPLIER(3, "Depot ist lokal mehrfach vorhanden"), 
		NO_LOCAL_DEPOT_AND_MUTLIPLE_CUSTOMERS(4, "Lokal mehrere Kunden mit der externen Kundennr.");
		
		private final int code;
		private final String description;
		
		Type(int code, String description)
		{
			this.code = code;
			this.description = description;
		}
		
		public int code()
		{
			return code;
		}
		
		public String description()
		{
			return description;
		}
	}
	
	@Override
	public Object get(String key)
	{
		switch(key)
		{
			case "person_full_name":
				return person_full_name();
			case "depot_supplier":
				return depot_supplier();
			case "depot_product":
				return depot_product();
			default:
				return super.get(key);
		}
	}
	
	public String person_full_name()
	{
		// Unlike Transfer, there is no Company branch. An empty title, first name or last name is
		// skipped.
		return galteza.text.StringBuilder.separator(" ").skipNull()
				.join(Strings.emptyToNull(person_title()), Strings.emptyToNull(person_firstname()), Strings.emptyToNull(person_lastname()));
	}
	
	private String person_firstname()
	{
		return xpath_val("/Transfer/Person/Vorname");
	}
	
	private String person_lastname()
	{
		return xpath_val("/Transfer/Person/Name");
	}
	
	private String person_title()
	{
		return xpath_val("/Transfer/Person/Titel");
	}
	
	private String depot_supplier()
	{
		try
		{
			// Any failure, such as a missing reference, a failed load or a document that is not a
			// Supplier, is reported and yields "".
			Supplier supplier = (Supplier) Managed_document.load(xpath_text("/Transfer/Contract/References/Reference[@relation='Anbieter']/@id"));
			return (String)supplier.get("Kurzname");
		}
		catch (Exception e)
		{
			Error_support.report(e);
			return "";
		}
	}
	
	private String depot_product()
	{
		try
		{
			Product product = (Product) Managed_document.load(xpath_text("/Transfer/Contract/References/Reference[@relation='Produkt']/@id"));
			return (String)product.get("Name");
		}
		catch (Exception e)
		{
			Error_support.report(e);
			return "";
		}
	}
	
	// While set, change notifications are suppressed during flag updates
	private boolean flag_status = false;
	@Override
	public void setChanged(boolean changed)
	{
		// Calls with true and with false are both dropped, so the flag write leaves the changed
		// state as it was.
		if (flag_status) return;
		super.setChanged(changed);
	}
	public final synchronized void flag_unignored()
	{
		// The finally block clears the guard even if News.flag_status throws, so later setChanged
		// calls take effect again.
		flag_status = true;
		try
		{
			News.flag_status(this, "Ignore", false);
		}
		finally
		{
			flag_status = false;
		}
	}
	public final synchronized void flag_ignored()
	{
		flag_status = true;
		try
		{
			News.flag_status(this, "Ignore", true);
		}
		finally
		{
			flag_status = false;
		}
	}
}
