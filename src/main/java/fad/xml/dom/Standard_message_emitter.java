/*
 * Saxon message emitter that writes messages into its own string buffer and logs them at info
 * level when endDocument is reached.
 */
package fad.xml.dom;

import fad.util.SystemUtil;

import java.io.StringWriter;

import net.sf.saxon.serialize.MessageEmitter;
import net.sf.saxon.trans.XPathException;

public class Standard_message_emitter extends MessageEmitter {

	private final StringWriter string_writer = new StringWriter();
	
	public Standard_message_emitter() {
		try {
			setWriter(string_writer);
		} catch (XPathException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void endDocument() throws XPathException {
		super.endDocument();
		SystemUtil.logger.info(string_writer.toString());
        // Clearing the buffer after logging means each log entry holds only the output since the
        // previous endDocument.
        StringBuffer content = string_writer.getBuffer();
        content.delete(0, content.length());
	}

}
