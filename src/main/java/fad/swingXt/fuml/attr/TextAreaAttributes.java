package fad.swingXt.fuml.attr;

import fad.lang.Types;
import fad.markup.Attr_connector;
import fad.markup.Node;

import javax.swing.JTextArea;

public class TextAreaAttributes
{

	
	/**
	 * Attribute connector for the markup 'columns' attribute.
	 */
	public static final Attr_connector columnsConnector = new Attr_connector() {

		// Types.decodeInt decides how the attribute text becomes a column count.
		@Override
		public void connect( Node node, String name, String value )
		{
			((JTextArea)node.object()).setColumns( Types.decodeInt( value ) );
		}
		
	};

	
	/**
	 * 'modal-input' attribute. The value is currently ignored.
	 */
	public static final Attr_connector modalInputConnector = new Attr_connector() {

		// Accepting the attribute here means markup that uses it still connects without effect.
		@Override
		public void connect( Node node, String name, String value ) {
		}
		
	};
	

	/**
	 * Attribute connector for the markup 'rows' attribute.
	 */
	public static final Attr_connector rowsConnector = new Attr_connector() {

		@Override
		public void connect( Node node, String name, String rows )
		{
			((JTextArea)node.object()).setRows( Types.decodeInt( rows ) );
		}
		
	};

	
	/**
	 * Attribute connector for the markup 'wordwrap' attribute.
	 */
	public static final Attr_connector wordWrapConnector = new Attr_connector() {

		@Override
		public void connect( Node node, String name, String value )
		{
			JTextArea textarea = (JTextArea)node.object();
			// One flag enables both wrapping and wrapping at word boundaries, so "true" never
			// breaks lines inside words.
			textarea.setLineWrap( Types.bool( value ));
			textarea.setWrapStyleWord( Types.bool( value ));
		}
		
	};

	
}
