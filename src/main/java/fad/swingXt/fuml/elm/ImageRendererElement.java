/*
 * Creates an ImageRendererController and, after the base on_connected work, decodes the src
 * attribute with Types.decodeImage and hands the image to the controller. A null result leaves the
 * controller's image untouched.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.renderer.ImageRendererController;

import java.awt.Image;

import ixrerix.XML_element;

public class ImageRendererElement extends Renderer_node_base{

	public ImageRendererElement(XML_element el, Mapper ui_gen, Processor proc) {
		super(el, ui_gen, proc);
		
	}

	@Override
	public Object instantiate() {
		return new ImageRendererController();
	}
	
	@Override
	public void on_connected(boolean created){
		
		super.on_connected(created);
		
		ImageRendererController ctrl = (ImageRendererController)object();
		
		Image image = Types.decodeImage(  attr_val("src") , this);
		
		if(image != null){
			ctrl.setImage(image);
		}
		
	}

}
