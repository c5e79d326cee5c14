/*
 * Creates an empty ImageIcon and fills it from the src attribute. The connector loads the image
 * with SystemUtil.createImage, converts it with SystemUtil.toBufferedImage and sets it on the
 * icon. When loading returns null, the icon is left as it is.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Attr_connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Node_base;
import fad.markup.Processor;
import fad.util.SystemUtil;

import java.awt.Image;

import javax.swing.ImageIcon;

import ixrerix.XML_element;

/**
 * IconElement := image element
 *
 */
public class IconElement extends Node_base{

	public IconElement(XML_element el, Mapper ui_gen, Processor proc) {
		super(el, ui_gen, proc);
	}
	
	@Override
	public Object instantiate() {
		return new ImageIcon();
	}
	
	@Override
	public void init() {
		register_connector("src", srcConnector);
	}
	
    public static final Attr_connector srcConnector = new Attr_connector(){

		@Override
		public void connect(Node node, String attr_name, String attval) {
			
			Image image = SystemUtil.createImage(this, attval);
			
			String width =  node.attr_val("width");
			
			ImageIcon icon = (ImageIcon)node.object();
			
			if( image != null ){
				icon.setImage( SystemUtil.toBufferedImage(image) );
			}
			
		}    	
    };

}
