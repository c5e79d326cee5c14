/*
 * A managed document, stored under the fixed ID, that holds license data beneath /License: login,
 * personal fields, password, key parts and a list of rights. Validity is decided by the
 * application's license manager from the license key and a seed that seed builds from those
 * fields, the running version and the rights. check_license caches that answer until
 * on_post_transform sees a model source. After each store, permissions are pushed to the app
 * advisor and, subject to broker counts, a broker is created or completed from the license data.
 */
package ima.license;

import fad.app.impl.Application;
import fad.util.StringUtil;
import fad.xml.dom.Node;

import fusion.lang.Strings;

import ima.controller.Broker;
import ima.controller.IMA_sync_preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import managed_data.Abstract_document;
import managed_data.File_line;
import managed_data.Invalid_document_id_error;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_transformation_chain;

import net.evvemex.ima.IMA_app_advisor;

import ixrerix.XML_node;

public class IMA_license extends Managed_document {

	public static Managed_document_id ID;

	public IMA_license(Managed_document_id document_id) {
		super(document_id);
	}

	public IMA_license() {
		super();
	}

	public String login() {
		return query_by_name("Login");
	}

	/**
	 * Recomputed on every call with no cache; unlike check_license, it does not test for a
	 * persistent store or whether the RICH state was reached.
	 */
	public boolean is_valid() {
		turn_into(StateType.RICH);
		// Spaces are removed from the whole seed, so a value such as "Ann Marie" contributes
		// "AnnMarie".
		String seed = seed().replace(" ", "");
		return Application.app_advisor().getLicenseManager()
				.checkLicense(seed, license_key());
	}

	public String license_key() {
		return query_by_name("LicenseKey");
	}

	private String query_by_name(String name) {
		return xpath_val("/License/" + name);
	}

	public boolean check_permissions(String rights) {

		String check_rights = Strings.nullToEmpty(rights);

		// Null becomes "" and fails this pattern, so null, empty and any other non-matching value
		// throw. Because quotes cannot pass, the value can sit inside the XPath string literal as
		// it is.
		if (!check_rights.matches("^[a-z0-9_]+$"))
			throw new IllegalArgumentException(
					"only lowercase letters, numbers and underscore allowed");

		String xpath = String.format(
				"count(/License/rights/right[text()='%s']) > 0", check_rights);
		return xpath_bool(xpath);
	}

