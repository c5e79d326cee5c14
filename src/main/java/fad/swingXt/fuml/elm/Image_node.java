/*
 * Maps an image element onto an ImagePaintDelegate painter. instantiate creates the painter with
 * Cover scaling, init registers the src, width and height connectors, and on_connected applies x
 * and y. Connected attributes change the painter. getWidth and getHeight report a size taken from
 * the attributes, then from the loaded image, then from the base class.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Attr_connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.decorator.ImagePaintDelegate;
import fad.util.SystemUtil;

import java.awt.Image;
import java.awt.image.BufferedImage;

import ixrerix.XML_element;

public class Image_node extends Path_painter_node_base
{
    public Image_node (XML_element elm, Mapper mapper, Processor processor)
    {
    	super (elm, mapper, processor);
    }

	@SuppressWarnings("unchecked")
	@Override
	public Object instantiate () 
	{
		// Cover is set here as the default scale type.
		ImagePaintDelegate paintable = new ImagePaintDelegate ();
		paintable.setScaleType (ImagePaintDelegate.ScaleType.Cover);
		return paintable;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void on_connected (boolean created)
	{
		super.on_connected (created);

        final ImagePaintDelegate paintable = object ();

		// connect attributes to properties of painter (ImagePaintDelegate)

		String sx = attr_val ("x");
		// An explicit x or y turns alignment off so the given coordinate is used. When both are
		// empty, alignment keeps the painter's own setting.
		if (!sx.isEmpty ()) {
			paintable.setAlignmentEnabled (false);
			paintable.setX (Types.decodeInt (sx));
		}

		String sy = attr_val ("y");
		if (!sy.isEmpty ()) {
			paintable.setAlignmentEnabled (false);
			paintable.setY (Types.decodeInt (sy));
		}
	}
	
	@Override
	public int getWidth ()
	{
		// Size is resolved by priority. For example, width="40" returns 40 even if a 100-pixel
		// image is loaded. With no attribute and no image, the base class decides.
		String attr = attr_val ("width");
		if (attr.length () > 0)
			return Types.decodeInt (attr); // user preference has highest priority
		
		ImagePaintDelegate paintable = (ImagePaintDelegate) object ();

		Image img = paintable.getImage ();
		// A null ImageObserver is passed, so an image that is not fully loaded can report -1 here.
		if (img != null)
			return img.getWidth (null); // natural width is second highest priority
		
		return super.getWidth (); // fall back to stretching to layout manager
	}

	@Override
	public int getHeight ()
	{
		String attr = attr_val ("height");
		if (attr.length () > 0)
			return Types.decodeInt (attr); // user preference has highest priority
		
		ImagePaintDelegate paintable = (ImagePaintDelegate) object ();

		Image img = paintable.getImage ();
		if (img != null)
			return img.getHeight (null); // natural height is second highest priority
		
		return super.getHeight (); // fall back to stretching to layout manager
	}
	
	final static public Attr_connector 
			widthConnector = (node, name, value) -> {
				int width = Types.decodeInt (value);
				((ImagePaintDelegate)node.object ()).setWidth (width);
			},
			heightConnector = (node, name, value) -> {
				int height = Types.decodeInt (value);
				((ImagePaintDelegate)node.object ()).setHeight (height);
			};

	final static public 
			Attr_connector srcConnector = new Attr_connector ()
	{
		@Override
		public void connect (Node node, String name, String value)
		{
			// The connector itself is passed to createImage along with the src value. When no
			// image comes back, the painter keeps its previous image.
			Image img = SystemUtil.createImage (this, value);

			if (img != null) {
				// The painter is always handed a BufferedImage, even when createImage returned
				// some other Image type.
				BufferedImage bi = SystemUtil.toBufferedImage (img);
				((ImagePaintDelegate)node.object ()).setImage (bi);
			}
		}
	};
	
	@Override
	public void init ()
	{
		super.init ();

		register_connector ("src", srcConnector); // optional
		register_connector ("width", widthConnector); // optional
		register_connector ("height", heightConnector); // optional
	}
}
