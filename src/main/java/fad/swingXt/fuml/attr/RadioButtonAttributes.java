package fad.swingXt.fuml.attr;

import fad.lang.Types;
import fad.markup.Attr_connector;
import fad.markup.Node;

import fusion.lang.Strings;

import java.util.HashMap;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JRadioButton;

/**
 * Defines attribute connectors for {@link JRadioButton} markup elements.
 */
public class RadioButtonAttributes
{

	
	/**
	 * Name of the processor property holding the map of button groups as
	 * associated with the value of the groups 'group' attributes.
	 */
	private static final String BUTTON_GROUPS = RadioButtonAttributes.class.getName() + ".buttonGroups";


	/**
	 * Attribute connector for the markup caption attibute.
	 */
	public static final Attr_connector captionConnector = new Attr_connector()
	{

		@Override
		public void connect( Node node, String name, String value )
		{
			// Blank or whitespace-only captions clear the text by passing null. Any other value is
			// set untrimmed, so " OK " keeps its spaces. The value must not be null because trim()
			// is called on it.
			JRadioButton button = (JRadioButton)node.object();
			String caption = (Strings.isEmpty( value.trim() )) ? null : value;
			button.setText( caption );
		}
		
	};

	
	/**
	 * Attribute connector for the markup 'image' attribute.
	 */
	public static final Attr_connector imageConnector = new Attr_connector()
	{

		@Override
		public void connect( Node node, String name, String imageUrl )
		{
			// If the icon cannot be decoded (null), the button keeps whatever icon it had.
			Icon icon = Types.decodeIcon( imageUrl, node );
			if ( icon != null ) {
				((JRadioButton)node.object()).setIcon( icon );
			}
		}
		
	};
	

	/**
	 * Attribute connector for the markup 'rolloverimage' attribute.
	 */
	public static final Attr_connector rolloverImageConnector = new Attr_connector()
	{

		@Override
		public void connect( Node node, String name, String imageUrl )
		{
			// If the icon cannot be decoded (null), the current rollover icon is left unchanged.
			Icon icon = Types.decodeIcon( imageUrl, node );
			if ( icon != null ) {
				((JRadioButton)node.object()).setRolloverIcon( icon );
			}
		}
		
	};

	
	/**
	 * Attribute connector for the markup 'selected-image' attribute.
	 */
	public static final Attr_connector selectedImageConnector = new Attr_connector()
	{

		@Override
		public void connect( Node node, String name, String imageUrl )
		{
			// If the icon cannot be decoded (null), the current selected icon is left unchanged.
			Icon icon = Types.decodeIcon( imageUrl, node );
			if ( icon != null ) {
				((JRadioButton)node.object()).setSelectedIcon( icon );
			}
		}
		
	};

	
	/**
	 * Attribute connector for the markup 'horizontal-aligment' attribute.
	 */
	public static final Attr_connector horizontalAlignConnector = new Attr_connector()
	{

		@Override
		public void connect( Node node, String name, String value )
		{
			((JRadioButton)node.object()).setHorizontalAlignment(
				Types.decodeConstant( value )
			);
		}
		
	};

	
	/**
	 * Attribute connector for the markup 'vertical-text-position' attribute.
	 */
	public static final Attr_connector vTextPos = new Attr_connector() {

		@Override
		public void connect( Node node, String key, String value )
		{
			((JRadioButton)node.object()).setVerticalTextPosition(
				Types.decodeConstant( value )
			);
		}
	};

	
	/**
	 * Attribute connector for the markup 'horizontal-text-position' attribute.
	 */
	public static final Attr_connector hTextPos = new Attr_connector() {

		@Override
		public void connect( Node node, String key, String value )
		{
			((JRadioButton)node.object()).setHorizontalTextPosition( 
				Types.decodeConstant( value )
			);
		}
	};

	
	/**
	 * Attribute connector for the markup 'vertical-alignment' attribute.
	 */
	public static final Attr_connector verticalAlignConnector = new Attr_connector()
	{

		@Override
		public void connect( Node node, String name, String value )
		{
			((JRadioButton)node.object()).setVerticalAlignment(
				Types.decodeConstant( value )
			);
		}
		
	};
	
	
	/**
	 * Connector for the markup 'group' attribute.
	 */
	public static final Attr_connector groupConnector = new Attr_connector() {

		@Override
		public void connect( Node node, String name, String value )
		{
			JRadioButton button = (JRadioButton)node.object();
			// The map is kept by the processor that builds the document, so buttons in different
			// documents with group="a" do not exclude each other, and the map goes with the processor.
			@SuppressWarnings("unchecked")
			HashMap<String,ButtonGroup> buttonGroups = (HashMap<String,ButtonGroup>)node.processor().getProperty( BUTTON_GROUPS );
			if ( buttonGroups == null )
			{
				buttonGroups = new HashMap<String,ButtonGroup>();
				node.processor().putProperty( BUTTON_GROUPS, buttonGroups );
			}
			ButtonGroup group = buttonGroups.get( value );
			if ( group == null )
			{
				// The first button that names a group creates it. Later buttons with the same
				// value join that group.
				group = new ButtonGroup();
				buttonGroups.put( value, group );
			}
			group.add( button );
		}
		
	};
	
	
}
