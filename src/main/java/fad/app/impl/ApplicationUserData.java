/*
 * Resolves the per-user local data directory once at construction and makes it the root for logs.
 * The directory is built from the advisor's vendor, name and version, plus an optional
 * subdirectory taken from a system property. The XPath value accessors read and write whatever
 * document getDocument returns.
 */
package fad.app.impl;

import fad.util.LogUtils;
import fad.util.SystemUtil;

import fusion.lang.Strings;

import java.io.File;

import managed_data.Managed_document;

public class ApplicationUserData {
	private final File localAppData ;
	private final Application_advisor advisor;
	
	public ApplicationUserData(Application_advisor advisor) {
		this.advisor = advisor;
		// Runs during construction, so the advisor must already reach its configuration through
		// the Application singleton's launcher.
		localAppData = this.local_app_data();
		// Static log root: the most recently constructed instance decides where logs go.
		LogUtils.logRootDirectory = localAppData;
	}

	public static String local_app_data_subdirectory_name()
	{
		// An unset property yields an empty subdirectory name rather than null.
		return Strings.nullToEmpty(System.getProperty("appKit.userData.subDirectory"));
	}	
	
	public File local_app_data() {
		final String subDirectory = local_app_data_subdirectory_name();
		return SystemUtil.getLocalAppData(
			getAdvisor().getVendor(), //vendor
			getAdvisor().name(), // Name
			getAdvisor().getVersion(),
			subDirectory);
	}
	
	public String getValue(String xpath) {
		Managed_document doc = getDocument();
		
		return doc.xpath_val(xpath);
	}
	
	public Managed_document getDocument() {
		return null;
	}

	/**
	 * Liefert das lokale Datenverzeichnis
	 */
	public File getLocalAppData() {
		return localAppData;
	}

	protected Application_advisor getAdvisor() {
		return advisor;		
	}
	
	/*
	 * Liefert das Betriebssystem abhaenge Datenverzeichnis
	 * @deprecated
	 */
	@Deprecated
	public String getOSLocalAppData()
	{
		return getLocalAppData().getAbsolutePath();
	}

	public void setValue(String xpath, String value) {
		getDocument().set_value(xpath, value);
	}

	public void storePreferences() {
		throw new UnsupportedOperationException();
	}
}
