/*
 * Creates a PDF view component and, once it is connected, loads it from the uri attribute when
 * that value starts with http or file:.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.INPdfView;
import fad.util.Assert;

import java.net.URL;

import ixrerix.XML_element;

public class PdfViewElement extends Component_node_base {

	public PdfViewElement(XML_element owner, Mapper mapper, Processor builder) {
		super(owner, mapper, builder);
	}

	@Override
	public Object instantiate() {
		return new INPdfView();
	}

	@Override
	protected void on_connected(boolean created) {
		try {
			INPdfView pdfView = (INPdfView) object();
			String uri = attr_val("uri");

			if (uri.startsWith("http") || uri.startsWith("file:")) {
				URL url = new URL(uri);
				pdfView.setUrl(url);
			} else {
				if (!uri.isEmpty()) {
					// Other non-empty URIs are only reported in debug output and an empty one is
					// skipped silently; any exception, such as a malformed URL, is likewise only
					// reported.
					Assert.debug("unsupported URI " + uri);
				}
			}
		} catch (Exception e) {
			Assert.debug(e);
		}
	}

}
