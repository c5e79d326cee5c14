package fad.app.impl;

import fad.extension.INExtensionManager;

import java.util.Properties;

import ixrerix.Xml;
import wt_kit.Web_engine;

/**
 * Sets the Application singleton up as the launcher does, without the launcher: an advisor with
 * its configuration and version, and an empty extension configuration (application.xml).
 */
public final class Test_application {

	public static final String NAME = "Testanwendung";

	private static final ApplicationConfiguration configuration = new ApplicationConfiguration("evvemex", "test");

	private static boolean started = false;

	private Test_application() {
	}

	public static synchronized void start() throws Exception {
		if (started)
			return;
		INExtensionManager.getInstance().load(Xml.load("<application/>", Xml.DocumentType.TINY_TREE));
		Application_advisor advisor = new Application_advisor() {
			@Override
			public Web_engine embedded_web_engine() {
				return null;
			}

			@Override
			public String name() {
				return NAME;
			}

			@Override
			public ApplicationConfiguration getConfiguration() {
				return configuration;
			}
		};
		Properties version = new Properties();
		version.setProperty("application.major-version", "5");
		version.setProperty("application.minor-version", "2");
		version.setProperty("application.minor-subversion", "1");
		version.setProperty("application.minor-bugfix-version", "7");
		advisor.setVersion(new Application_version(version));
		advisor.application_title(NAME);
		Application.getInstance().setAdvisor(advisor);
		// as the launcher does (Swing set up unless headless); true leaves out the observer that
		// ends the process when the last window closes
		Application.getInstance().init(true);
		started = true;
	}
}
