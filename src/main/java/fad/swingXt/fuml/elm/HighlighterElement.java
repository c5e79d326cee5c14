/*
 * Abstract base for highlighter elements that registers one connector. fontWeight derives a plain
 * or bold font from the look-and-feel "Table.font" and sets it as both the selected and the
 * unselected font of the node's Highlighter.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Attr_connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Node_base;
import fad.markup.Processor;
import fad.swingXt.highlighter.Highlighter;

import java.awt.Font;

import javax.swing.UIManager;

import ixrerix.XML_element;

public abstract class HighlighterElement extends Node_base{

	public HighlighterElement(XML_element el, Mapper ui_gen, Processor proc) {
		super(el, ui_gen, proc);
	}
	
	@Override
	public void init(){
		
		register_connector("fontWeight", fontWeightConnector);
		
	}
	
    public static final Attr_connector fontWeightConnector = new Attr_connector(){

		@Override
		public void connect(Node node, String attr_name, String attval) {
			
			Highlighter hl = (Highlighter)node.object();
			
			int fstyle = Font.PLAIN;
			
			if ( attval.equalsIgnoreCase("BOLD") ) {
				fstyle = Font.BOLD;
			}
			
			// deriveFont keeps the table font's family and size and changes only the style.
			Font font = UIManager.getFont("Table.font").deriveFont(fstyle);
			
			hl.setSelectedFont(font);
			hl.setUnselectedFont(font);
			
		}    	
    };

}
