/*
 * Serves one jar file as a module source. preload registers this loader in the module's loaders
 * map under the package directory of every entry, so later lookups by package reach it. The load
 * methods then build jar URLs for resources or read class bytes along with the entry's code
 * signers.
 */
package fad.module;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.security.CodeSigner;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

final class JarLoader extends ModuleLoader
{
	private final JarFile jarFile;
	private final URL    rootUrl;

	public JarLoader(Module module, File file) throws IOException
	{
		super(module);
		jarFile = new JarFile(file);
		jarFile.getName();
		rootUrl = file.toURI().toURL();
	}
	
	@Override
	public void preload() {
		Enumeration entries = jarFile.entries();
		while(entries.hasMoreElements()) {
			JarEntry entry = (JarEntry)entries.nextElement();
			getModule().loaders.put( 
					getPathForEntryName(entry.getName()), this );
		}
	}
	
	/**
	 * Keeps the text before the last slash, so "com/foo/Bar.class" gives "com/foo" and a top-level
	 * "Main.class" gives "", the default package.
	 */
	private final String getPathForEntryName(String name) {
		String result = "";
		int pos = name.lastIndexOf((int)'/');
		if( pos > -1 ) {
			result = name.substring( 0, pos );
		}
		return result;
	}

	@Override
	protected URL loadResource(String name)
	{
		JarEntry jarEntry = jarFile.getJarEntry(name);
		if (jarEntry != null)
		{	
			try {
				// The multi-argument URI constructor quotes illegal characters itself, so an
				// already encoded space is turned back first; "file:/a%20b/x.jar" then yields
				// "jar:file:/a%20b/x.jar!/p/R.txt" instead of "%2520".
				String s = rootUrl.toExternalForm().replace("%20", " ");
				URI uri = new URI("jar", s + "!/" + jarEntry.getName(), null);
				return uri.toURL();
			}
			catch (Exception e){
				throw new RuntimeException(e);
			}
		}
		
		return null;
	}
		
	public static void read (InputStream in, byte[] buffer) throws IOException
	{	
		read(in, buffer, 0, buffer.length);	 
	}

	/**
	 * Loops because one read may return fewer bytes than asked for; it stops at end of stream, so
	 * the returned count can be below length.
	 */
	public static int read (InputStream in, byte[] buffer, int offset, int length) throws IOException
	{			
		int readCount = 0;
		int offs = 0;
		
		while (offs < length)
		{		
			readCount = in.read(buffer, offset + offs, length - offs);			
			if (readCount == -1)
				break;
			
			offs += readCount;
		}
		
		return offs;
	}
	
	
	@Override
	protected ClassInfo loadClassInfo(String className) throws IOException
	{		
		String fileName = getModule().getFileNameOfClass(className);
		JarEntry jarEntry = jarFile.getJarEntry(fileName);
		if (jarEntry != null)
		{
			CodeSigner[] codeSigners = jarEntry.getCodeSigners();
			InputStream jis = jarFile.getInputStream(jarEntry);
			return load_class_info(rootUrl, jis, codeSigners);
	    }
	
		return null;
	}
}
