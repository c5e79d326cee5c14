/*
 * Turns table markup attributes into calls on the Swing_table, Relation_table or JTableHeader
 * object a node carries. Each connector casts node.object() and decodes its string value with
 * Types helpers. These are inherited here, so bool, decodeInt, decodeColor and decodeNumber are
 * called unqualified. Several connectors change the same settings. Grid and alternating-rows both
 * set line visibility and intercell spacing, and selectable and selection both switch selection
 * enabling, so whichever runs later decides the outcome.
 */
package fad.swingXt.fuml.attr;

import fad.lang.Types;
import fad.markup.Attr_connector;
import fad.markup.Node;
import fad.swingXt.Swing_table;
import fad.swingXt.event.Progress_event_listener;
import fad.util.Assert;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.JTableHeader;

import net.evvemex.ida.gui.Relation_table;

import ixrerix.XML_element;
import ixrerix.XmlDocument;

/**
 * Defines attribute connectors for the table element.
 */
public class TableAttributes extends Types
{

	
	/**
	 * Attribute connector for the markup attribute 'selectable'.
	 */
	public static final Attr_connector selectableConnector = new Attr_connector() {

		@Override
		public void connect( Node node, String k, String val )
		{
			((Swing_table)node.object()).setSelectionEnabled( bool( val ) );
		}
		
	};
	
	
	/**
	 * Attribute connector for the markup attribute 'grid-color'.
	 */
	public static final Attr_connector gridColorConnector = (node, k, val) -> {
		Color color = decodeColor( val );
		((Swing_table)node.object()).setGridColor( color );;
	};
	
	
	/**
	 * Attribute connector for the table markup atribute 'grid'.
	 */
	public static final Attr_connector gridConnector = (node, k, val) -> {
		Swing_table table = (Swing_table)node.object();
		// The grid color is set to red before the mode is examined. As a result, every value
		// leaves a red grid, including one that matches no branch.
		table.setGridColor( Color.red );
		// 'horizontal' and 'vertical' match in any case. Each draws one kind of line with a
		// one-pixel gap along that axis only; for example, 'Horizontal' gives a spacing of 0 by 1.
		// 'none' matches only in lowercase.
		if ( "horizontal".equalsIgnoreCase( val ))
		{
			table.setShowHorizontalLines( true );;
			table.setShowVerticalLines( false );
			table.setIntercellSpacing( new Dimension( 0, 1) );
		}
		else if ( "vertical".equalsIgnoreCase( val ))
		{
			table.setShowVerticalLines( true );
			table.setShowHorizontalLines( false );
			table.setIntercellSpacing( new Dimension( 1, 0 ) );
		}
		else if ( "none".equals( val ))
		{
			// Turns off both kinds of line and sets zero spacing, so the cells sit flush.
			table.setShowGrid( false );
			table.setShowHorizontalLines( false );
			table.setShowVerticalLines( false );
			table.setIntercellSpacing( new Dimension( 0, 0 ) );
		}
	};
	
	
	/**
	 * Connects the markup attribute 'row-height' (cell-height).
	 */
	public static final Attr_connector cellHeightConnector = (node, k, val) -> {
		Swing_table table = (Swing_table)node.object();
		int height = decodeInt( val );
		// A negative decoded height is skipped, and the current row height stays.
		if ( height >= 0 ) {
			table.setRowHeight( height );
		}
	};
	
	
	/**
	 * Attribute connector for the markup 'progress' attribute.
	 */
	public static final Attr_connector progressConnector = new Attr_connector() {

		@Override
		public void connect( Node node, String name, String value )
		{
			Swing_table list = (Swing_table)node.object();
			XmlDocument owner_document = node.node().owner_document();
			
			// The value is a space-separated list of element ids; for example, 'status bar' gives
			// two ids. Each id is looked up in the document that owns this node's markup.
			String[] ids = value.split( " " );
			if ( ids == null || ids.length == 0 )
			{
				ids = new String[]{ value };
			}
			for ( String id : ids )
			{
				XML_element element = owner_document.getElementById( id );
				if ( element != null )
				{
					// The processor maps each element to the object it built for it. Only
					// Progress_event_listener objects are registered; ids with no element or with
					// another object type are skipped.
					Object object = node.processor().getObject( element );
					if ( object instanceof Progress_event_listener )
					{
						list.addProgressListener( (Progress_event_listener) object );
					}
				}
			}
		}
		
	};


	/**
	 * Attribute connector for the markup 'columncontrol' attribute.
	 */
	public static final Attr_connector columnControlConnector = new Attr_connector()
	{

		@Override
		public void connect( Node node, String name, String value )
		{
			((Swing_table)node.object()).setColumnControlVisible(
				Types.bool( value )
			);
		}
		
	};


	/**
	 * Attribute connector for the markup 'single-column' attribute.
	 */
	public static final Attr_connector oneColumnTableConnector = new Attr_connector()
	{

		@Override
		public void connect( Node node, String name, String value )
		{
			((Swing_table)node.object()).one_column_table(
				Types.bool( value )
			);
		}
		
	};

	
	/**
	 * Attribute connector for the markup 'horizontal-scroll' attribute.
	 */
	public static final Attr_connector horizontalScrollConnector = new Attr_connector()
	{

		@Override
		public void connect( Node node, String name, String value )
		{
			((Swing_table)node.object()).setHorizontalScrollEnabled(
				Types.bool( value )
			);
		}
		
	};


