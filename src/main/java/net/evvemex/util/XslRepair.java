/*
 * Copies each file that Files.listFiles finds for the *.xsl pattern under a base directory into a
 * destination directory, keeping its relative path. While copying, import and include hrefs are
 * rewritten into paths relative to the stylesheet's own folder. The XML tree is parsed only to
 * find the hrefs; the rewrite itself is a plain text replacement on the raw file, read and written
 * as ISO-8859-15.
 */
package net.evvemex.util;

import fad.util.Assert;
import fad.util.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;

import ixrerix.XML_element;
import ixrerix.Xml;

public class XslRepair {

	private final File baseDirectory;
	private final File destinationDirectory;
	
	public XslRepair( File _baseDirectory, File _destDirectory ) throws FileNotFoundException {
		// The base must be an existing directory, otherwise FileNotFoundException carries its
		// absolute path. The destination is created up front.
		if( _baseDirectory.exists() && _baseDirectory.isDirectory() ) {
			this.destinationDirectory = _destDirectory;
			this.baseDirectory = _baseDirectory.getAbsoluteFile();
			this.destinationDirectory.mkdirs();
		} else {
			throw new FileNotFoundException(_baseDirectory.getAbsolutePath());
		}
	}
	
	public void relativizeImports() throws IOException {
		for( final File match : Files.listFiles(baseDirectory, new String[] { "*.xsl" }) ) {
			final FileInputStream fis = new FileInputStream(match);
			final InputStreamReader reader = new InputStreamReader(fis, "ISO-8859-15");
			String xsl = "";
			int read;
			
			while( (read = reader.read()) != -1 )
				xsl += (char)read;
			
			reader.close();
			
			final Iterator it = Xml.load(match, Xml.DocumentType.JAXP_TREE).getRootElement().element_iterator();
			
			while( it.hasNext() ) {
				final XML_element el = (XML_element)it.next();
				
				// Matches the local name in any case, so prefixed xsl:import and xsl:include
				// elements are found.
				if( "import".equalsIgnoreCase(el.getLocalName()) || "include".equalsIgnoreCase(el.getLocalName()) ) {
					final String href = el.attr_val("href");
					String hrefpath = href;
					
					// Known scheme prefixes are stripped, so file:lib/x.xsl becomes lib/x.xsl. An
					// href with no colon is already relative and is skipped, and one with an
					// unknown scheme keeps its full text.
					if( href.startsWith("file:") )
						hrefpath = href.substring(5);
					else if( href.startsWith("/") )
						hrefpath = href.substring(1);
					else if( href.startsWith("arg:/file,") )
						hrefpath = href.substring("arg:/file,".length());
					else if( href.startsWith("arg://file,") )
						hrefpath = href.substring("arg://file,".length());
					else if( href.startsWith("ida:/file,") )
						hrefpath = href.substring("ida:/file,".length());
					else if( href.startsWith("ida://file,") )
						hrefpath = href.substring("ida://file,".length());
					else if( href.indexOf(":") == -1 )
						continue;
					
					String abs = hrefpath;
					
					// Only paths with a separator are re-resolved. For example, with the
					// stylesheet in base/a and hrefpath lib/x.xsl, the target is base/lib/x.xsl,
					// rel is ../lib and abs is ../lib/x.xsl.
					if( hrefpath.indexOf(File.separator) != -1 ) {
						File f = new File(baseDirectory, hrefpath);
						Path stylesheet_folder = Paths.get(match.getParentFile().getAbsolutePath());
						Path target_folder = Paths.get(f.getParentFile().getAbsolutePath());
						String rel = stylesheet_folder.relativize(target_folder).toString();
						String name = f.getName();
						abs = new File(rel, name).getPath();
						// When both folders are the same, rel is "", and new File("", name) yields
						// /name; this strips that back to name.
						if( abs.startsWith("/") )
							abs = abs.substring(1);
					}
					
					// The href is replaced only if the target exists relative to the stylesheet's
					// folder, and String.replace swaps every occurrence of the href text in the
					// file.
					if( new File(match.getParent(), abs).exists() )
						xsl = xsl.replace(href, abs);
					else {
						System.out.println(match);
						Assert.debug("doesn't exist %s", abs);
					}
				}
			}
			
			// The output path mirrors the stylesheet's location relative to the base directory.
			final Path base_path = Paths.get(baseDirectory.getAbsolutePath());
			final Path match_path = Paths.get(match.getAbsolutePath());
			final String rel = base_path.relativize(match_path).toString();
			final File f = new File(destinationDirectory, rel);
			f.getParentFile().mkdirs();
			
			Files.writeFile(f, xsl, "ISO-8859-15");
		}
	}
	
	public static void main(String[] args) {
		// Fixed source and destination directories; errors from either step are only logged.
		File _src = new File("ima/config");
		File _dst = new File("/tmp/ima-config");
		
		try {
			XslRepair repair = new XslRepair(_src, _dst);
			repair.relativizeImports();
		} catch (FileNotFoundException e) {
			Assert.debug(e);
		} catch (IOException e) {
			Assert.debug(e);
		}
	}

}
