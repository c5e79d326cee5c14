/*
 * Classifies the operating system once, at construction, from os.name, and names three system
 * properties together with their keys.
 */
package galteza.core;

import java.util.Locale;

/**
 * The operating system the program runs on, and the standard system properties.
 */
public class Platform {

	public enum Type {
		WINDOWS, OSX, LINUX, OTHER
	}

	public enum SystemProperty {
		JAVA_IO_TMPDIR("java.io.tmpdir"),
		USER_HOME("user.home"),
		OS_NAME("os.name");

		private final String key;

		SystemProperty(String key) {
			this.key = key;
		}

		public String key() {
			return key;
		}

		/** Read on each call. */
		public String value() {
			return System.getProperty(key);
		}
	}

	private final Type type;

	public Platform() {
		// String.valueOf turns a missing os.name into "null", which falls through to OTHER;
		// lower-casing with Locale.ROOT makes "Mac OS X" map to OSX whatever the default locale.
		String os = String.valueOf(System.getProperty("os.name")).toLowerCase(Locale.ROOT);
		if (os.startsWith("windows")) {
			type = Type.WINDOWS;
		} else if (os.startsWith("mac") || os.contains("os x") || os.startsWith("darwin")) {
			type = Type.OSX;
		} else if (os.contains("linux")) {
			type = Type.LINUX;
		} else {
			type = Type.OTHER;
		}
	}

	public Type getType() {
		return type;
	}
}
