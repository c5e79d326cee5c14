package fad.xml.dom;

import fad.util.SystemUtil;

import javax.xml.transform.TransformerException;

import net.sf.saxon.lib.StandardErrorListener;

/**
 * Logs to the application logger as "systemId;Zeile: line;message", with the fields separated by
 * semicolons.
 */
public class XSLErrorListener extends StandardErrorListener {
	
	public void warning(TransformerException exception){
		if(exception.getLocator() != null) {
			SystemUtil.logger.warning(String.format("%s;Zeile: %s;%s", exception.getLocator().getSystemId(), exception.getLocator().getLineNumber(), exception.getMessage()));
		} else {
			SystemUtil.logger.warning(String.format("%s", exception.getMessage()));
		}
	}
	
	public void error(TransformerException exception){
		// Checks for a locator. Without one, it logs just the message.
		if(exception.getLocator() != null) {
			SystemUtil.logger.severe(String.format("%s;Zeile: %s;%s", exception.getLocator().getSystemId(), exception.getLocator().getLineNumber(), exception.getMessage()));
		} else {
			SystemUtil.logger.severe(String.format("%s", exception.getMessage()));
		}
	}
	
	public void fatalError(TransformerException exception){
		if(exception.getLocator() != null) {
			SystemUtil.logger.severe(String.format("%s;Zeile: %s;%s", exception.getLocator().getSystemId(), exception.getLocator().getLineNumber(), exception.getMessage()));
		} else {
			SystemUtil.logger.severe(String.format("%s", exception.getMessage()));
		}
	}
	
}