	public boolean check_class(String tab_class) {
		if (!StringUtil.isEmpty(tab_class)) {
			String xpath = "/application/license/group[class/text() = '" + tab_class
					+ "']";

			List<Node> results = Application.getInstance().getConfig()
					.query(xpath);

			if (results != null && results.size() > 0) {

				for (int index = 0; index < results.size(); index++) {

					Node nd_group = results.get(index);

					if (nd_group != null) {

						if (check_permissions(nd_group.queryValue("@id")))
							return true;
					}
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * Empty means not yet computed, or reset by on_post_transform.
	 */
	private Optional<Boolean> check_license_result = Optional.empty();

	@Override
	protected void on_post_transform(Managed_transformation_chain chain,
			Abstract_document source_doc, Map<Object, Object> options) {
		// Only a transform from a model source clears the cache; other transforms keep it.
		if (source_doc.is_model())
			check_license_result = Optional.empty();

		super.on_post_transform(chain, source_doc, options);
	}

	public boolean check_license() {
		if (check_license_result.isPresent())
			return check_license_result.get();
		// Without a store, or when the RICH state is not reached, false is returned uncached, so a
		// later call tries again.
		if (has_persistent_store() && turn_into(StateType.RICH).is_rich()) {
			String seed = seed().replace(" ", "");
			String license_key = license_key();
			check_license_result = Optional.of(Application.app_advisor()
					.getLicenseManager().checkLicense(seed, license_key));
			return check_license_result.get();
		}
		return false;
	}

	public String seed() {
		List<String> rights = permissions();

		String[] login_data = login().split("-");

		StringBuilder seedBuilder = new StringBuilder();
		seedBuilder.append(query_by_name("Name"));
		seedBuilder.append("-");
		seedBuilder.append(query_by_name("Vorname"));
		seedBuilder.append("-");
		seedBuilder.append(query_by_name("PLZ"));
		seedBuilder.append("-");
		seedBuilder.append(login_data[0]);

		seedBuilder.append("-");
		seedBuilder.append(Application.app_advisor().getVersion().major());
		seedBuilder.append(".");
		seedBuilder.append(Application.app_advisor().getVersion().minor());
		seedBuilder.append(".");
		seedBuilder.append(Application.app_advisor().getVersion().sub());
		seedBuilder.append(".");
		seedBuilder.append(Application.app_advisor().getVersion().bugfix());

		for (String right : rights) {
			seedBuilder.append("-");
			seedBuilder.append(right);
		}

		return seedBuilder.toString();
	}

	public List<String> permissions() {
		List<String> result = new ArrayList<String>();

		// A null node list gives an empty result, and null nodes are skipped.
		List<XML_node> nd_rights = xpath("/License/rights/right");

		if (nd_rights != null)
			for (int index = 0; index < nd_rights.size(); index++)
				if (nd_rights.get(index) != null)
					result.add(nd_rights.get(index).xpath_text("text()"));

		return result;
	}

	public boolean has_permission(String permission) {
		List<String> perms = permissions();
		return perms.contains(permission);
	}

	public boolean has_investment_permission() {
		return has_permission("investment");
	}

	public boolean has_investment_msc_permission() {
		return has_permission("investment_msc");
	}

	public boolean has_investment_fondsnet_permission() {
		return has_permission("investment_fondsnet");
	}

	public boolean has_insurance_permission() {
		return has_permission("versicherung");
	}

	static {
		// A bad id is rethrown unchecked, so loading this class fails.
		try {
			ID = new Managed_document_id(
					"/db/ima/License/standard.xml");
		} catch (Invalid_document_id_error ex) {
			throw new RuntimeException(ex);
		}
	}

	public static IMA_license ima_license() {
		IMA_app_advisor advisor = (IMA_app_advisor) Application.app_advisor();
		try {
			return advisor.ima_license();
		} catch (Managed_exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Each part from StringUtil.split is stored as LicenseKeyPart[n], with n counting from 1 as
	 * XPath positions do. A null result writes nothing.
	 */
	public void license_key(String value) {

		String key_container[] = StringUtil.split(value, 4, false);

		if (key_container != null)
			for (int index = 0; index < key_container.length; index++)
				setLicenseInfo("LicenseKeyParts/LicenseKeyPart["
						+ (index + 1) + "]", key_container[index]);
	}

	public void username(String value) {
		setLicenseInfo("Login", value);
	}

	public void password(String value) {
		setLicenseInfo("Password", value);
	}

	public void setLicenseInfo(String tag, String value) {
		// "LicenseKey" goes to the part-splitting setter, whose own tags never equal "LicenseKey",
		// so the two methods do not loop.
		if ("LicenseKey".equals(tag))
			license_key(value);
		else
			set_value("/License/" + tag, value);
	}

	boolean has_dev_permission;

	private Broker apply_license_data_to(Broker broker) throws Managed_exception {
		
		String broker_number_xpath = "/*/Vermittlernummern/Company[@id eq '/db/ima/Supplier/INVERS.xml']";
		
		String v_number = galteza.text.Strings.nullToEmpty(xpath_val("/*/Login"));

		String br_v_number = galteza.text.Strings.nullToEmpty(broker.xpath_val(broker_number_xpath));

		String name = galteza.text.Strings.nullToEmpty(broker.xpath_val("/*/Name"));
		String vorname = galteza.text.Strings.nullToEmpty(broker.xpath_val("/*/Vorname"));
		String strasse = galteza.text.Strings.nullToEmpty(broker.xpath_val("/*/Strasse"));
		String ort = galteza.text.Strings.nullToEmpty(broker.xpath_val("/*/Ort"));
		String plz = galteza.text.Strings.nullToEmpty(broker.xpath_val("/*/PLZ"));

		// Address fields are copied only when all five are empty on the broker, and the broker
		// number is set only when empty, so existing broker data is kept.
		if (name.isEmpty() && vorname.isEmpty() && strasse.isEmpty()
				&& ort.isEmpty() && plz.isEmpty()) {
			broker.set_value("/*/Name", xpath_val("/*/Name"));
			broker.set_value("/*/Vorname", xpath_val("/*/Vorname"));
			broker.set_value("/*/Ort", xpath_val("/*/Ort"));
			broker.set_value("/*/PLZ", xpath_val("/*/PLZ"));
			broker.set_value("/*/Strasse", xpath_val("/*/Strasse"));
		}

		if (br_v_number.isEmpty())
			broker.xpath_elem(broker_number_xpath).setText(v_number);

		broker.setChanged(true);

		broker.store(File_line.file_line("apply_license_data"));

		return broker;
	}

	@Override
	protected void on_post_store(boolean is_new) {
		super.on_post_store(is_new);

		IMA_app_advisor app_advisor = IMA_app_advisor.instance();

		int count_berater = app_advisor.get_counters().brokers_count();
		app_advisor.update_permissions(this);

		// With sync preferences activated, the broker is only created or completed when exactly
		// one broker exists; otherwise it happens after every store.
		if (IMA_sync_preferences.ima_sync_preferences().is_activated())
			if (count_berater != 1)
				return;

		try {

			Broker broker = Broker.emplace_broker();

			broker.transform();

			apply_license_data_to(broker).store(
					File_line.file_line("apply_license_data"));

		} catch (Managed_exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public void emplace_broker_for_license() throws Managed_exception {

		IMA_app_advisor app_advisor = IMA_app_advisor.instance();

		int count_berater = app_advisor.get_counters().brokers_count();

		// With zero or one broker, a broker is emplaced and completed from the license; with more,
		// nothing changes.
		if (count_berater > 1)
			return;

		Broker broker = Broker.emplace_broker();

		broker.transform();

		apply_license_data_to(broker).store(
				File_line.file_line("apply_license_data"));
	}
}
