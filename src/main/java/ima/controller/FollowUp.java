/*
 * Models a follow-up task whose customer is the first entry of its Kunde list. get adds two
 * computed keys, a full name from the customer's title, first name and last name and a two-valued
 * status text, and passes other keys to the base class. The flag methods set Status through
 * flag_document.
 */
package ima.controller;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import galteza.text.Strings;

public class FollowUp extends IMA_managed_document implements Related_person_supplier, Customer_supplier {

    @Override
    public Object get( String relative_xpath) {
        switch (relative_xpath) {
            case "person_full_name":
                // Empty parts are turned into null and skipped, so title T, an empty first name
                // and last name L join to "T L" with single spaces.
                return galteza.text.StringBuilder
                        .separator(" ")
                        .skipNull()
                        .join(Strings.emptyToNull(person_title()), Strings.emptyToNull(person_firstname()), Strings.emptyToNull(person_lastname()));
            case "Status-Text":
                // Only an exact Status of erledigt gives erledigt; a null, vorlage or any other
                // value reads as offen.
                return Strings.nullToEmpty((String) get("Status")).equals("erledigt") ? "erledigt" : "offen";
            default: return super.get(relative_xpath);
        }
    }

    /**
     * Each name helper fetches the customer anew and returns an empty string when there is none or
     * the field is not a String.
     */
    private String person_firstname() {
        Optional<Contact_base> person = get_customer();
        if (person.isPresent()) {
            return person.get().get("Vorname") instanceof String ? (String)person.get().get("Vorname") : "";
        }
        return "";
    }

    private String person_lastname() {
        Optional<Contact_base> person = get_customer();
        if (person.isPresent()) {
            return person.get().get("Name") instanceof String ? (String) person.get().get("Name") : "";
        }
        return "";
    }

    private String person_title() {
        Optional<Contact_base> person = get_customer();
        if (person.isPresent()) {
            return person.get().get("Titel") instanceof String ? (String) person.get().get("Titel") : "";
        }
        return "";

    }
    
    public final void flagAsChecked() {
        flag_document("Status", "erledigt", false);
    }

    public final void flagAsUnChecked() {
        // vorlage is shown as offen by the Status-Text key.
        flag_document("Status", "vorlage", false);
    }

    
	@Override
	public Optional<Customer> related_person() {
        // Only the first Kunde entry counts; Optional.of is used here, while customer() uses
        // ofNullable, so a null first entry gives an empty result there.
        Iterator id =  ((List<Customer>) get("Kunde")).iterator();

        if (id.hasNext()) {
            return Optional.of((Customer) id.next());
        }

        return Optional.empty();
    }

    @Override
    public Optional<Customer> customer() {
        Iterator i = ((List<Customer>) get("Kunde")).iterator();
        if (i.hasNext()) {
            return Optional.ofNullable((Customer) i.next());
        }
        return Optional.empty();
    }

    /**
     * Same lookup as customer() but typed as Contact_base, which is what the name helpers read.
     */
    public Optional<Contact_base> get_customer() {
        Iterator i = ((List<Contact_base>)get("Kunde")).iterator();
        if (i.hasNext()) {
            return Optional.ofNullable((Contact_base)i.next());
        }
        return Optional.empty();
    }

}
