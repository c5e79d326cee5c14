/*
 * Letter document that maps the English and German aliases of its subject and body to one stored
 * element each, and offers the first "Kunde" entry as its customer.
 */
package ima.controller;

import java.util.List;
import java.util.Optional;

public class Letter extends IMA_managed_document implements Customer_supplier {

	@Override
	public Optional<Customer> customer() {
		if (get("Kunde") instanceof List) {
			List<?> customers = (List<?>) get("Kunde");
			for (Object customer : customers) {
				// The loop returns on its first pass, so only the first entry counts.
				return Optional.of((Customer) customer);
			}
		}
		return Optional.empty();
	}

	@Override
	public Object get(String element_name) {
		switch (element_name) {
     		case "Subject":
     		case "Betreff":
     			return super.get("Betreff");
     		case "Body":
     		case "Inhalt":
     			return super.get("Inhalt");
		}
		return super.get(element_name);
	}
}
