/*
 * Base class for IMA managed documents that gathers the global parameters handed to each XSL
 * transformation. on_pre_transform writes platform and fixtures values into the static
 * XSL_transformer defaults and puts broker, default and license values into the call's parameters.
 * Without a default persistent store it stops there. Otherwise it adds mail, sync, broker and
 * redeployment values and the sync license flags. The sync source is shared in a static field and
 * created lazily. The class also supplies a plain IMA UI document and one transformation
 * constraint per document.
 */
package ima.controller;

import de.zendavio.util.Assert;

import fad.app.impl.Application;
import fad.util.SystemUtil;
import fad.xml.dom.XSL_transformer;

import ima.fixtures.IMA_fixtures;
import ima.fixtures.IMA_fixtures_mgr;
import ima.history.IMA_ui_history_mgr;
import ima.license.IMA_license;
import ima.sync.IMA_sync;
import ima.sync.IMA_sync_source;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import managed_data.Abstract_document;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;
import managed_data.Transform_constraint;

import model.IMA_counters;

import net.evvemex.ima.IMA_app_advisor;

/***
 * Superklasse für IMA Dokumentenklassen.
 * Hauptaufgabe ist die Implementierung von globalen IMA Transformationsparametern.
 */
public class IMA_managed_document
    extends Managed_document {

	/**
	 * Shared by all documents; sync_source() creates it on first use, and while ima_sync() returns
	 * null it stays null and creation is tried again on the next call.
	 */
	private static IMA_sync_source ima_sync_source;

	protected IMA_ui_history_mgr ima_history_mgr() {
		Application.getInstance();
		return ((IMA_app_advisor) Application.app_advisor()).getHistoryMgr();
	}

	private static IMA_sync_source create_ima_sync_source() {
		IMA_sync ima_sync = ((IMA_app_advisor) Application.app_advisor()).ima_sync();
		return ima_sync == null ? null : new IMA_sync_source(ima_sync);
	}

	@Override
	public Managed_ui_document create_ui_document(
	                                              Managed_ui_document parent, String display_id,
	                                              Map<Object, Object> parameters)
	                                                  throws Managed_exception {
		// Subclasses such as Fonds_redeployment override this to return their own UI document
		// type.
		IMA_ui_document ui_document =
		    new IMA_ui_document(display_id, parent, this, ima_history_mgr());
		ui_document.putParameters(parameters);
		return ui_document;
	}

	private static IMA_sync_source sync_source() {
		if (ima_sync_source == null) {
			ima_sync_source = create_ima_sync_source();
		}
		return ima_sync_source;
	}

	/**
	 * Returns 0 for a valid license and 1 otherwise, and the int is passed on as the check_license
	 * parameter.
	 */
	public static int check_license() {
		return IMA_license.ima_license().check_license() ? 0 : 1;
	}

	/**
	 * The license is checked only when a default persistent store exists; without one the map is
	 * empty.
	 */
	public Map<Object, Object> license_parameters() {
		Map<Object, Object> parameters = new HashMap<>();
		if (Managed_context.getDefaultContext().getDefaultPersistentStore() != null) {
			parameters.put("check_license", check_license());
		}
		return parameters;
	}

	@Override
	public String customer_name() {
		// Returns an empty string when the document supplies no customer, the customer is absent,
		// no document exists for its id, or the lookup throws.
		if (!(this instanceof Customer_supplier))
			return "";
		if (!((Customer_supplier) this).customer().isPresent())
			return "";
		Customer customer = ((Customer_supplier) this).customer().get();
		try {
			Managed_document customer_doc = Managed_document.existingDocument(customer.id());
			return customer_doc == null ? "" : customer_doc.caption();
		}
		catch (Managed_exception e) {
			Assert.debug(e);
			return "";
		}
	}

	/**
	 * With sync activated and a sync source present, the counters come from the sync source
	 * memento: a missing licenseCount becomes 1, and each permission flag is true only for a
	 * counter above zero. For example, licenseKIMA 2 gives has_kima_permission true, and a missing
	 * licenseKIMA gives false. Otherwise only ima_sync_license_count 0 is added to the two base
	 * entries.
	 */
	public Map<Object, Object> ima_sync_parameters(IMA_sync_preferences ima_sync_preferences) {
		Map<Object, Object> params = new HashMap<>();
		params.put("is_ima_sync_activated", ima_sync_preferences.is_activated());
		params.put("ima_sync_preferences_id", ima_sync_preferences.id().absolute_id());
		if (ima_sync_preferences.is_activated() && sync_source() != null) {
			Integer licenseCount = sync_source().getMemento().getInteger("licenseCount");
			params.put("ima_sync_license_count", licenseCount == null ? 1 : licenseCount);
			Integer licenseKIMA = sync_source().getMemento().getInteger("licenseKIMA");
			params.put(
			    "has_kima_permission",
			    (licenseKIMA == null ? 0 : licenseKIMA) > 0);
			Integer licenseINEX = sync_source().getMemento().getInteger("licenseINEX");
			params.put(
			    "has_inex_permission",
			    (licenseINEX == null ? 0 : licenseINEX) > 0);
			Integer licenseIMA = sync_source().getMemento().getInteger("licenseIMA");
			params.put(
			    "has_ima_permission",
			    (licenseIMA == null ? 0 : licenseIMA) > 0);
			Integer licenseDeveloper = sync_source().getMemento().getInteger("licenseDeveloper");
			params.put(
			    "has_developer_permission",
			    (licenseDeveloper == null ? 0 : licenseDeveloper) > 0);
			Integer licenseTester = sync_source().getMemento().getInteger("licenseTester");
			params.put(
			    "has_tester_permission",
			    (licenseTester == null ? 0 : licenseTester) > 0);
		}
		else {
			params.put("ima_sync_license_count", 0);
		}
		return params;
	}

	/**
	 * Empty when the app advisor has no fixtures manager or the manager has no current fixtures.
	 */
	protected Optional<IMA_fixtures> ima_fixtures() {
		IMA_fixtures_mgr fixtures_mgr = ((IMA_app_advisor) Application.app_advisor()).fixtures_mgr();
		if (fixtures_mgr == null)
			return Optional.empty();
		return Optional.ofNullable(fixtures_mgr.current());
	}

	@Override
	protected boolean on_pre_transform(
	                                   Managed_transformation_chain ptype, Abstract_document doc,
	                                   Map<Object, Object> parameters, boolean structure) {

		// These values go into the static XSL_transformer.xsl_def_params map rather than into this
		// call's parameters, so they stay set after this call returns.
		XSL_transformer.xsl_def_params.put("is_windows", SystemUtil.is_windows());
		if (ima_fixtures().isPresent()) {
			if (ima_fixtures().get().timestamp().isPresent()) {
				XSL_transformer.xsl_def_params
				    .put("imaDefaultsTimestamp", ima_fixtures().get().timestamp().get());
			}
			if (ima_fixtures().get().hash().isPresent()) {
				XSL_transformer.xsl_def_params
				    .put("imaDefaultsHash", ima_fixtures().get().hash().get());
			}
		}
		Optional<Broker> current_broker = Preferences.app_preferences().current_broker();
		if (current_broker.isPresent()) {
			parameters.put("current_broker_id", current_broker.get().id().absolute_id());
		}
		// Added after current_broker_id, so default and license values with the same key replace
		// earlier entries.
		parameters.putAll(default_parameters());
		parameters.putAll(license_parameters());

		// Without a default persistent store the counters, redeployment and sync parameters are
		// skipped, and true is returned whatever the base call returns.
		if (Managed_context.getDefaultContext().getDefaultPersistentStore() == null) {
			super.on_pre_transform(ptype, doc, parameters, structure);
			return true;
		}

		// When no counters exist, none of the mail, conflict, news or broker parameters are set.
		IMA_counters counters = IMA_app_advisor.instance().get_counters();
		if (counters != null) {
			parameters.put("ima_unread_system_mail_count", counters.unread_system_mail_count());
			parameters.put("ima_unread_incoming_mail_count", counters.unread_incoming_mail_count());

			parameters.put(
			    "ima_unread_incoming_kima_mail_count",
			    counters.unread_incoming_kima_mail_count());

			// imaSyncLogCount is set only when a sync source exists, while the conflict count
			// comes from the counters.
			if (sync_source() != null) {
				parameters.put("imaSyncLogCount", sync_source().log_manager().log_item_count());
			}
			parameters.put("imaSyncConflictCount", counters.conflicts_count());
			parameters.put("ima_outbox_mails_count", counters.outbox_mails_count());
			parameters.put("ima_draft_mails_count", counters.draft_mails_count());
			parameters.put("ima_followups_count", counters.followups_count());
			parameters.put("ima_unread_news_count", counters.unread_news_count());
			parameters.put("inex_transfer_depot_count", counters.inex_transfer_depot_count());

			parameters.put("broker_count", counters.brokers_count());
			// only_broker is set only when exactly one broker is counted; the id of the first
			// element of brokers() is then used.
			if (counters.brokers_count() == 1) {
				Managed_document_id broker_id = counters.brokers().iterator().next();
				parameters.put("only_broker", broker_id.absolute_id());
			}

		}

		// True once Fonds_redeployment.clear() has deleted the file; calling instance() here loads
		// that singleton on first use and throws a RuntimeException if loading fails.
		parameters.put("fonds_redeployment_complete", !Fonds_redeployment.instance().xml_file().exists());

		// A sync preferences document uses itself; every other document uses the shared sync
		// preferences.
		IMA_sync_preferences ima_sync_preferences =
		    this instanceof IMA_sync_preferences ? (IMA_sync_preferences) this
		        : IMA_sync_preferences.ima_sync_preferences();
		parameters.putAll(ima_sync_parameters(ima_sync_preferences));

		// Unlike the early exit above, this path returns the base class result.
		return super.on_pre_transform(ptype, doc, parameters, structure);
	}

	/**
	 * Created once per document with this document as its owner and returned by
	 * transformation_constraint().
	 */
	private final Transform_constraint<IMA_managed_document> transformation_constraint =
	    new IMA_transform_constraint<>(this);

	@Override
	protected Transform_constraint<? extends IMA_managed_document> transformation_constraint() {
		return transformation_constraint;
	}
}
