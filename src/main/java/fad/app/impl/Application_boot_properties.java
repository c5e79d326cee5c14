/*
 * Keeps the boot.properties file in the user's local data directory, holding string flags for the
 * database and tm rebuilds, fixture activation and a stored index hash. The constructor loads it
 * at once, creating an empty file and its parent directories when it is absent. Setters only
 * change the in-memory set until store() writes all of it back.
 */
package fad.app.impl;

import fad.util.Assert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class Application_boot_properties {

		private final Properties	properties;
		private final Application_advisor application_advisor;
	
		public Application_boot_properties(Application_advisor application_advisor) {
			super();
			this.properties = new Properties();
			this.application_advisor = application_advisor;
			// Loading in the constructor means an I/O failure makes construction itself throw a
			// RuntimeException.
			load();
		}

		private void load() {
			try {
				File properties_file = get_boot_properties_file();
				InputStream is = new FileInputStream(properties_file);
				try {
					properties.load(is);
				} finally {
					is.close();
				}
			
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		private File get_boot_properties_file() {
			final File local_appdata = application_advisor.getUserData().getLocalAppData();
			File properties_file = new File(local_appdata, "boot.properties");

			// A missing file is created empty, so the first load reads no properties and every
			// getter returns its default.
			if (properties_file.exists())
				return properties_file.getAbsoluteFile();
			else
				return create_boot_properties_file();
		}
		
		/**
		 * Methode set_property
		 * @param key
		 * @param value
		 */
		public void set_property(String key, String value) {
			// Properties rejects a null key or value with a NullPointerException.
			properties.put(key, value);
		}
		
		
		public boolean get_bool_property(String key) {
			// Boolean.valueOf accepts "true" in any case: "TRUE" gives true, while "yes" or a
			// missing key gives false.
			String string_value = properties.getProperty(key, "false");
			return Boolean.valueOf(string_value);
		}

		/** Liefert die unterscheidung ob eine Datenbank neu angelegt werden soll oder nicht.
		 * @return
		 */
		public boolean rebuild_tm_enabled() 
		{
			return Boolean.valueOf(properties.getProperty("rebuild-tm", "false"));
		}

		/** Liefert die unterscheidung ob eine Datenbank neu angelegt werden soll oder nicht.
		 * @return
		 */
		public boolean rebuild_db_enabled() 
		{
			return Boolean.valueOf(properties.getProperty("rebuild-db", "false"));
		}
		
		public void rebuild_db_enabled(boolean rebuild) {
			// Stored as lowercase strings so the getters parse them back the same way.
			properties.put("rebuild-db", rebuild ? "true" : "false");
		};
		
		public void fixture_activation_enabled(boolean activation) {
			properties.put("fixture_activation_enabled", activation ? "true" : "false");
		};
		
		public boolean fixture_activation_enabled() {
			return Boolean.valueOf(properties.getProperty("fixture_activation_enabled", "false"));
		};
		
		public void rebuild_tm_enabled(boolean rebuild) {
			properties.put("rebuild-tm", rebuild ? "true" : "false");
		};
		
		/**
		 * Methode get_previous_index_hash
		 * @return
		 */
		public String get_previous_index_hash() {
			// Answers "0" when no hash was ever written, which differs from a freshly computed
			// one.
			return properties.getProperty("db_index_hash", "0");
		}
		
		/**
		 * Methode write_new_index_hash
		 * @param hash
		 */
		public void write_new_index_hash(String hash) {
			properties.put("db_index_hash", hash);

		}

		private File create_boot_properties_file() {
			final File local_appdata = application_advisor.getUserData().getLocalAppData();
			File properties_file = new File(local_appdata, "boot.properties");
			// An existing file is kept; creation I/O errors are logged and yield null.
			if (properties_file.exists() == false) {
				try {
					properties_file.getParentFile().mkdirs();
					properties_file.createNewFile();
				} catch (IOException e) {
					Assert.debug(e);
					return null;
				}
			}
			return properties_file.getAbsoluteFile();
		}

		public void store() {
			try {			
				// Reuses the creation helper to get the path, recreating the file if it was
				// removed. The whole set then overwrites it without a header comment.
				File properties_file = create_boot_properties_file();
				OutputStream os = new FileOutputStream(
						properties_file);
				try {
					properties.store(os, null);
				} finally {
					os.close();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

	
		
	
	
}
