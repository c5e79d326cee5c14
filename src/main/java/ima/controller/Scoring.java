/*
 * A scoring document that reports one fixed title for its type, line and title keys, and exposes
 * its first "Kunde" entry as the customer. After each store it pushes its own XML through the
 * "storefromscoring" template into that customer and the "Haushalt" documents, storing each one.
 */
package ima.controller;

import de.zendavio.util.Assert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import managed_data.File_line;
import managed_data.Managed_document;

/**
 * <p>
 * Scoring.
 * </p>
 * 
 */
public class Scoring extends IMA_managed_document implements Related_person_supplier, Customer_supplier
{
	@Override
	public Optional<Customer> related_person()
	{
		Iterator iterator = ((List)get("Kunde")).iterator();
		if (iterator.hasNext())
			return Optional.of((Customer)iterator.next());
		return Optional.empty();
	}

	public List<Managed_document> related_persons()
	{
		// Households come back only together with a customer: an empty "Kunde" list gives an empty
		// result even when "Haushalt" has entries, and with two customers only the first is
		// included.
		List<Managed_document> customers = (List)get("Kunde");
		List<Managed_document> households = (List)get("Haushalt");		
		List<Managed_document> persons = new ArrayList<>(customers.size() + households.size());
		if (!customers.isEmpty())
		{
			Managed_document customer = customers.get(0);
			persons.add(customer);
			for (Managed_document document : households)
				persons.add(document);
		}
		return persons;
	}
	
	@Override
	public Object get(String key)
	{
		switch (key)
		{
		case "type":
		case "Sparte":
		case "Titel":
			return "Risikoaufnahme";
		default:
			return super.get(key); 
		}
	}

	@Override
	public Optional<Customer> customer()
	{
		Iterator iterator = ((List)get("Kunde")).iterator();
		if (iterator.hasNext())
			return Optional.of((Customer)iterator.next());
		return Optional.empty();
	}
	
	@Override
	protected void on_post_store(boolean changed)
	{
		Map<String, Object> params = new HashMap<>();
		params.put("scoring", xml_root_element());
		List<Managed_document> related_persons = related_persons();
		for (Managed_document document : related_persons)
		{
			// Each person is rebuilt from the template with this scoring's root element as the
			// "scoring" parameter, then marked changed and transformed before it is stored.
			document.xml_root_element(document.transform(document.configuration().getTemplate("storefromscoring"), (Map) params).getRootElement());
			document.setChanged();
			document.transform();
			try
			{
				document.store(File_line.file_line("scoring"));
			}
			catch (Exception e)
			{
				// A failed store is only logged, so later persons are still updated and the
				// superclass hook still runs.
				Assert.debug(e);
			}
		}
		super.on_post_store(changed);
	}
}
