package fad.swingXt.fuml.attr;

import fad.app.IApplicationWindow;
import fad.app.impl.dialog.Application_dialog;
import fad.lang.Types;
import fad.markup.Attr_connector;
import fad.markup.Node;

import java.awt.Point;

/**
 * Defines markup attribute connectors for window related elements.
 */
public class WindowAttributes extends Types
{

	
	/**
	 * Attribute connector for the 'position' markup attribute.
	 */
	public static final Attr_connector positionConnector = new Attr_connector()
	{

		@Override
		public void connect( Node node, String name, String value )
		{
			IApplicationWindow  window = (IApplicationWindow)node.object();
			// position type 1: centered, 3: at the given point
			if ( "center".equalsIgnoreCase( value ) )
			{
				window.getWindowConfigurer().setInitialPosition( 
					1, 
					null 
				);
			}
			else if ( "centerOnScreen".equalsIgnoreCase( value ) )
			{
				// "centerOnScreen" is handled exactly like "center".
				window.getWindowConfigurer().setInitialPosition( 
					1, 
					null 
				);
			}
			else
			{
				// Any other value is read as a number list. For example, "100 200" gives
				// Point(100, 200). Values beyond the second are ignored, and fewer than two
				// numbers leave the position unchanged.
				Number[] pos = Types.decodeNumberList( value );
				if ( pos.length >= 2 )
				{
					Point point = new Point( pos[0].intValue(), pos[1].intValue() );
					window.getWindowConfigurer().setInitialPosition( 
						3, 
						point 
					);
				}
			}
		}
		
	};
	
	
	/**
	 * Attribute connector for the 'size' markup attribute.
	 */ 
	public static final Attr_connector sizeConnector = new Attr_connector()
	{

		@Override
		public void connect( Node node, String key, String val )
		{
			IApplicationWindow  window = (IApplicationWindow)node.object();
			if ( "max".equalsIgnoreCase( val ) )
			{
				window.getWindowConfigurer().setInitialDimensionType(
					1
				);
			}
			else if ( "pack".equalsIgnoreCase( val ) )
			{
				// -1 lets the window be packed
				window.getWindowConfigurer().setInitialWidth( -1 );
				window.getWindowConfigurer().setInitialHeight( -1 );
			}
			else
			{
				// Except for "max" and "pack", the value must be two integers separated by a
				// single whitespace character, such as "800 600" for width 800 and height 600.
				String[] sizes = val.split("\\s");
				int width = Integer.parseInt( sizes[0] );
				int height = Integer.parseInt( sizes[1] );
				window.getWindowConfigurer().setInitialWidth( width );
				window.getWindowConfigurer().setInitialHeight( height );
			}
		}
		
	};
	
	
	/**
	 * Controls, whether the window should be resizeable or not.
	 */
	public static final Attr_connector resizeableConnector = new Attr_connector()
	{

		@Override
		public void connect( Node node, String name, String value )
		{
			boolean resizeable = Types.bool( value );
			IApplicationWindow window = (IApplicationWindow)node.object();
			// Only Application_dialog windows take this setting. Other window types ignore it.
			if ( window instanceof Application_dialog )
			{
				((Application_dialog)window).setResizable( resizeable );
			}
		}
		
	};
	
	
	/**
	 * Attribute connector for the markup attribute 'title'. 
	 */
	public static final Attr_connector titleConnector = new Attr_connector()
	{
		
		/**
		 * Is invoked by the fuml-engine.
		 * @param node
		 * 		The node, whose object the attribute corresponds to.
		 * @param name
		 * 		The attribute name.
		 * @param value
		 * 		The attribute value.
		 */
		@Override 
		public void connect( Node node, String name, String value )
		{
			IApplicationWindow window = (IApplicationWindow)node.object();
			// The value is passed on verbatim, with no trimming or empty check.
			window.getWindowConfigurer().setTitle( value );
		}
		
	};
	

	
	
}
