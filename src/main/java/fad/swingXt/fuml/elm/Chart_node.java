/*
 * Renders a chart described by the markup into an image panel. The element is serialized, parsed
 * again as a W3C DOM, drawn by JFreechart into a temporary PNG file, and that file is loaded as
 * the panel's image.
 */
package fad.swingXt.fuml.elm;

import fad.chart.JFreechart;
import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.Swing_image_panel;
import fad.util.Assert;
import fad.util.io.Files;

import java.awt.Toolkit;
import java.io.File;
import java.io.StringReader;

import ixrerix.XML_element;
import ixrerix.Xml;

public class Chart_node extends Container_node_base {
	
	public Chart_node(XML_element element, Mapper mapper, Processor processor) {
		super(element, mapper, processor);
	}

	public Object instantiate() {
		Swing_image_panel image_panel = new Swing_image_panel();
		
		try {
			File tempfile = Files.createTempFile("evvemex", ".png");
			String xml = node().serialize();
			JFreechart.writeChartAsPNG(Xml.create_w3c_document(Xml.xml_input_source(new StringReader(xml))).getDocumentElement(), tempfile);	
			image_panel.setImage(Toolkit.getDefaultToolkit().createImage(tempfile.getPath()));
		} catch (Exception e) {
			// A failure is only passed to Assert.debug, so the panel is still returned, without an
			// image.
			Assert.debug(e);
		}
	
		
		return image_panel;
	}
}
