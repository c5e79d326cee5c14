/*
 * Preferences is the per-user preferences document, backed by preferences.xml in the local
 * application-data folder and kept in a static field once it is loaded. Its accessors read values
 * by XPath under the root element; they decide the starting page, expose the SMTP account settings
 * and track the current broker. The rerender flag is set only while render() runs, and the paired
 * UI document's listener reads it to decide whether a model transformation should re-render the
 * page.
 */
package ima.controller;

import fad.app.Application_settings;
import fad.app.impl.Application;
import fad.lang.Types;

import java.io.File;
import java.util.Map;
import java.util.Optional;

import galteza.text.Strings;

import managed_data.Abstract_document;
import managed_data.Invalid_document_id_error;
import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_stylesheet;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;

import ixrerix.XmlDocument;

public class Preferences extends IMA_managed_document {
	
	private static final Managed_document_id managedId;
	
	private static Preferences preferences;
	
	static {
		// The data folder is created before the id is resolved; if it already exists, mkdirs just
		// returns false and nothing fails.
		File user_home_data = Application.app_advisor().getUserData().getLocalAppData();
		user_home_data.mkdirs();
		File source_file = new File(user_home_data, "preferences.xml");
		try {
			managedId = Managed_document_id.get(source_file);
		} catch (Invalid_document_id_error error) {
			// Because this runs in a static initializer, the wrapped error makes the class fail to
			// initialize instead of leaving managedId unset.
			throw new RuntimeException(error);
		}
		// The configuration is attached to the id here, so any later load through the default
		// context picks it up.
		managedId.configuration(Managed_configuration.config_by_path("evvemex/ima/preferences/1.1/config.xml"));
	}
	
	@Override
	public Managed_ui_document create_ui_document(Managed_ui_document parent, String name, Map<Object, Object> params)
			throws Managed_exception {
		final Managed_ui_document ui_doc = new Preferences_ui(name, parent, this, ima_history_mgr());
		ui_doc.putParameters(params);
		return ui_doc;
	}

	public boolean welcome_confirmed() {
		return Types.bool(xpath_val("/*/Welcome_confirmed"));
	}
	
	public String starting_page() {
		boolean ima_sync_ok = true;
		// Sync activation matters only when the vendor is evvemex, compared case-insensitively;
		// for any other vendor ima_sync_ok stays true.
		if("evvemex".equalsIgnoreCase(Application.getInstance().getVendor()) && !IMA_sync_preferences.ima_sync_preferences().is_activated()) 
			ima_sync_ok = false;
		boolean use_classic_mode = Types.bool(xpath_val("/*/Classic_mode"), false);
		// Sync failure wins first, then the modern UI, then the classic home page. For example,
		// with an evvemex vendor, sync activated, Classic_mode unset (so false) and the modern UI
		// enabled, the result is "dashboard".
		return !ima_sync_ok ? "ima-sync-welcome" : !use_classic_mode && Application_settings.is_ima_modern_ui_enabled() ? "dashboard" : "homePage";
	}
	
	public static Preferences app_preferences() {
		// After the first successful load the same instance is returned on every call.
		if(preferences != null)
			return preferences;
		try {
			preferences = (Preferences) Managed_context.getDefaultContext().load(managedId);
			// The loaded document is switched to the RICH state at once, so callers can read and
			// write values straight away.
			preferences.turn_into(Managed_document.StateType.RICH);
		} catch (Managed_exception error) {
			throw new RuntimeException(error);
		}
		return preferences;
	}
	
	public boolean smtp_active_and_valid() {
		// Both the SMTP switch and the account's Connected flag must be true.
		return Types.bool(xpath_val("/*/SMTP")) && Types.bool(xpath_val("/*/Email/Account/Connected"));
	}
	
	String get_connection_type(){
		return xpath_val("/*/Email/Account/Connection_type");
	}
	String get_email(){
		return xpath_val("/*/Email/Account/SMTPEmail");
	}
	String get_user(){
		return xpath_val("/*/Email/Account/SMTPUser");
	}
	String get_password(){
		return xpath_val("/*/Email/Account/SMTPPassword");
	}
	String get_host(){
		return xpath_val("/*/Email/Account/SMTPHost");
	}
	String get_port(){
		return xpath_val("/*/Email/Account/SMTPPort");
	}
	String get_protocol(){
		return xpath_val("/*/Email/Account/Protocol");
	}
	
	boolean broker_bcc_active() {
		return Types.bool(xpath_val("/*/Email/Account/Broker_bcc"));
	}


	
	@Override
	protected void on_pre_transform(XmlDocument doc, Managed_stylesheet stylesheet, Map<Object, Object> settings) {
		super.on_pre_transform(doc, stylesheet, settings);
	}

	@Override
	protected void on_post_transform(Managed_transformation_chain chain, Abstract_document output,
			Map<Object, Object> transformation_parameters) {
		super.on_post_transform(chain, output, transformation_parameters);
	}

	@Override
	public Managed_document turn_into(Managed_document.StateType new_state) {
		return super.turn_into(new_state);
	}

	public String getPaperPath() {
		String path = (String) get("PaperPath");
		String user_home =  Application.app_advisor().getUserData().getLocalAppData().getAbsolutePath();
		
		// An empty PaperPath falls back to the absolute local app-data path.
		if (path.isEmpty()) return user_home;
		return path;
	}
	
	public void setPaperPath(String path) {
		set_value("/*/PaperPath", path);
	}

	public boolean getDownloadPapersAtStart() {
		return Types.bool(xpath_val("/*/DownloadPapersAtStart"));
	}
	
	boolean rerender = false;
	// the ui document only re-renders while this flag is set,
	// so normal actions do not re-render the page
	public void render() {
		rerender = true;
		try {
			// The finally block resets the flag even when transform throws, so later
			// transformations never re-render by accident.
			transform(true);
		} finally {
			rerender = false;
		}
	}

	public Preferences current_broker(Broker broker) {
		// The document is switched to RICH before writing the broker id, and the method returns
		// this so calls can be chained.
		this.turn_into(Managed_document.StateType.RICH);
		this.set_value("/*/Current_broker",broker.id().toString());
		return this;
	}
	
	public Optional<Managed_document_id> current_broker_id() {
		String current_broker = Strings.nullToEmpty( (String) this.get_value("currentBroker", false));
		// An empty or whitespace-only value means no broker is selected.
		if("".equals(current_broker.trim()))
			return Optional.empty();
		Managed_document_id doc_id = null;
		try {
			doc_id = new Managed_document_id(current_broker);
		} catch (Invalid_document_id_error error) {
			throw new RuntimeException(error);
		}
		return Optional.of(doc_id);
	}
	
	public Optional<Broker> current_broker() {
		Optional<Managed_document_id> doc_id = this.current_broker_id();
		if(!doc_id.isPresent())
			return Optional.empty();
		try {
			// ofNullable turns a missing broker document into an empty Optional; only a
			// Managed_exception is turned into an unchecked error.
			return Optional.ofNullable((Broker)this.existingDocument(doc_id.get()));
		} catch (Managed_exception error) {
			throw new RuntimeException(error);
		}
	}
	
	@Override
	protected Preferences_transform_constraint transformation_constraint() {
		return transformation_constraint;
	}

	/**
	 * Each instance builds its own constraint around itself, and the override above returns it.
	 */
	protected Preferences_transform_constraint transformation_constraint = new Preferences_transform_constraint(this);

	@Override
	public boolean hasHistory() {
		return false;
	}
	
}
