/*
 * Broker document that supplies the application's current broker, creating and storing one when
 * none can be found. emplace_broker tries several sources in turn: preferences, a broker whose
 * INVERS number equals the license login, any known broker, then a sync download. new_broker is
 * the last resort. The get method also serves the derived keys "full_name" and "location".
 */
package ima.controller;

import fad.app.ApplicationUser;

import fusion.lang.Strings;

import ima.license.IMA_license;

import java.util.Optional;

import managed_data.File_line;
import managed_data.Incomplete_document_error;
import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;

import model.IMA_counters;

import net.evvemex.ima.IMA_app_advisor;
import net.evvemex.ima.gui.node.Broker_incomplete_exception;

public class Broker extends IMA_managed_document
				    implements ApplicationUser
{

	/**
	 * Creates a broker from the "Broker" configuration, assigns it the default context, marks it
	 * changed, transforms it and then stores it, so the first stored version has already been
	 * transformed.
	 */
	public static Broker new_broker()
		throws Managed_exception
	{
		Managed_configuration	config = Managed_configuration.forName("Broker");
		Broker					broker = (Broker) config.create();
		broker.assign(Managed_context.getDefaultContext());
		broker.setChanged();
		broker.transform(true);
		broker.store(File_line.file_line("new_broker"));

		return broker;
	}

	/**
	 * Answers the virtual keys "full_name" and "location" from their derived values and passes
	 * every other path to the superclass.
	 */
	@Override
	public Object get(String xpath)
	{
		switch (xpath) {
            case "full_name": return full_name();
            case "location":  return location();
            default:		  return super.get(xpath);
        }
	}

	public static int count()
	{
		IMA_counters	counters = IMA_app_advisor.instance().get_counters();
		return counters.brokers_count();
	}

	public static Broker emplace_broker()
		throws Managed_exception
	{
		Preferences prefs = Preferences.app_preferences();
        Optional<Broker> current_broker = prefs.current_broker();
        if (current_broker.isPresent()) return current_broker.get();

		IMA_counters				counters = IMA_app_advisor.instance().get_counters();
        String				 		login = IMA_license.ima_license().login();
        Broker						broker;

		for (Managed_document_id mem_id : counters.brokers()) {
			// existingDocument can give null here; such ids are skipped.
			broker = (Broker) existingDocument(mem_id);
			if ((broker != null) && broker.invers_vmnr().equals(login)) {
				return broker;
			} // if
        } // for

        // If no broker matches the login, any existing broker is preferred over creating a new
        // one.
        if (counters.brokers_count() > 0) {
            broker = (Broker) Broker.existingDocument( counters.brokers().iterator().next() );
            return broker;
        } // if

        if (IMA_sync_preferences.ima_sync_preferences().is_activated()) {
            if (prefs.current_broker_id().isPresent()) {
                // Fetches the broker remembered in the preferences through sync, then reads the
                // preferences again to see whether it is now present.
                IMA_app_advisor.instance().ima_sync().sync_mgr().getSingleItem(prefs.current_broker_id().get().toString());
                current_broker = prefs.current_broker();
                if (current_broker.isPresent()) return current_broker.get();
            } // if
        } // if

        return Broker.new_broker();
	}

    public Broker() {
    }

    public String invers_vmnr()
    {
		// Switches the document to the RICH state before reading the field, and maps a missing
		// value to "".
		turn_into(Managed_document.StateType.RICH);
		return Strings.nullToEmpty(get("INVERS_vmnr"));
	}

    public String firstname()	{ return Strings.nullToEmpty(get("Vorname")); }
    public String lastname()	{ return Strings.nullToEmpty(get("Name")); }
    /**
     * trim removes the separator space left when one of the two names is empty.
     */
    public String full_name()	{ return galteza.text.StringBuilder.separator(" ").join(firstname(), lastname()).trim(); }
    public String zip_code() 	{ return (String) get("PLZ"); }
    public String city() 		{ return (String) get("Ort"); }
    /**
     * skipNull drops a missing zip code or city, so no "null" text appears.
     */
    public String location()	{ return galteza.text.StringBuilder.separator(" ").skipNull().join(zip_code(), city()); }

	@Override
    public void throw_exception_if_incomplete()
        throws Incomplete_document_error
    {
        if (complete()) return;
        throw new Broker_incomplete_exception(this);
    }

}
