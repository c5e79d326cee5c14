/*
 * Builds a titled group box: a BorderLayout Swing_panel with an etched border plus 5-pixel
 * padding, wrapped in a Swing_titled_border. The title attribute is applied by
 * GroupBoxAttributes.titleConnector and fontWeight by fontWeightConnector, and both work on the
 * panel instantiate returns.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Attr_connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.Swing;
import fad.swingXt.Swing_panel;
import fad.swingXt.Swing_titled_border;
import fad.swingXt.fuml.attr.GroupBoxAttributes;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import ixrerix.XML_element;

public class Groupbox_node extends Container_node_base{
	
	
	public Groupbox_node(XML_element el, Mapper ui_gen, Processor proc) {
		super(el, ui_gen, proc);
	}
	
	@Override
	public void init(){
		super.init();
		
		register_connector("title", GroupBoxAttributes.titleConnector);
		register_connector("fontWeight", fontWeightConnector);
	}
	
	@Override
	public Object instantiate(){
		
		Swing_panel panel = new Swing_panel(new BorderLayout()); 
		
		Border border = BorderFactory.createCompoundBorder(
			BorderFactory.createEtchedBorder(), 
			BorderFactory.createEmptyBorder(5, 5, 5 ,5)
		);
		
		panel.setBorder(new Swing_titled_border(border));
		
		return panel; 
		
	}
	
    /**
     * "BOLD", in any case, selects a bold style and any other value a plain one. The font is
     * always SansSerif at Swing.scaleFontSize(13). The cast expects the component's border to be a
     * TitledBorder.
     */
    public static final Attr_connector fontWeightConnector = new Attr_connector(){

		@Override
		public void connect(Node node, String attr_name, String attval) {
			
			Border b = ((JComponent) node.object()).getBorder();
			
			int fstyle = Font.PLAIN;
			
			if ( attval.equalsIgnoreCase("BOLD") ) {
				fstyle = Font.BOLD;
			}
			
			int size = Swing.scaleFontSize(13);
			
			Font font = new Font("SansSerif", fstyle, size);
			
			((TitledBorder)b).setTitleFont( font );
			
		}    	
    };


}
