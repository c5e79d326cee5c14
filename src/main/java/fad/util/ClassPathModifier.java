package fad.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Utility class to allow simple modification of the system classpath for the purposes of adding new
 * Jars to an already-running VM.
 */
public class ClassPathModifier {

	private static final Class[] parameters = new Class[] { URL.class };

	public static void addFile(String s) throws IOException {
		addURL(new File(s));
	}

	/**
	 * Failures are only passed to Assert.debug and never thrown. This includes a system loader
	 * that is neither Dynamic_class_loader nor URLClassLoader.
	 */
	public static void addURL(File f) throws IOException {
		URL u = f.toURI().toURL();
		ClassLoader sysloader = ClassLoader.getSystemClassLoader();
		try
		{

			if (sysloader instanceof Dynamic_class_loader)
			{
				((Dynamic_class_loader) sysloader).addURL(u);
			}
			else
			{
				// addURL is protected in URLClassLoader, so it is reached through reflection.
				Method method = URLClassLoader.class.getDeclaredMethod("addURL", parameters);
				method.setAccessible(true);
				method.invoke(sysloader, u);
			}
		}
		catch (Throwable t)
		{
			Assert.debug(t);
		}
	}
}
