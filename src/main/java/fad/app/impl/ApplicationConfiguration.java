/*
 * Holds the vendor and application names plus a process-wide configuration directory, and resolves
 * paths and streams against that directory. setConfigurationPath publishes the directory to the
 * XSL URI resolver and the system search path, so it has to run before any relative lookup.
 * Relative Files go through Resources.getResourceAsFile before a buffered stream is opened.
 * absolute() turns any path into a canonical one, prefixing the configuration directory only when
 * the path is neither absolute nor already inside it.
 */
package fad.app.impl;

import fad.lang.Resources;
import fad.util.Assert;
import fad.util.SystemUtil;
import fad.util.io.Files;
import fad.xml.dom.XSL_uri_resolver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ApplicationConfiguration {
	/**
	 * Static, so every instance and the static helper below share it. A null value makes
	 * isUnderConfigurationPath throw, and absolute() then returns null.
	 */
	public static String configurationPath;
	
	protected final String vendorName;
	protected final String appName;
	

	public ApplicationConfiguration(final String vendors_name, final String application_name) {
		this.appName = application_name;
		this.vendorName = vendors_name;
	}
	
	public static void setConfigurationPath(final String configurationPath) {
		ApplicationConfiguration.configurationPath = configurationPath;
		// Derived from the same value, so the resolver's base and configurationPath always name
		// the same directory.
		XSL_uri_resolver.basePath = new File(ApplicationConfiguration.configurationPath).getAbsolutePath();
		
		SystemUtil.addSearchDirectory(XSL_uri_resolver.basePath);
	}
	
	public File getFile(final String uri) throws IOException {
		return Resources.getResourceAsFile(this, uri);
	}
	
	public String getVendorName() {
	  return vendorName;
	}
	
	public String getApplicationName() {
	  return appName;
	}
	
	public InputStream getInputStream(final File file) throws IOException {
		File f = file;
		// Only relative files are looked up as resources; absolute ones are opened as given.
		if(!f.isAbsolute())
			f = getFile(f.getPath());
		
		final FileInputStream fs = new FileInputStream(f);
		return new BufferedInputStream(fs);
	}
	
	public InputStream getInputStream(final String file) throws IOException {
		return getInputStream(new File(file));
	}
	
	public InputStream getInputStream(final URL url) throws IOException {
		try {
			return url.openStream();
		} catch (Exception e1) {
			// Every failure, IOException included, leaves as an unchecked RuntimeException, so
			// callers never see the declared IOException from here.
			throw new RuntimeException(e1);
		}
	}
	
	public String absolute(String path) {
		String result;
		try {
			File candidate = new File(path);

			// Keeps an already-prefixed path from being prefixed twice. With configurationPath
			// "conf", "conf/app.xml" is canonicalised as is, while "app.xml" becomes the canonical
			// form of "conf/app.xml".
			if (candidate.isAbsolute() || isUnderConfigurationPath(path))
				result = candidate.getCanonicalPath();
			else
				result = new File(configurationPath, path).getCanonicalPath();
		} catch (Exception e) {
			// Any failure, including I/O errors from getCanonicalPath, is logged and turned into a
			// null result.
			Assert.debug(e);
			result = null;
		}
		return result;
	}
	
	private static boolean isUnderConfigurationPath(final String path) {
		if (!path.startsWith(configurationPath))
			return false;
		// Requires a separator right after the prefix. With "conf", "conf" and "conf/a" count as
		// inside, but "confX/a" fails the check on the next character 'X'.
		if (configurationPath.isEmpty() || path.length() == configurationPath.length()
				|| configurationPath.endsWith("/") || configurationPath.endsWith(File.separator))
			return true;
		final char next = path.charAt(configurationPath.length());
		return next == '/' || next == File.separatorChar;
	}
	
	public String readFile(String f) throws IOException {
		return readFile(new File(f));
	}
	
	public String readFile(File f) throws IOException {
		return Files.readFile(f);
	}
}
