/*
 * Maps scroll box markup values onto the scroll bar policies of the JScrollPane held as the node's
 * object, with one connector for each axis. Both connectors test the words in the same order and
 * ignore case.
 */
package fad.swingXt.fuml.attr;

import fad.lang.Types;
import fad.markup.Attr_connector;
import fad.markup.Node;

import javax.swing.JScrollPane;

/**
 * Markup attribute connectors for the scroll box element.
 */
public class ScrollBoxAttributes
{

	
	/**
	 * Controls the visibility of the vertical scrollbar.
	 */
	public static final Attr_connector verticalConnector = new Attr_connector() {

		@Override
		public void connect( Node node, String key, String value )
		{
			JScrollPane scrollpane = (JScrollPane)node.object();
			// The order of the tests matters. 'force' gives ALWAYS, and 'auto' gives AS_NEEDED.
			// After those, any value that Types.bool reads as true also gives AS_NEEDED. Every
			// value bool rejects ends in NEVER, which hides the bar.
			if ( "force".equalsIgnoreCase( value ) )
			{
				scrollpane.setVerticalScrollBarPolicy(
					JScrollPane.VERTICAL_SCROLLBAR_ALWAYS
				);
			}
			else if ( "auto".equalsIgnoreCase( value ) )
			{
				scrollpane.setVerticalScrollBarPolicy(
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED 
				);
			}
			else if  ( Types.bool( value ))
			{
				scrollpane.setVerticalScrollBarPolicy(
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED 
				);
			}
			else
			{
				scrollpane.setVerticalScrollBarPolicy(
					JScrollPane.VERTICAL_SCROLLBAR_NEVER
				);
			}
		}
		
	};

	
	/**
	 * Controls the visibility of the horizontal scrollbar.
	 */
	public static final Attr_connector horizontalConnector = new Attr_connector() {

		@Override
		public void connect( Node node, String key, String value )
		{
			JScrollPane scrollpane = (JScrollPane)node.object();
			
			// This uses the same order as the vertical connector: force, then auto, then
			// Types.bool, with NEVER as the fallback.
			if ( "force".equalsIgnoreCase( value ) )
			{
				scrollpane.setHorizontalScrollBarPolicy(
					JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS
				);
			}
			else if ( "auto".equalsIgnoreCase( value ) )
			{
				scrollpane.setHorizontalScrollBarPolicy( 
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
				 );
			}
			else if  ( Types.bool( value ))
			{
				scrollpane.setHorizontalScrollBarPolicy(
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED 
				);
			}
			else
			{
				scrollpane.setHorizontalScrollBarPolicy(
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
				);
			}
		}
		
	};

	
}
