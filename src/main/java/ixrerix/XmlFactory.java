package ixrerix;

import java.io.IOException;

import org.xml.sax.InputSource;

/**
 * Creates the documents of one kind of tree.
 */
public interface XmlFactory
{
	XmlDocument createDocument(InputSource source) throws IOException;

	/** An empty document: the first element appended becomes its root. */
	XmlDocument createDocument();
}
