/*
 * Initializes Swing, parses the ui_suite.xml resource beside this class into a tiny-tree XML
 * document, and has a Processor with Grammar's mappings turn its root element into a JComponent
 * shown in a 640x480 frame.
 */
package fad.swingXt.fuml;

import fad.markup.Processor;
import fad.swingXt.Swing;
import fad.swingXt.Swing_frame;
import fad.util.Resources;

import javax.swing.JComponent;

import ixrerix.Xml;

public class UI_suite
{
	public static void main(String argv[])
	{
		try
		{
			Swing.swing_initialize();
			Processor p=new Processor();
			p.addMappingCollection(Grammar.class);
			// The cast assumes the root element maps to a JComponent.
			JComponent x=(JComponent)p.getObject(Xml.load(Resources.getResource(UI_suite.class,"ui_suite.xml").openStream(),Xml.DocumentType.TINY_TREE).getRootElement());
			Swing_frame f=new Swing_frame("UI Suite");
			f.addComponent(x);
			f.setSize(640,480);
			f.setVisible(true);
		} catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