	/**
	 * Attribute connector for the markup 'resize' attribute.
	 */
	public static final Attr_connector autoResizeConnector = (node, name, value) -> {
		Swing_table table = (Swing_table)node.object();
		// Names match in any case. Any value other than the three listed leaves the resize mode as
		// it was.
		if ( "last_column".equalsIgnoreCase( value ) ) {
			table.setAutoResizeMode( 
				JTable.AUTO_RESIZE_LAST_COLUMN 
			);
		} else if ( "allcollumns".equalsIgnoreCase( value )) {
			table.setAutoResizeMode(
				JTable.AUTO_RESIZE_ALL_COLUMNS
			);
		} else if ( "off".equalsIgnoreCase( value )) {
			table.setAutoResizeMode( 
				JTable.AUTO_RESIZE_OFF 
			);
		}
	};


	/**
	 * Attribute connector for the markup 'selection' attribute.
	 */
	public static final Attr_connector selectionConnector = new Attr_connector() {

		@Override
		public void connect( Node node, String name, String value )
		{
			Swing_table table = (Swing_table)node.object();
			// The four checks are independent. 'single' and 'multiple' set the selection mode. The
			// check list manager is enabled only for an exact lowercase 'checked' and is disabled
			// for every other value. Both 'checked' and 'none' turn selection off.
			if ("single".equalsIgnoreCase(value))
			{
				table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
			}
			if ("multiple".equalsIgnoreCase(value))
			{
				table.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
			}
			if ("checked".equals( value ) )
			{
				table.setSelectionEnabled( false );
				table.getCheckListManager().setEnabled( true );
			}
			else
			{
				table.getCheckListManager().setEnabled( false );
			}
			if ("none".equalsIgnoreCase( value ))
			{
				table.setSelectionEnabled( false );
			}
		}
		
	};
	
	
	/**
	 * Attribute connector for the markup 'alternating-rows' attribute.
	 */
	public static final Attr_connector alternating_rows_connector = (node, name, value) -> {
		
		Swing_table table = (Swing_table)node.object();
		table.setAlternateRowHighlightingEnabled( bool( value ) );
		// When highlighting is off, the table falls back to horizontal lines only with 0 by 1
		// spacing, the same layout as grid='horizontal'. When it is on, the line settings are left
		// untouched.
		if ( ! table.isAlternateRowHighlightingEnabled() ) {
			table.setShowHorizontalLines( true );
			table.setShowVerticalLines( false );
			table.setIntercellSpacing( new Dimension( 0, 1) );
		}
	};

	
	/**
	 * Attribute connector for the markup attribute 'onclick'.
	 */
	public static final Attr_connector onClickConnector = new Attr_connector() {

		@Override
		public void connect( Node node, String name, String value )
		{
			Swing_table table = (Swing_table)node.object();
			// 'none', in any case, clears the double-click command. Any other value, including an
			// empty one, is stored as the command text.
			if ("none".equalsIgnoreCase( value )) {
				table.setDoubleClickActionCommand( null );
			} else {
				table.setDoubleClickActionCommand( value );
			}
		}
	};

	
	/**
	 * Disables right clicks on the table if the value is false.
	 */
	public static final Attr_connector rightClickEnabledConnector = new Attr_connector()
	{

		@Override
		public void connect( Node node, String k, String val )
		{
			Swing_table table = (Swing_table)node.object();
			// Only a false value has an effect. A true value leaves right clicks as they are, so
			// this connector never enables them again.
			if ( ! bool( val ) ) {
				table.setRightClickEnabled( false );
			}
		}
		
	};
	
	
	/**
	 * Attribute connector for the markup 'sortable' attribute.
	 */
	public static final Attr_connector sortableConnector = new Attr_connector()
	{

		@Override
		public void connect( Node node, String name, String value )
		{
			((Swing_table)node.object()).setSortable( bool( value ) );
		}
		
	};
	
	
	/**
	 * Attribute connector for the markup 'resizing' attribute.
	 */
	public static final Attr_connector resizingConnector = new Attr_connector()
	{

		// Unlike the table connectors above, this connector and the reordering connector expect
		// the node's object to be the JTableHeader.
		@Override
		public void connect( Node node, String name, String value )
		{
			((JTableHeader)node.object()).setResizingAllowed(
				Types.bool( value )
			);
		}
		
	};
	
	
	/**
	 * Attribute connector for the markup 'reordering' attribute.
	 */
	public static final Attr_connector reorderingConnector = new Attr_connector()
	{

		@Override
		public void connect( Node node, String name, String value )
		{
			((JTableHeader)node.object()).setReorderingAllowed(
				Types.bool( value )
			);
		}
		
	};
	
	
	/**
	 * Attribute connector for the markup 'rows' attribute.
	 */
	public static final Attr_connector rowsConnector = (node, name, value) -> {
		Object object = node.object();
		// Relation_table is tested before Swing_table, so an object of that type always takes the
		// first branch.
		if ( object instanceof Relation_table )
		{
			Relation_table table = (Relation_table)object;
			// A value decodeNumber cannot handle, or any other exception from these calls, is only
			// logged through Assert.debug. The connector then returns without rethrowing.
			try {
				table.setVisibleRowCount( 
					decodeNumber( value ).intValue()
				);
			} catch (Exception e) {
				Assert.debug( "invalid rows attribute!" );
			}
		}
		else if ( object instanceof Swing_table )
		{
			Swing_table table = (Swing_table)object;
			try {
				table.setVisibleRowCount( 
					decodeNumber( value ).intValue()
				);
			} catch (Exception e) {
				Assert.debug( "invalid rows attribute!" );
			}
		}
	};


	
}
