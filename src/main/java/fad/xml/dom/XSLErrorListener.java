/*
 * Saxon error listener that sends warnings to the logger at warning level, and errors and fatal
 * errors at severe.
 */
package fad.xml.dom;

import fad.util.SystemUtil;

import javax.xml.transform.TransformerException;

import net.sf.saxon.lib.StandardErrorListener;

public class XSLErrorListener extends StandardErrorListener {
	
	public void warning(TransformerException exception){
		SystemUtil.logger.warning(line(exception));
	}
	
	public void error(TransformerException exception){
		SystemUtil.logger.severe(line(exception));
	}
	
	public void fatalError(TransformerException exception){
		SystemUtil.logger.severe(line(exception));
	}
	
	// Checks for a locator. Without one, the line is just the message.
	private static String line(TransformerException exception){
		if(exception.getLocator() != null) {
			return String.format("%s;Zeile: %s;%s", exception.getLocator().getSystemId(), exception.getLocator().getLineNumber(), exception.getMessage());
		}
		return String.format("%s", exception.getMessage());
	}
	
}
