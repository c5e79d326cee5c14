/*
 * Sets visibility switches on the Managed_wizard_pane a node carries, and decodes every value with
 * Types.bool.
 */
package fad.swingXt.fuml.attr;

import fad.lang.Types;
import fad.markup.Attr_connector;
import fad.markup.Node;

import net.evvemex.ida.gui.Managed_wizard_pane;

public class WizardAttributes
{

	
	/**
	 * Attribute connector for the markup 'showComplete' attribute.
	 */
	public static final Attr_connector showComplete = new Attr_connector() {

		@Override
		public void connect( Node node, String name, String value )
		{
			// A value that bool reads as false turns the completion display off.
			boolean showComplete = Types.bool( value );
			((Managed_wizard_pane)node.object()).setShowCompleteEnabled( showComplete );
		}
		
	};

	
	/**
	 * Attribute connector for the markup 'navigation' attribute.
	 */
	public static final Attr_connector navigationConnector = new Attr_connector() {

		@Override
		public void connect( Node node, String name, String value )
		{
			boolean navigation = Types.bool(  value );
			Managed_wizard_pane wizard = (Managed_wizard_pane)node.object();
			wizard.setNavigationVisible( navigation );
			// Auto-hide is switched off for either value. Once this attribute is present, the
			// navigation visibility therefore stays as the markup set it.
			wizard.setAutoHideNavigationEnabled( false );
		}
		
	};

	
	/**
	 * Attribute connector for the markup 'title' attribute.
	 */
	public static final Attr_connector titleConnector = new Attr_connector() {

		@Override
		public void connect( Node node, String name, String value )
		{
			// The 'title' value only toggles whether the title area is visible; it sets no title
			// text.
			boolean title = Types.bool(  value );
			((Managed_wizard_pane)node.object()).setTitleAreaVisible( title );
		}
		
	};

	
}
