/*
 * Builds properties resource bundles by reading their bytes through a Reader in the charset given
 * at construction. Other bundle formats go to the default ResourceBundle.Control.
 */
package fad.swingXt.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Reads the properties files of resource bundles in the given encoding (e.g. UTF-8) instead of
 * ISO-8859-1.
 */
public class EncodingControl extends ResourceBundle.Control {

	private final Charset charset;

	public EncodingControl(Charset charset) {
		this.charset = charset;
	}

	@Override
	public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
			throws IllegalAccessException, InstantiationException, IOException {
		if (!"java.properties".equals(format))
			return super.newBundle(baseName, locale, format, loader, reload);
		String resource = toResourceName(toBundleName(baseName, locale), "properties");
		InputStream in = null;
		// On a reload, caching is turned off so that an edited file is read afresh.
		if (reload) {
			URL url = loader.getResource(resource);
			if (url != null) {
				URLConnection c = url.openConnection();
				c.setUseCaches(false);
				in = c.getInputStream();
			}
		} else
			in = loader.getResourceAsStream(resource);
		// Null tells ResourceBundle that no bundle exists here, so it goes on to the next
		// candidate locale.
		if (in == null)
			return null;
		// The reader is closed, and the stream with it, once the bundle holds all entries.
		try (InputStreamReader reader = new InputStreamReader(in, charset)) {
			return new PropertyResourceBundle(reader);
		}
	}
}
