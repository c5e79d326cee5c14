package fad.swingXt.fuml.attr;

import fad.lang.Types;
import fad.markup.Attr_connector;
import fad.markup.Node;

import net.evvemex.ida.gui.Relation_field;

/**
 * Fuml attribute connectors for the fuml element {@link Relation_field}.
 */
public class RelationFieldAttributes
{

	
	/**
	 * Connector for the 'rows' markup attribute.
	 */
	public static final Attr_connector rowsConnector = new Attr_connector() {
	
		@Override
		public void connect( Node node, String key, String value )
		{
			Relation_field field = (Relation_field)node.object();
			field.setRows( Types.decodeInt( value ) );
		}
	
	};
	
	
	/**
	 * Attribute connector for the markup 'delete' attribute.
	 */
	public static final Attr_connector deleteConnector = new Attr_connector() {

		@Override
		public void connect( Node node, String name, String value )
		{
			// One flag drives both the delete permission and the visibility of the delete control,
			// so they cannot be set apart through markup.
			Relation_field field = (Relation_field)node.object();
			field.canDelete( Types.bool( value ) );
			field.setDeleteVisible( Types.bool( value ) );
		}
		
	};

	
	/**
	 * Attribute connector for the markup 'paste' attribute.
	 */
	public static final Attr_connector pasteConnector = new Attr_connector()
	{

		@Override
		public void connect( Node node, String name, String value )
		{
			((Relation_field)node.object()).setPasteVisible( Types.bool( value ) );
		}
		
	};

	
}
