package fad.swingXt.fuml.attr;

import fad.lang.Types;
import fad.markup.Attr_connector;
import fad.markup.Node;
import fad.swingXt.Swing_password_field;
import fad.swingXt.Swing_textfield;
import fad.swingXt.text.AbstractDocumentFilter;
import fad.swingXt.text.DocumentAcceptFilter;
import fad.swingXt.text.DocumentCompositeFilter;
import fad.swingXt.text.DocumentSizeFilter;

import java.awt.Color;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

/**
 * Class that implements fuml attribute connectors for the element 'textfield'.
 */
public class TextFieldAttributes
{

	
	/**
	 * Markup attribute connector for the attribute 'placeholder'.
	 */
	public static final Attr_connector placeholder = (node, name, value) -> {
		// A null value is ignored. Types other than Swing_textfield and Swing_password_field are
		// also ignored.
		if ( value != null )
		{
			Object object = node.object();
			if ( object instanceof Swing_textfield ) {
				((Swing_textfield)object).setPlaceholderText( value );
			} else if ( object instanceof Swing_password_field ) {
				((Swing_password_field)object).setPlaceholderText( value );
			}
		}
	};


	/**
	 * Attribute connector for the markup attribute foreground.
	 */
	public static final Attr_connector foreground = (node, name, value) -> {
		JTextField field = (JTextField)node.object();
		Color color = Types.decodeColor( value );
		// The enabled state at connect time decides the target. A field that is already disabled
		// gets only its disabled text colour, and its normal foreground is left untouched.
		if ( color != null && field.isEnabled() )
		{
			field.setForeground( color );
		} 
		else if ( color != null )
		{
			field.setDisabledTextColor( color );
		}
	};
	
	
	/**
	 * Attribute connector for the markup attribute 'on-max'.
	 */
	public static final Attr_connector on_max = (node, k, val) ->
	{
		JTextComponent component = (JTextComponent)node.object();
		// The limit is read from the node's 'max' attribute directly, so the result does not
		// depend on which attribute connects first. An empty 'max' gives -1.
		String string_max = node.attr_val( "max" );
		int max = -1;
		if ( string_max.length() > 0 ) {
			max = Types.decodeInt( string_max );
		}
	
		// Only "nextfocus", in any case, has an effect. That branch requires the component to be a
		// Swing_textfield.
		if ( "nextfocus".equalsIgnoreCase( val ) ) 
		{
			((Swing_textfield)component).setNextFocusOnMax( max );
		}
	
	};


	/**
	 * Attribute connector for the markup attribute 'accept-document'.
	 */
	public static final Attr_connector accept = (node, k, val) -> {
		JTextComponent component = (JTextComponent)node.object();
		DocumentFilter filter = filter( val );
		// The filter is only attached when the document is an AbstractDocument. Otherwise the
		// built filter is discarded.
		if ( component.getDocument() instanceof AbstractDocument )
		{
			filter( component, filter);
		}
	};
	
	
	/**
	 * Creates and returns a document filter for the given configuration string.
	 * @param config
	 * 		The filter configuration string.
	 * @return
	 * 		The created document filter object.
	 */
	public static DocumentFilter filter( String config ) 
	{
		DocumentAcceptFilter filter;
		// Keywords are matched ignoring case.
		if ( "uppercase".equalsIgnoreCase( config ) ) {
			filter = new DocumentAcceptFilter( "ABCDEFGHIJKLMNOPQRSTUVWXYZ" );
		}
		else if ( "lowercase".equalsIgnoreCase( config ) ) {
			filter = new DocumentAcceptFilter( "abcdefghijklmnopqrstuvwxyz" );
		}
		else if ( "alpha".equalsIgnoreCase( config ) ) {
			filter = new DocumentAcceptFilter( "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ" );
		}
		else if ( "alphanumeric".equalsIgnoreCase( config )) {
			filter = new DocumentAcceptFilter( "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789" );
		}
		else if ( "numeric".equalsIgnoreCase( config )) {
			filter = new DocumentAcceptFilter( "0123456789" );
		}
		else {
			// Any other value is passed on as the character list itself. For example,
			// "+-0123456789" builds a filter from exactly those twelve characters.
			filter = new DocumentAcceptFilter( config );
		}
		return filter;
	}
	
	
	/**
	 * Attaches a filter to the document of the specified text filed. If there is
	 * already a filter attached, filter will be taken as component of a composite
	 * filter instance.
	 * @param component
	 * 		The target text filed.
	 * @param filter
	 * 		The document filter to be attached.
	 */
	private static void filter( JTextComponent component, DocumentFilter filter )
	{
		if ( component.getDocument() instanceof AbstractDocument )
		{
			AbstractDocument  document = (AbstractDocument) component.getDocument();
			DocumentFilter doc_f = document.getDocumentFilter();
			
			// If a composite is already installed, the new filter is appended to it. With 'accept'
			// and 'max' on the same field, both filters end up in one composite, in the order the
			// attributes connect.
			if (doc_f instanceof DocumentCompositeFilter && filter instanceof AbstractDocumentFilter)
			{
				((DocumentCompositeFilter)doc_f).addFilter (
					(AbstractDocumentFilter)filter
				);
			}
			else
			{
				// A filter already on the document is carried into the new composite only if it is
				// an AbstractDocumentFilter. Any other kind is replaced.
				DocumentCompositeFilter comp_f = new DocumentCompositeFilter();
				if ( doc_f instanceof AbstractDocumentFilter )
				{
					comp_f.addFilter( (AbstractDocumentFilter)doc_f );
				}
				comp_f.addFilter( (AbstractDocumentFilter)filter);
				document.setDocumentFilter (comp_f);
			} 
		}
	}
	
	
	/**
	 * Connector for the maximum length markup attribute.
	 */
	public static final Attr_connector maxConnector = (node, k, val) -> {
	{
		JTextComponent component = (JTextComponent)node.object();
		int maxcount = Types.decodeInt( val );
		if ( component.getDocument() instanceof AbstractDocument )
		{
			// The size filter is added next to any accept filter rather than replacing it, so both
			// rules apply.
			filter( component, new DocumentSizeFilter( maxcount ) );
		}
	}};


	/**
	 * Connector for the markup 'columns' attribute.
	 */
	public static final Attr_connector columns = (node, k, val) -> {
		((JTextField) node.object()).setColumns( Types.decodeInt( val ) );
	};
	
	
	/**
	 * Connector for the 'horizontal-alignment' attribute.
	 */
	public static final Attr_connector halignConnector = new Attr_connector() {

		@Override
		public void connect( Node node, String name, String value ) {
			((JTextField)node.object()).setHorizontalAlignment(
				Types.decodeConstant( value )
			);
		}
		
	};
	
	
	/**
	 * Connector for the onChangeSubmit markup attribute.
	 */
	public static final Attr_connector onChangeSubmitConnector = new Attr_connector() {

		/**
		 * Is invoked by the fuml engine.
		 */
		@Override
		public void connect( Node node, String name, String value )
		{
			((JTextField)node.object()).putClientProperty( "autoSubmitOnChange", value );
		}
	};
	
	
}
