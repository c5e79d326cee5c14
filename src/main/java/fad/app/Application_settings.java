package fad.app;

import fad.app.impl.Application;
import fad.lang.Types;
import fad.util.SystemUtil;

/**
 * Switches of the user interface. Each one is read from the system property of the same key,
 * else from the application properties (application.properties of the advisor), else it takes
 * its default.
 */
public final class Application_settings {

	public static final String LAF_OSX_VAQUA_ADDITION = "laf.osx.vaqua_addition";
	public static final String NATIVE_TITLE_BAR = "native_title_bar";
	public static final String IMA_MODERN_UI = "ima.modern_ui";

	private Application_settings() {
	}

	/**
	 * The VAqua look-and-feel additions; only on macOS, off by default.
	 */
	public static boolean is_laf_osx_vaqua_addition_enabled() {
		return SystemUtil.is_mac() && enabled(LAF_OSX_VAQUA_ADDITION, false);
	}

	/**
	 * The platform's window title bar instead of the drawn one; off by default.
	 */
	public static boolean is_native_title_bar_enabled() {
		return enabled(NATIVE_TITLE_BAR, false);
	}

	/**
	 * The modern user interface (the dashboard as starting page); on by default.
	 */
	public static boolean is_ima_modern_ui_enabled() {
		return enabled(IMA_MODERN_UI, true);
	}

	private static boolean enabled(String key, boolean fallback) {
		String value = System.getProperty(key);
		if (value == null && Application.isLoaded() && Application.app_advisor() != null)
			value = Application.app_advisor().getProperty(key);
		return value == null ? fallback : Types.bool(value);
	}
}
