/*
 * Holds one lazily loaded managed document for fund redeployment across all customers, stored as
 * an XML file in the user's local app data folder and configured from a fixed config path.
 * instance() builds the document id, records the file in the static field, loads the document
 * through the default context and caches it. clear() deletes the file and drops the cached
 * instance, so the next instance() call loads it again. render() raises the rerender flag for the
 * length of one transform, and the UI document's event handler reads that flag. After each store,
 * the app preferences are marked changed and stored as well.
 */
package ima.controller;

import fad.app.error.Error_support;
import fad.app.impl.Application;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_ui_document;

/***
 * Umschichtung über alle Kunden
 *
 */
public class Fonds_redeployment extends IMA_managed_document {

	/**
	 * Static and set only by instance(), so xml_file() and clear() see null until instance() has
	 * run once.
	 */
	public static File xml_file;
	private static Fonds_redeployment INSTANCE;

	/**
	 * Later calls return the cached document; on the first call a Managed_exception from loading
	 * is wrapped in a RuntimeException, so callers need no checked handling.
	 */
	public static Fonds_redeployment instance() {
		if (INSTANCE != null)
			return INSTANCE;
		try {
			File local_app_data = Application.app_advisor().getUserData().getLocalAppData();
			local_app_data.mkdirs();
			File xml_file = new File(local_app_data, "fonds_redeployment.xml");
			Managed_document_id doc_id = Managed_document_id.get(xml_file);
			// Assigned before loading, so the path is kept even when the load throws.
			Fonds_redeployment.xml_file = xml_file;
			doc_id
					.configuration(
							Managed_configuration.config_by_path("evvemex/ima/note/beratung/investment/umschichtung/1.1/config.xml"));
			INSTANCE = (Fonds_redeployment) Managed_context.getDefaultContext().load(doc_id);
			INSTANCE.turn_into(Managed_document.StateType.RICH);
			return INSTANCE;
		} catch (Managed_exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Managed_ui_document create_ui_document(
			Managed_ui_document parent, String navn, Map<Object, Object> properties)
			throws Managed_exception {
		Fonds_redeployment_ui fonds_redeployment_ui =
			new Fonds_redeployment_ui(navn, parent, this, ima_history_mgr());
		fonds_redeployment_ui.putParameters(properties);
		return fonds_redeployment_ui;
	}

	public File xml_file() {
		return xml_file;
	}

	/**
	 * IMA_managed_document reports fonds_redeployment_complete as true once this file no longer
	 * exists, so deleting it marks the redeployment as done before the singleton is dropped and
	 * the document released.
	 */
	public void clear() {
		xml_file.delete();
		INSTANCE = null;
		release();
	}

	/**
	 * Read by the UI event handler's transform_ui_document and true only while render() runs.
	 */
	boolean rerender = false;

	public void render() {
		rerender = true;
		try {
			transform(true);
		} finally {
			rerender = false;
		}
	}

	@Override
	public Map<Object, Object> default_parameters() {
		// An empty map, so the putAll of default parameters in
		// IMA_managed_document.on_pre_transform adds nothing here.
		return new HashMap<Object, Object>(0);
	}

	/**
	 * Wird die interne History verwendet ?
	 */
	@Override
	public boolean hasHistory() {
		return false;
	}

	@Override
	protected void on_post_store(boolean erfolg) {
		// A failing preference store is reported, not rethrown, so super.on_post_store still runs
		// with the original result.
		try {
			Preferences.app_preferences().setChanged();
			Preferences.app_preferences().store(File_line.file_line("Fonds_redeployment"));
		} catch (Managed_exception e) {
			Error_support.report(e);
		}
		super.on_post_store(erfolg);
	}

	@Override
	public String entity_caption() {
		return "Umschichtung \u00fcber alle Kunden";
	}
}
