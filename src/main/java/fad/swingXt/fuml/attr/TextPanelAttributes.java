/*
 * Connects a text panel's scroll bar markup attributes to the JScrollPane around its text
 * component, with one connector for each axis. Each reads its value through Types.bool: a true
 * value gives the AS_NEEDED policy, and anything else gives NEVER.
 */
package fad.swingXt.fuml.attr;

import fad.lang.Types;
import fad.markup.Attr_connector;
import fad.markup.Node;

import javax.swing.JScrollPane;

public class TextPanelAttributes extends Types
{


	/**
	 * vertical scroll connector for a JScrollPane, which
	 * the text component decorates ;)
	 */
	public static final Attr_connector verticalScrollBarConnector = new Attr_connector()
	{
		@Override
		public void connect( Node node, String key, String value )
		{
			boolean scroll_bar = Types.bool( value );
			JScrollPane textarea = (JScrollPane)node.object();
			// Unlike the scroll box connectors, there is no 'force' or 'auto' keyword here, so
			// 'auto' counts only as whatever Types.bool makes of it.
			if ( textarea != null && scroll_bar ) {
				textarea.setVerticalScrollBarPolicy(
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
				);
			} else {
				textarea.setVerticalScrollBarPolicy(
					JScrollPane.VERTICAL_SCROLLBAR_NEVER
				);
			}
		}
	};


	/**
	 * Connector for the markup 'horizontalscrollbar' attribute.
	 */
	public static final Attr_connector horizontalScrollBarConnector = new Attr_connector()
	{

		@Override
		public void connect( Node node, String name, String value )
		{
			boolean scroll = Types.bool( value );
			JScrollPane scrollpane = (JScrollPane)node.object();
			if ( scrollpane != null && scroll ) {
				scrollpane.setHorizontalScrollBarPolicy(
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
				);
			} else {
				scrollpane.setHorizontalScrollBarPolicy( 
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER 
				);
			}
		}
		
	};


}
