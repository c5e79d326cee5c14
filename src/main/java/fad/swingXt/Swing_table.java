/*
 * Extends JTable into a grid whose visible rows come from a Filterline: getRowCount, getValueAt
 * and the view/model row conversions all route through that filter chain. A lazily created
 * Selection_handler shares the filters and the selection model. It is locked while the model is
 * swapped or a table event is processed, and afterwards it restores, shifts or clears the
 * selection according to the event type. A sort request goes to the Data_model when the model
 * accepts it, and otherwise to a Sorter placed on the Filterline. Each rendered cell passes
 * through a HighlighterLine and a padding border, and painting goes through a layered paint
 * delegate. Adding the table to a hierarchy with a Data_model starts loading on the event thread;
 * removing it unbinds and disposes the action controller.
 */
package fad.swingXt;

import fad.lang.Resources;
import fad.lang.Types;
import fad.swingXt.action.AbstractActionController;
import fad.swingXt.action.ActionFace;
import fad.swingXt.action.ActionStateListener;
import fad.swingXt.action.ActionToActionController;
import fad.swingXt.action.Action_controller;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.binding.Binding;
import fad.swingXt.binding.BindingContext;
import fad.swingXt.binding.BindingSupport;
import fad.swingXt.binding.DefaultBindingSupport;
import fad.swingXt.binding.data.Converters;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Data_model_loader;
import fad.swingXt.binding.data.Data_model_to_table_model_adapter;
import fad.swingXt.binding.data.Meta_data;
import fad.swingXt.binding.data.Meta_data_provider;
import fad.swingXt.binding.data.SortDescriptor;
import fad.swingXt.decorator.Paint_delegate_base;
import fad.swingXt.decorator.Paint_delegate_support_default;
import fad.swingXt.decorator.Painter_support;
import fad.swingXt.event.Progress_event_listener;
import fad.swingXt.event.Progress_event_object;
import fad.swingXt.event.Swing_progress_event_listener;
import fad.swingXt.filter.AbstractRolloverController;
import fad.swingXt.filter.Component_adapter;
import fad.swingXt.filter.Filter;
import fad.swingXt.filter.Filterable;
import fad.swingXt.filter.Filterline;
import fad.swingXt.filter.Filters_listener;
import fad.swingXt.filter.RolloverHandler;
import fad.swingXt.filter.Selection_handler;
import fad.swingXt.filter.Sorter;
import fad.swingXt.fuml.elm.Amount_label_node;
import fad.swingXt.highlighter.AlternateRowHighlighter;
import fad.swingXt.highlighter.Highlighter;
import fad.swingXt.highlighter.HighlighterLine;
import fad.swingXt.node.NodeManager;
import fad.swingXt.node.UI_node;
import fad.swingXt.node.UI_node_base;
import fad.swingXt.node.UI_node_supplier;
import fad.swingXt.renderer.AbstractRendererController;
import fad.swingXt.renderer.FormatStringConverter;
import fad.swingXt.renderer.LabelRendererController;
import fad.swingXt.renderer.RendererController;
import fad.swingXt.renderer.TableRendererAdapter;
import fad.swingXt.table.ColumnControlButton;
import fad.swingXt.table.INDefaultColumnModel;
import fad.swingXt.table.INTableColumnModel;
import fad.swingXt.table.Swing_table_column;
import fad.swingXt.table.TableCsvDataSupport;
import fad.swingXt.table.TableDataSupport;
import fad.swingXt.table.TablePdfDataSupport;
import fad.swingXt.table.TableXlsDataSupport;
import fad.swingXt.table.TableXmlDataSupport;
import fad.util.Assert;
import fad.util.Money;
import fad.util.SystemUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.text.DateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import galteza.text.Strings;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class Swing_table extends JTable implements BindingSupport, Filterable, 
	Painter_support, Action_controller,
	XmlDataSupport, CsvDataSupport, XlsDataSupport, PdfDataSupport, UI_node_supplier, ListSelectionListener 
{
	/**
	 * Last descriptor accepted by setSorter(SortDescriptor), which compares against it to ignore
	 * repeated requests; it is stored even when the model ends up rejecting the sort.
	 */
	private SortDescriptor sortDescriptor;
	
	/**
	 * General export helper, created on first use by getDataSupport; getDataSupportDescription
	 * reads its description only from this one.
	 */
	private DataSupport DataSupport;


	/**
	 * Each export helper below is created lazily by its private getter or replaced through its
	 * public setter, which fires a property change.
	 */
	private XmlDataSupport xmlDataSupport;

	private CsvDataSupport csvDataSupport;

	private XlsDataSupport xlsDataSupport;

	private PdfDataSupport pdfDataSupport;


	/**
	 * Starts at -1 so the first row_count_change call fires "rowCount" for any non-negative count.
	 */
	private int oldRowCount = -1;
	/**
	 * Used by getPreferredScrollableViewportSize: preferred viewport height is this count times
	 * the row height, e.g. 18 * 22 = 396 before scaling.
	 */
	private int visibleRowCount = 18;
	/**
	 * Holds the last resize mode other than AUTO_RESIZE_OFF; setHorizontalScrollEnabled(false)
	 * restores it, and doLayout uses it for one pass when the viewport is wider than the table.
	 */
	private int oldAutoResizeMode;
	private DataLoadNotifier dataLoadNotifier;
	/**
	 * Set only by configureEnclosingScrollPane, and only once the scroll pane's viewport shows
	 * this table; null before that.
	 */
	private JViewport viewport;


	/**
	 * Layered paint support created first in init; paint hands all drawing to it, so it must exist
	 * before the first paint.
	 */
	private Paint_delegate_support_default<Swing_table> ps;

	/**
	 * Applied as an EmptyBorder to every cell component returned by prepareRenderer when
	 * highlighters are set.
	 */
	private Insets padding = new Swing_insets(5, 5, 5, 5);
	/**
	 * Created on first use by getCheckListManager over the component adapter.
	 */
	private INCheckListManager cm;

	private Filters_listener filtersListener;
	private Selection_handler selection_handler;

	
	/**
	 * Read by setMemento for a stored "columnsFixed" flag and written back by ColumnsFixedAction
	 * whenever that property changes.
	 */
	private Memento memento;
	private AbstractRolloverController rolloverController;
	/**
	 * Same handler instance is added and later removed as mouse and motion listener, so it must
	 * stay referenced while rollover is on.
	 */
	private RolloverHandler rolloverHandler;
	private boolean rolloverEnabled;

	private boolean alternateRowHighlighting;
	private boolean sortable;
	private Searchable searchable;
	private boolean fillsViewportHeight;


	private JComponent corner;

	
	private Filterline filters;
	private HighlighterLine highlighters;
	private boolean columnControlVisible;

	private JComponent columnControlButton;
	private AlternateRowHighlighter arHighlighter;
	private boolean arHighlighterRemoved;


	/**
	 * True only after setHorizontalScrollEnabled(true); any call to setAutoResizeMode resets it to
	 * false, so isHorizontalScrollEnabled reports false again.
	 */
	private boolean intelliMode;

	/**
	 * True only while super.doLayout runs, so columnMarginChanged does not copy layout-driven
	 * widths into preferred widths.
	 */
	private boolean inLayout;
	private Component_adapter filterAdapter;

	public final int DEFAULT_ROW_HEIGHT = 22;

	public final int DEFAULT_ROW_MARGIN = 1;
	
	public final int DEFAULT_COLUMN_MARGIN = 0;
			
	public final int DEFAULT_VISIBLE_ROW_COUNT = 20;
	
	/**
	 * Painter installed on the foreground layer by setNoRowsPainter; DataLoadNotifier disables it
	 * once rows arrive.
	 */
	private Paint_delegate_base no_rows_painter;
	
	public static enum TableInteractionType {
		SELECTION_CHANGE, DOUBLE_CLICK, RIGHT_CLICK	}
	
	/**
	 * Stored and returned here only; no code in this class reads it to change behaviour.
	 */
	private TableInteractionType interactionType = TableInteractionType.SELECTION_CHANGE; 
	
	public TableInteractionType getInteractionType() {
		return interactionType;
	}

	public void setInteractionType(TableInteractionType interactionType) {
		this.interactionType = interactionType;
	}

	
	/**
	 * Keyed by action command in insertion order; adding an action whose command already exists
	 * replaces it but keeps the earlier position.
	 */
	private final LinkedHashMap<String,Swing_action_base> userDefinedActions = new LinkedHashMap<String, Swing_action_base>();
	
	/**
	 * Ignores a null action or one without an action command, since the command is the map key.
	 */
	public void addUserDefinedAction(Swing_action_base swing_action_base ){
		
		if (swing_action_base == null || swing_action_base.getActionCommand() == null) 
		{
			return;
		}
		
		this.userDefinedActions.put(swing_action_base.getActionCommand(), swing_action_base);
	}

	public LinkedHashMap<String,Swing_action_base> getUserDefinedActions() {
		return this.userDefinedActions;
	}
	
	/**
	 * Delegate that draws the plain table: paint calls JTable's own paint rather than this class's
	 * override, which would hand painting to ps again; doPaint draws nothing.
	 */
	private final Paint_delegate_base<JComponent> componentPainter = new Paint_delegate_base<JComponent>() {
		
		@Override
		public void doPaint(Graphics2D g, JComponent c, int width, int height) {
			
		}

		@Override
		public void paint(Graphics2D g, JComponent c, int width, int height) {
			
			Swing_table.super.paint(g);			
		}
		
		
		
	};
	
	/**
	 * Every constructor runs init after the JTable constructor; JTable already calls setModel,
	 * setSelectionModel and createDefaultRenderers during super(), before this class's field
	 * initializers run.
	 */
	public Swing_table() 
	{
	    init();
	}

	public Swing_table(int numRows, int numColumns) 
	{
	    super(numRows, numColumns);
	    init();
	}

	public Swing_table(Object[][] rowData, Object[] columnNames) 
	{
	    super(rowData, columnNames);
	    init();
	}

	public Swing_table(Vector rowData, Vector columnNames) 
	{
	    super(rowData, columnNames);
	    init();
	}

	public Swing_table(TableModel dm) 
	{
	    super(dm);
	    init();
	}

	public Swing_table(TableModel dm, TableColumnModel cm) 
	{
	    super(dm, cm);
	    init();
	}

	@Override
	public void setToolTipText(String text) 
	{
		super.setToolTipText(text);
	}

	/**
	 * Height needed to show every cell of a row: the larger of the table's row height and each
	 * prepared renderer's preferred height plus padding on top and bottom, e.g. rowHeight 22,
	 * tallest cell 30, padding 2 gives 34.
	 */
	public int getPreferredRowHeight(JTable table, int rowNo, int padding) 
	{
		int result = table.getRowHeight();
		for (int col=0; col < table.getColumnCount(); col++) 
		{
		    TableCellRenderer renderer = table.getCellRenderer(rowNo, col);
		    Component c = table.prepareRenderer(renderer, rowNo, col);
		    result = Math.max(result, c.getPreferredSize().height + padding*2);
		}
		return result;
	}


	/**
	 * Last mode passed to setSelectionMode; -1 matches none of the ListSelectionModel modes (0 to
	 * 2), so the first call always reaches JTable.
	 */
	private int selection_mode = -1;

	@Override
	public void setSelectionMode(int selectionMode) 
	{
		// Skips the JTable call when the mode is unchanged.
		if (this.selection_mode == selectionMode)
			return;
		
		super.setSelectionMode(selectionMode);
		
		this.selection_mode = selectionMode;
	}

	/**
	 * Packs rows 0 up to but not including the row count, with the given padding.
	 */
	public void packRows(JTable table, int margin) 
	{
		
		packRows(table, 0, table.getRowCount(), margin);
		
	}

	public void packRows(JTable table, int rowStart, 
			int rowEnd, int margin) 
	{
		
		
	    for (int r=rowStart; r < rowEnd; r++) 
	    {
	        int h = getPreferredRowHeight(table, r, margin);
	
	        // Only rows whose height changes are set, so unchanged rows cause no per-row resize.
	        if (table.getRowHeight(r) != h) {
	            table.setRowHeight(r, h);
	        }
	    }		
	}
	
	private Dimension calculated_scrollable_viewport_size;
	
	/**
	 * Width sums the preferred widths of the first n columns of the column model, n being the
	 * smaller of all and visible columns, and adds 75 for each column beyond n. Example: 5
	 * columns, 3 visible at 100 each gives 300 + 2 * 75 = 450, then Swing.scale.
	 */
	@Override
	public Dimension getPreferredScrollableViewportSize() 
	{
		calculated_scrollable_viewport_size = new Dimension();
		
		int result = 0;
		
		int column_count = getColumnCount(false);
		int visible_column_count = this.getColumnCount(true);
	
		// A negative total count falls back to the visible count.
		column_count = column_count < 0 ? visible_column_count : Math.min(column_count, visible_column_count);
		
		for (int i =0; i < column_count; i++) 
		{
			result = result + getColumn(i).getPreferredWidth();
		}
	
		
		if (column_count < this.getColumnCount(false))
		{
			result = result + (this.getColumnCount(false) - column_count) * 75;
		}		
	
		calculated_scrollable_viewport_size.width = Swing.scale(result);
		// Not scaled again, since setRowHeight already passed the row height through Swing.scale.
		calculated_scrollable_viewport_size.height =  this.getVisibleRowCount() * this.getRowHeight();
		
		// Returns a copy so callers cannot change the cached dimension.
		return new Dimension(calculated_scrollable_viewport_size);
	}

	public void setRowHeight(int rowHeight) 
	{
		// This overload scales its argument; the per-row overload used by packRows goes straight
		// to JTable unscaled.
		super.setRowHeight(Swing.scale(rowHeight));
	}

	public Swing_table(TableModel dm, TableColumnModel cm, ListSelectionModel sm) 
	{
	    super(dm, cm, sm);
	    init();
	}

	public void setDoubleClickActionCommand(String actionCommand) 
	{
	    getComponentAdapter().setDoubleClickActionCommand(actionCommand);
	}

	/**
	 * When enabled, also binds the Delete key, while any descendant has focus, to "cmd_delete",
	 * which initActions maps to the action controller.
	 */
	public void setRightClickEnabled(boolean rightClickEnabled) 
	{
		getComponentAdapter().setRightClickEnabled(rightClickEnabled);
		if (!rightClickEnabled)
			return;
		
		InputMap map = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		
		KeyStroke delKey = KeyStroke.getKeyStroke(
				KeyEvent.VK_DELETE, 0, false);

		map.put(delKey, "cmd_delete");
	}
	
	
	/**
	 * Created on first request through createDefaultColumnControl, so subclasses can supply
	 * another control.
	 */
	public JComponent getColumnControl() 
	{
	    if (columnControlButton == null) 
	    {
	    	columnControlButton = createDefaultColumnControl();
	    }
	    
	    return columnControlButton;
	}
	/**
	 * The new value fired is read back through getColumnControl, so passing null fires a freshly
	 * created default control.
	 */
	public void setColumnControl(JComponent control) 
	{
	    JComponent old = columnControlButton;
	    columnControlButton = control;
	    configureColumnControl();
	    // configureColumnControl only sets the enclosing scroll pane's vertical scrollbar to
	    // always shown; it does not read the visible flag.
	    firePropertyChange("columnControl", old, getColumnControl());
	}
	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			
		return super.getScrollableBlockIncrement(visibleRect, orientation, direction) ;
	}
	public void setColumnControlVisible(boolean visible) 
	{
	    boolean oldValue = columnControlVisible;
	    columnControlVisible = visible;
	    configureColumnControl();
	    firePropertyChange("columnControlVisible", oldValue, isColumnControlVisible());
	}

	
	private boolean is_one_column_table;
	
	public boolean is_one_column_table() {
		
		return is_one_column_table;
	}
	
	/**
	 * A one-column table disables both header reordering and resizing; the flag is stored even
	 * when there is no header yet.
	 */
	public void one_column_table(boolean is_one_column_table) {
	
		this.is_one_column_table = is_one_column_table;
		
		if (this.getTableHeader() != null){
			
			this.getTableHeader().setReorderingAllowed(!is_one_column_table);
			this.getTableHeader().setResizingAllowed(!is_one_column_table);
		}
	}
	
	@Override
	public Paint_delegate_base<JComponent> getComponentPainter() {
		
		return componentPainter;
	}
	
	public boolean isColumnControlVisible() {
	    return columnControlVisible;
	}

	protected JComponent createDefaultColumnControl() {
	    return new ColumnControlButton(this);
	}

	/**
	 * Disposes the old Data_model before the swap, and returns early when the same model is passed
	 * so a model still in use is not disposed.
	 */
	@Override
	@SuppressWarnings("all")	
	public void setModel(TableModel newModel) {
		
		TableModel model = this.getModel();
		
		if (model == newModel)
			return;
		
		if (model instanceof Data_model)
		{
			((Data_model) model).dispose();			
		}
		
		// Locking keeps selection events fired by JTable's model swap from being recorded; the
		// finally block unlocks even if setModel throws.
		selection_handler().lock();
		
		try
		{		
			super.setModel(newModel);
			
			// Flushing makes the filters recompute their row mapping for the new model before any
			// row is read through them.
			if (getFilters() != null)
				getFilters().flush();
			
		} finally {
			
			selection_handler().unlock();
		}
		
		// A Data_model may carry its own selection model; it is linked to the shared handler and
		// installed, and setSelectionModel then gives the handler that view selection.
		if (newModel instanceof Data_model) 
		{
			Standard_selection_model model_selection_model =  ((Data_model) newModel).selection_model();
			
			if (model_selection_model != null) 
			{
				model_selection_model.selection_handler(selection_handler());
				setSelectionModel(model_selection_model);
			}
		}
	}

	/**
	 * Fixed means both header reordering and resizing are off; the property change lets
	 * ColumnsFixedAction sync its state and store the flag in the memento.
	 */
	public void setColumnsFixed(boolean columnsFixed) 
	{
		if (columnsFixed == getColumnsFixed())
			return;
		
		getTableHeader().setReorderingAllowed(!columnsFixed);
		getTableHeader().setResizingAllowed(!columnsFixed);

		firePropertyChange("columnsFixed", !columnsFixed, columnsFixed);
	}
	
	/**
	 * True only when both reordering and resizing are disallowed.
	 */
	public boolean getColumnsFixed()
	{
		return !getTableHeader().getReorderingAllowed() && !getTableHeader().getResizingAllowed();
	}
	
	
	public INCheckListManager getCheckListManager() 
	{
		if (this.cm == null)
		{
			this.cm = new INCheckListManager(getComponentAdapter());
		}
		return cm;
	}
	public JViewport getViewport() {
		
		return this.viewport;
	}



	public AbstractActionController getActionController()
	{
		return getComponentAdapter().getActionController();
	}

	private final void fireEnabledChange() {
		
		AbstractActionController actionController = getActionController();
		
	    if (getSelectedRows() != null && getSelectedRows().length > 0) {  
	    	
	    	actionController.fireEnabledChanged("cmd_delete", actionController.isEnabled("cmd_delete"));
	    	actionController.fireEnabledChanged("cmd_remove", actionController.isEnabled("cmd_remove"));
	    	actionController.fireEnabledChanged("cmd_clear_selection", actionController.isEnabled("cmd_clear_selection"));
	    } 
	}
	
	/**
	 * Takes the first selected view row, scrolls to it when it is the only selected row, maps it
	 * to the model and looks up its record's UI node. It then reports each node action's enabled
	 * state to the action controller. It returns early for a non-Data_model model, an empty
	 * selection, a missing record or a missing node.
	 */
	private final void fire_enabled_on_selected_ui_actions() 
	{
		AbstractActionController actionController = getActionController();
		
		if (getModel() instanceof Data_model == false)
			return;
		
		Data_model data_model = (Data_model) getModel();		
		
		int row = getSelectedRow();
		
		if (row <= -1)
			return;
		
		if(this.getSelectedRowCount() == 1)
		{
			scrollRowToVisible(row);
		}
			
		// Records are indexed by model row, so the view row is converted through the filters
		// first.
		row = convertRowIndexToModel(row);
		
		Data_model.Record record = data_model.getRecord(row);		
			
		if (record == null)
			return;
		
		UI_node_base node = NodeManager.getNodeForRecord(record);	
				
		if (node == null)
			return;
		
		Swing_action[] node_actions = node.getActions();
		
		for (Swing_action sa : node_actions) 
		{
			actionController.fireEnabledChanged( sa.getActionCommand(), sa.isEnabled());
		}	
		
		
	}
	
	/**
	 * JTable's handler runs first so the table repaints. Then listeners hear of the state change
	 * and node action states are refreshed. The old value -1 never equals a row count, so
	 * "selectedRowCount" is delivered on every selection change.
	 */
	public void valueChanged(ListSelectionEvent e) 
	{
		super.valueChanged(e);
		
		getActionController().fire_on_state_change();
		
		fire_enabled_on_selected_ui_actions();
		firePropertyChange("selectedRowCount", -1, getSelectedRowCount());
	};
	
	/**
	 * Row under the bottom-right corner of the visible area; rowAtPoint gives -1 when that point
	 * lies below the last row.
	 */
	public int getLastVisibleRow()
	{
		Rectangle vr = getVisibleRect();
		
		Point loc = new Point(vr.x+vr.width,vr.y+vr.height);

		return this.rowAtPoint(loc);
	}
	
	public SortDescriptor getSortDescriptor()
	{
		return sortDescriptor;
	}
	/**
	 * col is a view index into the column model; the descriptor is built from the column's model
	 * name, and nothing happens for a column that is not a Swing_table_column.
	 */
	public void setSorter(int col, int sort_order)
	{
		Swing_table_column column = getINTableColumn(col);
		
		if (column != null)
		{
			setSorter(new SortDescriptor(sort_order, new String[]{column.getModelName()}));
		}
		
	}
	
	@Override
	public String getToolTipText(MouseEvent event)
	{
		return "";
	}
	
	private void stop_data_model_loading()
	{
		Data_model model = data_model();
		
		if (model == null)
			return;
		
		Data_model_loader loader = model.current_loader();
		
		if (loader != null)
		{
			loader.stop_loading();
		}
	}
	
	/**
	 * Ignored when sorting is off, the descriptor is null or it equals the current one. The
	 * model's metadata for the field may replace the descriptor for the same direction. A model
	 * that accepts it sorts itself and the filter sorter is cleared. Otherwise the model's sort is
	 * cleared and the matching column's Sorter goes on the filter line.
	 */
	public void setSorter(SortDescriptor descriptor)
	{
		if (!isSortable())
			return;
		
		if (descriptor == null || descriptor.equals(getSortDescriptor()))
			return;
		

		Data_model model = data_model();
		
		// Stored before the model is consulted, so a later identical request is ignored whichever
		// path handled this one.
		this.sortDescriptor = descriptor;
		
	    if (model != null)
	    {	    	
	    	Meta_data meta_data = model.getMetaData( descriptor.getFieldName());
	    	
	    	if (meta_data != null) 
	    	{
	    		descriptor = meta_data.getSortDescriptor(descriptor.getDirection());	    			    	
	    	}
	    	
	    	if (model.isSortingEnabled(descriptor))
		    {
		    	getFilterline().setSorter(null);
		    	
		    	model.sort_descriptor(descriptor);		    			    	
		    	
		    	return;
		    }else {
		    	
		    	// Clears any earlier model-side sort so model and filter line are not both
		    	// ordering rows.
		    	model.sort_descriptor(null);
		    }
	    }
	    
		Swing_table_column ic = getINTableColumn(descriptor.getFieldName());
		
		if (ic != null) 
		{
		    Sorter sorter = ic.getSorter(descriptor.getDirection());
		    
		    getFilterline().setSorter(sorter);
	    	// The view order changed under the selection, so the handler reapplies the recorded
	    	// model selection to the new view rows.
	    	selection_handler().restore_selection();	    				
		}	
	}

	/**
	 * Decides on the model's general sorting flag alone; the descriptor argument is not consulted,
	 * and an adapter-wrapped model yields false.
	 */
	public boolean isModelSupportSorting(SortDescriptor descriptor)
	{
		if (getModel() instanceof Data_model)
		{
			return ((Data_model)getModel()).isSortingEnabled();
		}
		
		return false;
	}

	/**
	 * Unwraps a Data_model_to_table_model_adapter to its Data_model, returns a plain Data_model as
	 * is, and gives null for any other model.
	 */
	public Data_model data_model()
	{
		TableModel model = this.getModel();
		
		if (model instanceof Data_model_to_table_model_adapter) 
		{
			return ((Data_model_to_table_model_adapter) model).getDataModel();
		}		
		
		if (model instanceof Data_model) 
		{
			return (Data_model)getModel();
		}
		
		return null;
	}
	
	protected void setSorter(int col)
	{
		setSorter(col, 0);
	}
	
	protected void resetSorter()
	{
		getFilterline().setSorter(null);
	}

	/**
	 * Created on first use and kept for the table's lifetime.
	 */
	public Searchable getSearchable() {
		if (this.searchable == null) {
			this.searchable = new TableSearchable();
		}
		return this.searchable;
	}
	
	public Filterline getFilterline() {
		return filters;
	}
	
	public boolean getFillsViewportHeight() {
		return fillsViewportHeight;
	}

	/**
	 * When the fill flag is on and the viewport is taller than the table's preferred height, the
	 * table stretches to the viewport's full height.
	 */
	@Override
	public boolean getScrollableTracksViewportHeight() {
		return getFillsViewportHeight()
				&& getParent() instanceof JViewport
				&& (getParent().getHeight() > getPreferredSize().height);
	}
	
	/**
	 * In horizontal-scroll mode the table tracks the viewport width only while its preferred width
	 * is narrower, so columns stretch to fill; a wider table keeps its width and scrolls.
	 */
	@Override
	public boolean getScrollableTracksViewportWidth() {
		
		   boolean superValue = super.getScrollableTracksViewportWidth();
		   
		   if (isHorizontalScrollEnabled()) {
		       return hasExcessWidth();
		   }
		   return superValue;		   		
	}
	
	/**
	 * In horizontal-scroll mode with a laid-out parent wider than the table, the field is set to
	 * the saved mode for this pass only. Example: mode OFF, saved SUBSEQUENT_COLUMNS, viewport 800
	 * and preferred width 600 lay out stretched to 800, then OFF is restored.
	 */
	public void doLayout() {
		
		int resizeMode = getAutoResizeMode();
		
		if (isHorizontalScrollEnabled() && hasRealizedParent()) {
			
	        if (hasExcessWidth()) {
	        	
	            // Writes the field directly rather than calling setAutoResizeMode, which would
	            // clear intelliMode and fire a property change.
	            this.autoResizeMode = oldAutoResizeMode;
	        }
	    }
		
		inLayout = true;
		super.doLayout();
		inLayout = false;
		
	    this.autoResizeMode = resizeMode;
		
	}

	/**
	 * Enabling saves the current mode unless it is already OFF, then switches to OFF. intelliMode
	 * is set after that call because setAutoResizeMode clears it. Disabling restores the saved
	 * mode, which also clears intelliMode.
	 */
	public void setHorizontalScrollEnabled(boolean enabled) 
	{
		if (enabled == this.isHorizontalScrollEnabled())
			return;
		
		if (enabled) 
		{
			if (getAutoResizeMode() != AUTO_RESIZE_OFF)
			{
				oldAutoResizeMode = getAutoResizeMode();
			}
			setAutoResizeMode(AUTO_RESIZE_OFF);
			this.intelliMode = true;
		}
		else 
		{
			setAutoResizeMode(oldAutoResizeMode);
		}
	
	}

	/**
	 * Any mode other than OFF becomes the mode to restore later, and every call leaves intelliMode
	 * false.
	 */
	public void setAutoResizeMode(int mode) {
		
		if (mode != AUTO_RESIZE_OFF) {
	        oldAutoResizeMode = mode;
	    }
		
		this.intelliMode = false;
		
		super.setAutoResizeMode(mode);
	}

	/**
	 * True only while intelliMode is set and the resize mode is still OFF.
	 */
	protected boolean isHorizontalScrollEnabled() {
	
		if (intelliMode)
			return getAutoResizeMode() == AUTO_RESIZE_OFF;
		
		return false;
	}

	/**
	 * Both the table and its parent must already have a positive width, so doLayout does not act
	 * on an unsized hierarchy.
	 */
	private boolean hasRealizedParent() {
		return getWidth() > 0 && getParent() != null
				&& (getParent().getWidth() > 0);
	}

	/**
	 * Compares preferred width with the parent's width and so needs a parent to be present.
	 */
	private boolean hasExcessWidth() {
		return (getPreferredSize().width < getParent().getWidth());
	}

	public String getOpenActionCommand() 
	{
		return getComponentAdapter().getOpenActionCommand();
	}

	/**
	 * initHighLighter creates the alternate-row highlighter when highlighting is enabled, before
	 * its colour is set.
	 */
	public void setOddBackgroundColor(Color bg)
	{
		initHighLighter();
		arHighlighter.setOddBackground(bg);
	}
	
	public void setEvenBackgroundColor(Color bg)
	{
		initHighLighter();
		arHighlighter.setEvenBackground(bg);
	}
	
	public void setAlternateRowHighlightingEnabled(boolean enabled) 
	{
		alternateRowHighlighting = enabled;
		initHighLighter();
	}
	
	public boolean isAlternateRowHighlightingEnabled() 
	{
		return alternateRowHighlighting;
	}
	
	/**
	 * Handles three cases: creating the highlighter and adding it to the existing line or to a new
	 * one; removing it when highlighting is turned off; and adding it back when highlighting is
	 * turned on again. arHighlighterRemoved prevents repeated removal or addition. Nothing happens
	 * while highlighting is off and no highlighter exists.
	 */
	protected void initHighLighter()
	{
		if (!isAlternateRowHighlightingEnabled() && this.arHighlighter == null)
			return;
		
		if (arHighlighter == null)
		{
			arHighlighter = new AlternateRowHighlighter();
			HighlighterLine line = getHighlighters();
			
			if (line != null)
			{
				line.addHighlighter(arHighlighter);
			}else 
			{
				setHighlighters(new Highlighter[]{arHighlighter});
			}
		}else if(!this.isAlternateRowHighlightingEnabled()) 
		{
			highlighters.removeHighlighter(arHighlighter);
			arHighlighterRemoved = true;
		}else if (arHighlighterRemoved)
		{
			highlighters.addHighlighter(arHighlighter);
			arHighlighterRemoved = false;
		}
	}
	
	public void setSelectionEnabled(boolean enabled)
	{
		setRowSelectionAllowed(enabled);
		setColumnSelectionAllowed(enabled);
		setCellSelectionEnabled(enabled);
	}

	public boolean isSelectionEnabled() 
	{
		return this.getRowSelectionAllowed() || this.getColumnSelectionAllowed() || this.getCellSelectionEnabled();
	}

	/**
	 * After JTable installs the model, the selection handler is given the new view selection so
	 * its mapping follows it.
	 */
	public void setSelectionModel(javax.swing.ListSelectionModel selectionModel) 
	{
		super.setSelectionModel(selectionModel);
		selection_handler().setViewSelection(getSelectionModel());
	}
	
	/**
	 * Turning sorting off clears the filter-line sorter; a sort already applied inside the
	 * Data_model is left as it is.
	 */
	public void setSortable(boolean sortable) 
	{
		if (sortable == isSortable())
			return;
		
		this.sortable = sortable;
		
		if (!isSortable())
		{
		    resetSorter();
		}
		
		firePropertyChange("sortable", !sortable, sortable);
	}
	
	public boolean isSortable() 
	{
		return sortable;
	}

	/**
	 * Runs after the JTable constructor. ps comes first because paint uses it, and setFilters
	 * installs the Filterline that getRowCount and the row conversions rely on from then on.
	 * setHorizontalScrollEnabled(true) saves JTable's default resize mode before switching to OFF.
	 */
	protected void init() 
	{
		
		 ps = new Paint_delegate_support_default<>(this);
		
		setDragEnabled(true);

		// Creates the alternate-row highlighter and a HighlighterLine holding it, so the later
		// initHighLighter call finds nothing left to do.
		setAlternateRowHighlightingEnabled(true);
		setRowHeight(DEFAULT_ROW_HEIGHT);
		setRowMargin(DEFAULT_ROW_MARGIN);

		setColumnControlVisible(false);

	    Paint_delegate_support_default.FOREGROUND_LAYER.intValue();
		
		setHorizontalScrollEnabled(true);
		setSortable(true);
		setFilters(new Filterline());

		setShowGrid(false);
		
		
		if (SystemUtil.is_mac()) 
		{
			setGridColor(Types.decodeColor("#d9d9d9"));
			setShowVerticalLines(true);			
			
		}
		
		// Goes through the cached setSelectionMode, whose -1 start value ensures this first call
		// reaches JTable.
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		// JTable turns this into a column margin of 1 and a row margin of 0, so it replaces the
		// row margin set above.
		setIntercellSpacing(new Dimension(1, 0));
		
		setColumnSelectionAllowed(false);
				
		setFocusCycleRoot(false);
		
		initHighLighter();
		
		setFillsViewportHeight(true);
		
		// an empty table passes the focus on to its neighbour
		addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent e) {
				
			}
			
			@Override
			public void focusGained(FocusEvent e) {
								
				
				Container focusRoot = getFocusCycleRootAncestor();
				FocusTraversalPolicy policy  = getFocusTraversalPolicy();
				
				if (policy == null)
				{
					if (focusRoot != null)
					{
						policy = focusRoot.getFocusTraversalPolicy();
					}
				}
				
				// Acts only when the table has no rows. If the next component is where focus came
				// from, as with Shift+Tab from B into an empty table lying between A and B, focus
				// goes to the component before instead (A), so it keeps moving the same way.
				if (getRowCount() == 0 && policy != null){
					
					Component next = policy.getComponentAfter(focusRoot, Swing_table.this);
					
					
					
					if (next != null ){
						
						if (next == e.getOppositeComponent()) { 
							
							next = policy.getComponentBefore(focusRoot, Swing_table.this);
						}
						
						if (next != null){							
							
							
							if (next != null){
								
								next.requestFocusInWindow();
							}
						}
					}
				}
				
				
			}
		});

	    // Needs the component adapter and creates the rollover handler and controller; it runs
	    // only once because the flag starts false.
	    setRolloverEnabled(true);
	    
	    initActions();
	    
		
	}

	/**
	 * Does nothing unless the data model supports loading; the listener goes to the model's
	 * current loader.
	 */
	public void addProgressListener(Progress_event_listener pel)
	{
		Data_model data_model =  this.data_model();
		
		if (data_model == null || !data_model.hasLoadingSupport())
			return;
		
		data_model.current_loader().addProgressListener(pel);
	}

	/**
	 * Installs the painter on the foreground layer but starts it disabled; it must not be null.
	 */
	public void setNoRowsPainter(Paint_delegate_base noRowsPainter) 
	{
		this.no_rows_painter = noRowsPainter;
		
		setPainter(Paint_delegate_support_default.FOREGROUND_LAYER, noRowsPainter);
		
		no_rows_painter.setEnabled(false);
	}

	public Paint_delegate_base getNoRowsPainter()
	{
		return this.no_rows_painter;
	}
	
	private boolean isRolloverEnabled() {
	    return rolloverEnabled;
	}

	protected RolloverHandler createRolloverHandler() {
	    return new RolloverHandler( getComponentAdapter());
	}

	/**
	 * Enabling creates a handler, adds it as mouse and motion listener and installs the rollover
	 * controller on this table; disabling removes the same handler and releases the controller.
	 */
	private void setRolloverEnabled(boolean rolloverEnabled)
	{
	    if (rolloverEnabled == isRolloverEnabled()) return;
	    this.rolloverEnabled = rolloverEnabled;
	    if (isRolloverEnabled()) {
	        rolloverHandler = createRolloverHandler();
	        addMouseListener(rolloverHandler);
	        addMouseMotionListener(rolloverHandler);
	        getRolloverController().install(this);
	    } else {
	        removeMouseListener(rolloverHandler);
	        removeMouseMotionListener(rolloverHandler);
	        rolloverHandler = null;
	        getRolloverController().release();
	    }
	}
	
	protected AbstractRolloverController getRolloverController() 
	{
	    if (rolloverController == null) 
	    {
	        rolloverController = new TableRolloverController<Swing_table>();
	    }
	    return rolloverController;
	}

	/**
	 * locationToCellCoordinates returns Point(column, row), so p.y is the row and p.x the column.
	 * A matching renderer controller is prepared for that cell before it is returned, so its state
	 * reflects the cell under the mouse.
	 */
	private class TableRolloverController<T extends Swing_table> extends AbstractRolloverController<T> {
	    protected RendererController getRendererController(Point location) 
	    {	   
	    	
	    	 RendererController result = null;
	    	
	    	 Point p =  getComponentAdapter().locationToCellCoordinates(location);
	    	 
	        if (p != null && p.y >= 0 && p.x >= 0) {
	            TableCellRenderer renderer = getCellRenderer(p.y, p.x);
	            result = (RendererController)((renderer instanceof RendererController) ? renderer : null);
	            if (result != null) {
	                prepareRenderer(renderer, p.y, p.x);
	            }
	        }
	        return result;
	    }
	}

	/**
	 * Revalidates because getScrollableTracksViewportHeight reads this flag when the viewport lays
	 * out the table.
	 */
	public void setFillsViewportHeight(boolean fillsViewportHeight) 
	{
		if (fillsViewportHeight == getFillsViewportHeight())
			return;
		
		this.fillsViewportHeight = fillsViewportHeight;
		revalidate();
	}

	@Override
	public boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
		return super.processKeyBinding(ks, e, condition, pressed);
	}


	/**
	 * Registers the table's own actions. Enter runs the double-click command through the action
	 * controller, Tab moves focus to the next component instead of the next cell, and Space
	 * toggles the check-list mark on the first selected row. The key bindings apply while the
	 * table or any of its children has focus.
	 */
	@SuppressWarnings("serial")
	private void initActions() {
	    ActionMap map = getActionMap();
	    Action fixedColumnAction = createFixedColumnsAction();
	    map.put(fixedColumnAction.getValue(Action.ACTION_COMMAND_KEY), fixedColumnAction);
	    
	    // Delete is forwarded to whatever "cmd_delete" action the controller holds.
	    map.put("cmd_delete", new ActionToActionController(this, "cmd_delete"));


	    Swing_action focusAction = new Swing_action() 
	    {	     
	    	@Override
	    	public boolean doExecute() {			
				KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
				
				return true;
			}
	    };	
	    
	    map.put("cmd_transfer_focus", focusAction);

	    Swing_action select_action = new Swing_action() 
	    {	     
	    	@Override
	    	public boolean doExecute() {			
				
	    		getCheckListManager().toggleSelection(getSelectedRow());
	    		
				return true;
			}
	    };	
	    
	    map.put("cmd_select", select_action);	    
	    
	    
	    
	    
	    AbstractAction  copyAction = new AbstractAction() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				
			}
		}  ;
		
	    
		map.put(TransferHandler.getCopyAction().getValue(Action.NAME), 
				copyAction );

		map.put(TransferHandler.getCutAction().getValue(Action.NAME), 
				copyAction );
	    
	    
	    
	    // This action runs the controller's action of the same command only when it is registered
	    // and enabled, so Enter and a double click share one handler.
	    TableUIAction tua = new TableUIAction("__table_doubleclick_cmd_");
	    
	    map.put(tua.getActionCommand(), tua);

	    
	    InputMap inputMap = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	    KeyStroke toggleKeyStroke = KeyStroke.getKeyStroke(
	            KeyEvent.VK_ENTER, 0, false);

	    inputMap.put(toggleKeyStroke, tua.getActionCommand());
	    
	    KeyStroke focusKeyStroke = KeyStroke.getKeyStroke(
	            KeyEvent.VK_TAB, 0, false);

	    inputMap.put(focusKeyStroke, "cmd_transfer_focus");
	    
	    KeyStroke select_keyStroke = KeyStroke.getKeyStroke(
	            KeyEvent.VK_SPACE, 0, false);

	    inputMap.put(select_keyStroke, "cmd_select");	    
	    

	    
	    
	}

	
	
	
	/**
	 * ActionListeners share JComponent's listenerList with other listener types;
	 * fireActionPerformed picks out only the ActionListener entries.
	 */
	public void addActionListener(ActionListener actionListener) {
		
		listenerList.add(ActionListener.class, actionListener);
	}
	
	public void removeActionListener(ActionListener actionListener) {
		
		listenerList.remove(ActionListener.class, actionListener);		
	}

	/**
	 * Rebuilds the filter line from the current filters without the current sorter, then appends
	 * the new ones. The new line lacks this table's listener, so setFilters treats it as new and
	 * carries the previous sorter over, which keeps the sorter from appearing twice.
	 */
	@Override
	public void addFilter(Filter... filters) {
				
		Filterline _filters = getFilters();
		
		List<Filter> set = new ArrayList<Filter>();
		
		for (Filter filter : _filters.toArray()) {
			
			if (filter != _filters.getSorter())
				set.add(filter);
		}
		
		java.util.Collections.addAll(set, filters);
		
		_filters = new Filterline(set.toArray(new Filter[set.size()]));
		
		setFilters(_filters); 
				
	}





	

	public Memento getMemento() {
		
		return memento;
	}

	/**
	 * The header restores its saved column settings first, then a stored columnsFixed flag is
	 * applied. Applying it fires the property change that makes ColumnsFixedAction write the same
	 * value back into this memento.
	 */
	public void setMemento(Memento memento) {
		
		this.memento = memento;
		
		JTableHeader tableHeader = this.getTableHeader();
		
		if (tableHeader instanceof Swing_table_header)
		{
			((Swing_table_header)tableHeader).restore();
		}
		
		if (memento != null){
		
			Boolean columnsFixed =  memento.getBoolean("columnsFixed");
			
			if (columnsFixed != null){
				
				setColumnsFixed(columnsFixed);
			}
		}		
		
	}
	
	
	/**
	 * Replaces the whole line, including the alternate-row highlighter if the previous line held
	 * it.
	 */
	public void setHighlighters(Highlighter[] highlighters) {
		
		this.highlighters = new HighlighterLine(highlighters); 
	}
	
	public HighlighterLine getHighlighters(){
		
		return this.highlighters;
	}
	
	
	/**
	 * Reads the value through the filtered getValueAt and computes selection and focus as JTable
	 * does, skipping both when painting for print. It then passes the component through the
	 * highlighters with the adapter's row and column set, and gives it the cell padding as its
	 * border.
	 */
	public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
	      
	    Object cellValue = getValueAt(row, col);

	    boolean isSelected_cell = false;
	    boolean hasFocus_cell = false;

	    if (!isPaintingForPrint()) {
	        
	    	// A pending initial selection is applied here because rendering is the first point at
	    	// which the filtered rows are known to be present.
	    	apply_initial_selection();
	    	
	    	isSelected_cell = isCellSelected(row, col);

	    	boolean rowIsLead =
	    			(selectionModel.getLeadSelectionIndex() == row);
	    	boolean colIsLead =
	    			(columnModel.getSelectionModel().getLeadSelectionIndex() == col);
	    	// A cell has focus only when it lies at the lead row and lead column and the table
	    	// itself owns focus.
	    	hasFocus_cell = (rowIsLead && colIsLead) && isFocusOwner();
	    }
		
		Component rendererComponent = renderer.getTableCellRendererComponent(this, cellValue,
				isSelected_cell, hasFocus_cell, row, col);
		
		// Without highlighters the renderer's component is returned unchanged, with no padding
		// border.
		if (highlighters == null)
			return rendererComponent;
		
		// The adapter's row and col are set before the highlighters run because they, and
		// TableAdapter.isSelected, read the current cell from those fields.
		Component_adapter adapter = getComponentAdapter();
		adapter.row = row;
		adapter.col = col;
		
		Component render = highlighters.apply(rendererComponent, adapter);
		
		// The padding border replaces any border the renderer or highlighters set, including a
		// focus border.
		if (render instanceof JComponent) 
		{
			((JComponent)render).setBorder(new EmptyBorder(getCellPadding()));
						
		}
		
		
		return render;
		
	}
	
	/**
	 * Record id to select once rows are available; cleared as soon as a matching row is selected.
	 */
	private String initial_selection;
	
	public void set_initial_selection(String initial_selection)
	{
		this.initial_selection = initial_selection;
	}
	
	
	/**
	 * Searches view rows in order, compares each record's id as a string with the pending id, and
	 * selects and reveals the first match. Rows without a record or id are skipped, and an unset
	 * id or a missing Data_model ends the search at once.
	 */
	private void apply_initial_selection()
	{
		String model_id = Strings.nullToEmpty(this.initial_selection);
		
		if (model_id.isEmpty()){
			return;
		}
		
		Data_model model = data_model();
		
		if (model == null)
			return;
		
		for (int r =0; r < getRowCount(); r++ )
		{
			int model_row = convertRowIndexToModel(r);
			
			Data_model.Record record = model.getRecord(model_row);
			
			if (record == null || record.getId() == null)
				continue;
			
			if (model_id.equals(record.getId().toString()))
			{
				// Cleared before selecting so later render passes skip the search.
				set_initial_selection(null);
				
				setRowSelectionInterval(r, r);
				
				if (!isRowVisible(r))
				{
					scrollRowToVisible(r);
				}
				
				return;
			}
		}
	}
	
	public Insets getCellPadding() {
		
		return padding;
	}
	
	public void setCellPadding(Insets padding) {
		
		this.padding = padding;
	}
	
	/**
	 * Walks the listener array from the end in type/listener pairs. The event is built once, on
	 * the first ActionListener found, and carries the open action command in place of the incoming
	 * one but keeps its time and modifiers.
	 */
	protected void fireActionPerformed(java.awt.event.ActionEvent event) {
		  Object[] listeners = listenerList.getListenerList();
		  ActionEvent ae = null;
		  
		  for (int i = listeners.length-2; i>=0; i-=2) {
		    if (listeners[i]==ActionListener.class) {
		      if (ae == null)
		        ae = new ActionEvent(this,
		               ActionEvent.ACTION_PERFORMED,
		               getOpenActionCommand(),
		               event.getWhen(),
		               event.getModifiers());
		      ((ActionListener)listeners[i+1]).actionPerformed(ae);
		    }
		  }
		}
	
	/**
	 * Runs inside the JTable constructor. Object cells get a TableRendererAdapter; Number, Float,
	 * Money and Date cells get right-aligned labels with their converters; Boolean cells keep the
	 * default alignment.
	 */
	@Override
	protected void createDefaultRenderers() {
		
		super.createDefaultRenderers();
		
		setDefaultRenderer(Object.class, new TableRendererAdapter());		
		
		AbstractRendererController controller = 
				new LabelRendererController(FormatStringConverter.NUMBER_TO_STRING_CONVERTER);

		controller.setHorizontalAlignment(SwingConstants.RIGHT);
		setDefaultRenderer(Number.class, new TableRendererAdapter(controller ));
		
		controller = new LabelRendererController(FormatStringConverter.NUMBER_TO_STRING_CONVERTER);
		controller.setHorizontalAlignment(SwingConstants.RIGHT);
		setDefaultRenderer(Float.class, new TableRendererAdapter(controller));
		
		controller = new LabelRendererController(FormatStringConverter.NUMBER_TO_STRING_CONVERTER);
		controller.setHorizontalAlignment(SwingConstants.RIGHT);
		setDefaultRenderer(Float.class, new TableRendererAdapter(controller));
		
		controller = 
				new LabelRendererController(FormatStringConverter.MONEY_TO_STRING_CONVERTER);
		
		controller.setHorizontalAlignment(SwingConstants.RIGHT);
		
		setDefaultRenderer(Money.class, new TableRendererAdapter(controller));

		controller = 
				new LabelRendererController(FormatStringConverter.DATETIME_TO_STRING_CONVERTER
						);
		
		controller.setHorizontalAlignment(SwingConstants.RIGHT);
		
		setDefaultRenderer(Date.class, new TableRendererAdapter(controller));

		controller = 
				new LabelRendererController(FormatStringConverter.BOOLEAN_TO_STRING_CONVERTER);
		
		
		setDefaultRenderer(Boolean.class, new TableRendererAdapter(controller));

		
	}

	protected Action createFixedColumnsAction() {
	    return new ColumnsFixedAction();
	}
	
	/**
	 * The INDefaultColumnModel is what lets getColumnCount(boolean) and getColumns(boolean) tell
	 * visible columns from hidden ones.
	 */
	@Override
	protected TableColumnModel createDefaultColumnModel() {
		
		return new INDefaultColumnModel();
	}
	
	/**
	 * Adds one column per model column, skipping any that createAndConfigureColumn returns as
	 * null.
	 */
	private void createAndAddColumns()
	{
		for (int i=0; i<getModel().getColumnCount(); i++) 
		{
		    TableColumn newColumn = createAndConfigureColumn(getModel(), i);
		    
		    if (newColumn != null)
		        getColumnModel().addColumn(newColumn);
		}		
	}
	
	/**
	 * Replaces JTable's column rebuild: removes the current columns, creates a Swing_table_column
	 * for each model column, sets widths from prototypes, then lets the header restore saved
	 * column settings over those defaults.
	 */
	public void createDefaultColumnsFromModel() 
	{
	    if (getModel() == null) 
	    {
	    	return;
	    }
	    
	    removeColumns();

	    createAndAddColumns();
	    
	    for (int index = 0; index < getColumnModel().getColumnCount(); index++) 
	    {
	        initializeColumnPreferredWidth(getColumnModel().getColumn(index));
	    }
	    
	    // Saved settings are applied last so they override the prototype-based widths.
	    restoreColumnSettings();
	}

	public void restoreColumnSettings(){
		
		JTableHeader header = getTableHeader();
		
		if (header instanceof Swing_table_header)
		{
			Swing_table_header _header = (Swing_table_header)header;
			
		    _header.restore();
		    
		}
	}
	
	/**
	 * Removes the columns returned by getColumns(true): the visible list when the column model is
	 * an INTableColumnModel, otherwise every column.
	 */
	protected void removeColumns() 
	{
	    for (TableColumn column : getColumns(true)) 
	    {
	        getColumnModel().removeColumn(column);
	    }
	}

	/**
	 * Other column models cannot tell visible from hidden, so they report the plain column count.
	 */
	public int getColumnCount(boolean onlyVisible)
	{
	    if (getColumnModel() instanceof INTableColumnModel) 
	    {
	    	return ((INTableColumnModel) getColumnModel()).getColumnCount(onlyVisible);
	    }
	    
	    return getColumnCount();
	}

	protected Swing_table_column createTableColumn(int index) 
	{
	    return new Swing_table_column(index);
	}

    
    

    protected TableColumn createAndConfigureColumn(TableModel model, int col) 
    {	
    	
    	Swing_table_column column = createTableColumn(col);
    	 
    		
        configureTableColumn(model, column);	
        return column;
    }
    
    /**
     * Looks only in JFrame windows, takes the first tab pane found and searches the selected tab's
     * content. Returns null when the window is not a JFrame or holds no tab pane, so callers must
     * check for null.
     */
    public <T extends Component>  Collection<T> find_component(Class<T> type)
    {
    	Window window = SwingUtilities.getWindowAncestor(this);
    	
    	if (window instanceof JFrame) 
    	{
    		
    		Collection<Swing_tab_pane> pane =  component_of_type(window, Swing_tab_pane.class);
    		// the tab bar in the browser (ima.ui.tabs.web) holds no tab pane
    		if (pane.isEmpty())
    			return null;
    		
    		// The panes come from a HashSet, so with several tab panes the one picked is not
    		// determined by their order in the window.
    		Swing_tab_pane tab_pane = pane.iterator().next();
    		
    		Container content_pane = (Container) tab_pane.getSelectedComponent();
    		    		
    		return component_of_type(content_pane, type);
    	}
    	
    	return null;
    }
    
    /**
     * Depth-first search that adds each match and does not descend into a matching component; the
     * HashSet drops duplicates.
     */
    public <T extends Component>  Collection<T> component_of_type(Container container, Class<T> type)
    {
    	Collection<T> result = new HashSet<T>();
    			    	
    	for(Component c : container.getComponents())
    	{
    		if (type.isInstance(c))
    		{
    			result.add(type.cast(c));
    		}else if( c instanceof Container ){
    			
    			result.addAll(component_of_type((Container)c, type));
    		}
    	}
    	
    	return result;
    }
    
    /**
     * The column's model index must lie within the model's columns, otherwise
     * IllegalStateException is thrown. Metadata providers configure the column from their
     * metadata; for other models the column name becomes header, identifier and model name.
     */
    protected void configureTableColumn(TableModel model, Swing_table_column col) 
    {
    	int index = col.getModelIndex();

    	if (index < 0 || index >= model.getColumnCount()) 
    	{
    		throw new IllegalStateException("column has no valid modelIndex");
    	}
    	
    	if (model instanceof Meta_data_provider) 
    	{
    		configureTableColumn((Meta_data_provider) model, col);
    	}else
    	{
    		String name = model.getColumnName(index);
    		
    		Pattern key_pattern = Pattern.compile("lastchange",Pattern.CASE_INSENSITIVE);
    		
    		Matcher matcher = key_pattern.matcher(name);
    		
    		// matches() needs the whole name to equal "lastchange" in any letter case; that column
    		// is looked up in the column model and, if found, becomes the sort column.
    		if (matcher.matches())
    		{
    			int standard_sort_index = getColumnModel().getColumnIndex(col.getIdentifier());
    			
    			if (standard_sort_index >= 0)
    				setSorter(standard_sort_index);
    		}
    		
    		
        	col.setHeaderValue(name);        
            // The identifier and model name are what getColumn(Object) and
            // setSorter(SortDescriptor) later use to find this column.
            col.setIdentifier(name);
            col.setModelName(name);
    		
    	}
    }

	/**
	 * Painting goes entirely through ps, which draws the table through componentPainter along with
	 * any layered painters.
	 */
	@Override
	public void paint(Graphics g) 
	{
		ps.paint((Graphics2D)g, this, getWidth(), getHeight());
	}

	@Override
	public void setComponentTransparency(float value) 
	{
		ps.setComponentTransparency(value);
	}

	public void setPainters(Map<Integer, List<Paint_delegate_base>> painters) 
	{
	    ps.setPainters(painters);
	}	
	
	public List<Paint_delegate_base> getPainters()
	{
		return ps.getPainters();
	}
	
	public void setPainter(Integer layer, Paint_delegate_base painter)
	{
        ps.setPainter(layer, painter);
	}	

    public static void configureTableColumn(Meta_data_provider mp,
    		Swing_table_column col) 
    {
    	configureTableColumn(mp, col, null);
	}

    /**
     * Uses the given metadata, or else the provider's entry at the column's model index. Minimum
     * and maximum widths are applied only when positive. A date-time converter without its own
     * renderer gets a date-time label renderer, replacing the display hint's renderer.
     */
    public static void configureTableColumn(Meta_data_provider mp,
    		Swing_table_column col, Meta_data md) 
    {
    	List meta_data_list = mp.getMetaDataList();

    	int index = col.getModelIndex();

    	Meta_data column_meta = md != null ? md : (Meta_data) meta_data_list.get(index);

    	col.setHeaderValue(column_meta.getCaption());

    	col.setModelName(column_meta.getName());
    	col.setVisible(column_meta.getDisplayHint().defaultVisible);
    	col.setPrototypeValue(column_meta.getPrototypeValue());
    	col.setRendererController(column_meta.getDisplayHint().renderer);

    	int min_width = column_meta.getDisplayHint().displayWidth;

    	if (min_width > 0)
    		col.setMinWidth(min_width);

    	int max_width = column_meta.getDisplayHint().displayMaxWidth;

    	if (max_width > 0)
    		col.setMaxWidth(max_width);

    	if (column_meta.getConverter() instanceof Converters.DateTimeConverter && column_meta.getRenderer() == null) 
    	{
    		FormatStringConverter fsc = FormatStringConverter.DATETIME_TO_STRING_CONVERTER; 
    		
    		LabelRendererController controller = new LabelRendererController(fsc);
    		
    		
    		col.setRendererController(controller);
    	}		
	}

    /**
     * A null argument becomes an empty Filterline. A line that lacks this table's listener is
     * wired to the adapter and listener, takes over the previous line's sorter, is flushed and
     * triggers a refresh. Passing the current line again, as tableChanged does, only flushes it.
     * Either way the selection handler receives the line.
     */
    public void setFilters(Filterline filterline) {
    	
    	Filterline previous = this.getFilters();
    	
    	if (filterline == null) {

    		this.filters = new Filterline();
    	}
    	else {

    		this.filters = filterline;    		
    	}
    	
    	if (isInitialUse(this.filters)){
    		
    		this.filters.setComponent(getComponentAdapter());
    		this.filters.register_listener(getFiltersListener());
    		
    		if (previous != null){
    			
    			// The old line stops notifying this table, so only the active filters drive
    			// onFiltersChanged.
    			previous.unregister_listener(getFiltersListener());
    			
    			this.filters.setSorter(previous.getSorter());
    		}
    		
    		this.filters.flush();
    		this.filters.component().refresh();
    	}
    	else
    	{
    		this.filters.flush();
    	}

    	selection_handler().filters(this.filters);
    }

    /**
     * A line counts as new when no listener exists yet or the line does not hold this table's
     * listener.
     */
    private boolean isInitialUse(Filterline filters){
    	
    	if (this.filtersListener == null)
    		return true;
    	
    	Filters_listener[] array =  filters.getFilterListeners();
    	
    	for (int i = 0; i < array.length; i++){
    		
    		if (array[i].equals(this.filtersListener)){
    			
    			return false;
    		}
    	}
    	
    	return true;
    }
    
    /**
     * The listener is created once and reused, because the same instance must later be
     * unregistered from the previous line.
     */
    protected Filters_listener getFiltersListener() {
        if (filtersListener == null) {
            filtersListener = createFiltersListener();
        }
        
        return filtersListener;
    }

	protected Filters_listener createFiltersListener() {

		return new Filters_listener() {

			public void filters_changed() {
				onFiltersChanged();
			}

		};
	}
	
    /**
     * Called by the filter line after each change; updates the "rowCount" property and tells the
     * check-list manager.
     */
    public void onFiltersChanged() {
        
        row_count_change();

        INCheckListManager ckm =  getCheckListManager();
        
        if (ckm != null)
        {
        	ckm.filtersChanged();
        }
    
        if (this.getTableHeader() != null){
        	
        }        
    }	
    
    /**
     * Scrolls only vertically: the target rectangle keeps the visible area's x and width, so
     * horizontal position stays put.
     */
    public void scrollRowToVisible(int rowIndx){
    	
    	if (!this.isRowVisible(rowIndx)) 
    	{
    		Rectangle rect = getCellRect(rowIndx, 0, false);
    		Rectangle vr = getVisibleRect();
    		rect.x = vr.x;
    		rect.width = vr.width;
    		
    		scrollRectToVisible(rect);
    	}
    }
    
	/**
	 * A row counts as visible only if both its top and bottom edges lie within the visible area.
	 * Example: visible y 0 to 396, rows 22 high: row 17 (y 374, bottom 396) is visible, row 18 (y
	 * 396, bottom 418) is not.
	 */
	public boolean isRowVisible(int row)
	{
		Rectangle cellRect = getCellRect(row,0,false);
	    Rectangle visibleRect = getVisibleRect();
	    
	    if (cellRect.y < visibleRect.y ||
	        cellRect.y > visibleRect.y + visibleRect.height)
	    {
	        return false;
	    }
	    
	    if (cellRect.y + cellRect.height < visibleRect.y ||
	        cellRect.y + cellRect.height > visibleRect.y + visibleRect.height)
	    {
	        return false;
	    }
	    
	    return true;
	}
	
	/**
	 * Same test as isRowVisible, applied to the column edges as well.
	 */
	public boolean isCellVisible(int row, int col)
	{
		Rectangle cellRect = getCellRect(row,col,false);
	    Rectangle visibleRect = getVisibleRect();
	    
	    if ((cellRect.y < visibleRect.y ||
	        cellRect.y > visibleRect.y + visibleRect.height))
	    {
	        return false;
	    }
	    
	    if (cellRect.y + cellRect.height < visibleRect.y ||
	        cellRect.y + cellRect.height > visibleRect.y + visibleRect.height)
	    {
	        return false;
	    }
	    
	    if ((cellRect.x < visibleRect.x ||
	        cellRect.x > visibleRect.x + visibleRect.width))
	    {
	        return false;
	    }
	    
	    if (
	    		cellRect.x + cellRect.width < visibleRect.x ||
	        		cellRect.x + cellRect.width > visibleRect.x + visibleRect.width)
	    {
	        return false;
	    }
	    
	    return true;
	}
	
	public void scrollCellToVisible(int row, int col)
	{
		Rectangle rect = getCellRect(row, col, false);
		scrollRectToVisible(rect);		
	}	
    
    /**
     * Only Swing_table_columns with a prototype value are sized. Width is the larger of the
     * prototype's rendered width plus horizontal cell spacing and the header's width, plus the
     * column margin. Example: prototype 80, spacing 1, header 95, margin 1 gives max(81, 95) + 1 =
     * 96.
     */
    protected void initializeColumnPreferredWidth(TableColumn column) 
    {
	    if (!(column instanceof Swing_table_column)) return;
	    Swing_table_column tableColumn = (Swing_table_column) column;
	    Dimension space = getIntercellSpacing();
	    
	    Object prototype = tableColumn.getPrototypeValue();
	    
	    if (prototype == null) return;
	    
	    TableCellRenderer renderer = tableColumn.getCellRenderer();
	    if (renderer == null) {
	        Class valueClass = getModel().getColumnClass(tableColumn.getModelIndex());
	        renderer = getDefaultRenderer(valueClass);
	    }	    
	    
	    Component comp = null;
	    int pWidth = -1;
	    if (renderer != null) {
	        comp = renderer.getTableCellRendererComponent(this, prototype,
	                false, false, 0, 0);
	        pWidth = comp.getPreferredSize().width + space.width;
	    }
	    TableCellRenderer headerRenderer = tableColumn.getHeaderRenderer();
	    if (headerRenderer == null) {
	        JTableHeader tableHeader = getTableHeader();
	        headerRenderer = tableHeader != null ? tableHeader.getDefaultRenderer() : null;
	    }
	    
	    if (headerRenderer != null) {
	        comp = headerRenderer.getTableCellRendererComponent(this,
	                tableColumn.getHeaderValue(), 
	                false, false, 0, convertColumnIndexToView(tableColumn.getModelIndex()));		
	        
	    	pWidth = Math.max(comp.getPreferredSize().width, pWidth);
	    }
	    
	    if (pWidth > 0) {
	        tableColumn.setPreferredWidth(pWidth + getColumnModel().getColumnMargin());
	    }
	}
    
    @Override
    public void scrollRectToVisible(Rectangle aRect) {

    	super.scrollRectToVisible(aRect);
    }

	public TableModel getPlainModel() {
		
		return getModel();
	}

	/**
	 * Counts rows after filtering; filters is null only while the JTable constructor runs, so
	 * JTable's count is used then.
	 */
	public int getRowCount()
	{
		if (this.filters == null)
			return super.getRowCount();
		
		return filters.getOutputSize();
	}
	
	public List getColumns(){
		
		return Collections.list(getColumnModel().getColumns());
	}
	
	public List<Swing_table_column> getColumns(boolean onlyVisible)
	{
		if( onlyVisible && getColumnModel() instanceof INTableColumnModel)
		{			
			return ((INTableColumnModel)getColumnModel()).getColumns(onlyVisible);			
		}
		else 
		{
			return getColumns();
		}
	}

	public Filterline getFilters() {
		
		return this.filters;
	}

	/**
	 * View and model row indices map only through the filter line, not through a JTable RowSorter.
	 */
	@Override
	public int convertRowIndexToView(int row) 
	{
		return getFilters().convertRowIndexToView(row);
	}
	
	@Override
	public int convertRowIndexToModel(int row) 
	{
		return getFilters().convertRowIndexToModel(row);
	}
	
	/**
	 * columnIndex is a view index; columns that are not Swing_table_columns give null.
	 */
	public Swing_table_column getINTableColumn(int columnIndex) 
	{
	    TableColumn col = getColumnModel().getColumn(columnIndex);
	    
	    if (col instanceof Swing_table_column) 
	    {
	    	return (Swing_table_column) col;
	    }
	    
	    return null;
	}
	
	public Sorter getSorter() 
	{
		return getFilters().getSorter();
	}

	/**
	 * Finds the visible column whose model index equals the sorter's column index, or null when
	 * there is no sorter or no such column.
	 */
	public TableColumn getSortedColumn() 
	{
		
		Sorter sorter = getSorter();
		
		if (sorter != null) 
		{
			for (TableColumn column : getColumns(true)) 
			{
				if (column.getModelIndex() == sorter.getColumnIndex()) 
				{
					return column;
				}
			}
		}
		return null;
	}
	
	private void updateSorterAfterColumnRemoved() {
      if (getSortedColumn() == null) 
      {
    	  resetSorter();
      }
	}
	
	/**
	 * The sorter is reset before JTable handles the removal if its column is gone.
	 */
	@Override
	public void columnRemoved(TableColumnModelEvent e) {
	  updateSorterAfterColumnRemoved();
	  super.columnRemoved(e);
	}

	/**
	 * Created on first use over the current filters and selection model. When JTable's constructor
	 * calls it the filters are still null; init's setFilters passes them on later. A
	 * Standard_selection_model is linked back to the handler.
	 */
	public Selection_handler selection_handler() {

		if (selection_handler == null){
			
			selection_handler = new Selection_handler(this.getFilters(), getSelectionModel()); 
			
			ListSelectionModel sm = this.getSelectionModel();
			
			if (sm instanceof Standard_selection_model){
				
				((Standard_selection_model) sm).selection_handler(selection_handler);								
			}
		}
		
		return this.selection_handler;
	}

	/**
	 * Runs with the selection handler locked. The filters are re-flushed before JTable handles the
	 * event, so JTable and the selection update see the new row mapping. The selection is adjusted
	 * only when a loader exists and is not loading. Labels and the "rowCount" property are updated
	 * after unlocking.
	 */
	@Override
	public void tableChanged(TableModelEvent e) {
		
		selection_handler().lock();
		try
		{
			setFilters(this.getFilters());
					
			super.tableChanged(e);
			
			Data_model data_model = data_model();
			
			if (data_model != null)
			{
				Data_model_loader loader = data_model.current_loader();
				
				if (loader != null && !loader.is_loading())
				{
					update_selection_on_change(e);
				}
			}
		} finally
		{
			selection_handler().unlock();
		}
		
		update_amount_label();
		row_count_change();
	}

	/**
	 * An update with the check list enabled rebinds. A structure change or full data change clamps
	 * anchor and lead to the last model row, then restores the selection or, for a structure
	 * change or no rows, clears it. Inserts and deletes shift the model selection by the affected
	 * interval.
	 */
	private void update_selection_on_change(TableModelEvent e) 
	{
		if (e.getType() == TableModelEvent.UPDATE
				&& getCheckListManager().isEnabled()) 
		{
			bind();
		} else if (isModelStructureChanged(e) || isModelDataChanged(e)) 
		{
			int anchor_row = getSelectionModel().getAnchorSelectionIndex();
			int lead_row = getSelectionModel().getLeadSelectionIndex();
			int max_row = getModel().getRowCount()-1;

			// Example: 10 model rows give max_row 9; a lead of 12 moves both anchor and lead to 9,
			// and an empty model gives -1.
			if (anchor_row > max_row || lead_row > max_row)
			{
				lead_row = max_row;
				anchor_row = max_row;

				getSelectionModel().setAnchorSelectionIndex(anchor_row);
				getSelectionModel().setLeadSelectionIndex(lead_row);
			}

			if (!isModelStructureChanged(e) && getRowCount() > 0) {

				selection_handler().restore_selection();

			} else {

				selection_handler().clear_model_selection();
			}

		}

		else if (e.getType() == TableModelEvent.INSERT) 
		{
			final int firstRow = e.getFirstRow();
			
			final int lastRow = e.getLastRow();
			// Example: firstRow 3, lastRow 5 give start 3 and listLength 3; a negative lastRow
			// runs the interval to the last model row.
			final int start = firstRow < 0 ? 0 : firstRow;
			final int listLength = (lastRow < 0 ? getModel().getRowCount() - 1 : lastRow) - start + 1;

			boolean empty = false;

			// If row start was selected it is unselected before the shift and selected again at
			// start + listLength (6 in the example), so the row that moved down stays selected and
			// the inserted rows do not.
			if (selection_handler().getModelSelection().isSelectedIndex(start))
			{
				empty = true;
				
				selection_handler().getModelSelection().removeSelectionInterval(start, start);
			}
			
			selection_handler().insertIndexInterval(start, listLength, true);
			
			if (empty)
			{
				selection_handler().getModelSelection().addSelectionInterval(start+listLength, start+listLength);
			}
			
		} else if (e.getType() == TableModelEvent.DELETE) 
		{
			final int firstRow = e.getFirstRow();

			final int lastRow = e.getLastRow();

			// Negative bounds mean the whole range up to the last model row. The removed interval
			// is dropped from the selection bookkeeping.
			final int start = firstRow < 0 ? 0 : firstRow;
			final int end = lastRow < 0 ? getModel().getRowCount() - 1
					: lastRow;

			selection_handler().removeIndexInterval(start, end);
		}
	}

	public void firePropertyChange(String name, int oldValue, int newValue) {
		
		super.firePropertyChange(name, oldValue, newValue);
	}
	
	/**
	 * Fires only when the count differs from the last one. The count is also stored as a
	 * scroll-pane client property, which configureEnclosingScrollPane reads to reset the view
	 * position.
	 */
	private void row_count_change()
	{
		int newRowCount = getRowCount();
		
		if (newRowCount != oldRowCount)
		{		
			JScrollPane pane = getEnclosingScrollPane();
			
			if (pane != null)
			{
				pane.putClientProperty("rowCount", newRowCount);
			}
			
			firePropertyChange("rowCount", oldRowCount, newRowCount);
			
			oldRowCount = newRowCount;
		}
		
	}

	/**
	 * Matches the event TableModelEvent(source) creates, as fireTableDataChanged sends: an update
	 * covering rows 0 to Integer.MAX_VALUE.
	 */
	private boolean isModelDataChanged(TableModelEvent e) 
	{
		return e.getType() == TableModelEvent.UPDATE && e.getFirstRow() == 0 && e.getLastRow() == Integer.MAX_VALUE;
	}

	/**
	 * A first row of -1 (TableModelEvent.HEADER_ROW) is what fireTableStructureChanged sends; a
	 * null event is treated the same way.
	 */
	private boolean isModelStructureChanged(TableModelEvent e) 
	{
		return e == null || e.getFirstRow() == -1;
	}
    
 
	/**
	 * columnIndex is a view position in the column model.
	 */
	public TableColumn getColumn(int columnIndex) 
	{	
		return super.getColumnModel().getColumn(columnIndex);
	}
	
	/**
	 * Looks the identifier up in the INTableColumnModel when present; otherwise JTable's getColumn
	 * throws IllegalArgumentException for an unknown identifier, which is logged through
	 * Assert.debug and turned into null.
	 */
	public Swing_table_column getColumn(Object identifier)
	{
		
		if (getColumnModel() instanceof INTableColumnModel)
		{
		
			return ((INTableColumnModel)getColumnModel()).getINtableColumn(identifier);
		}

		TableColumn column = null;
		
		try {
			
			column = super.getColumn(identifier);
		
		}catch(Exception c){
			
			Assert.debug(c);
		}
		
		if (!(column instanceof Swing_table_column))
			return null;
		
		return (Swing_table_column)column;
	}

	public Swing_table_column getINTableColumn(Object key)
	{
		return getColumn(key); 
	}
	
	/**
	 * Built once: a non-focusable panel holding an empty cell from a default header renderer, so
	 * it matches the header's look.
	 */
	protected JComponent getCorner() 
	{
		if (corner == null)
	    {
			corner = new Swing_panel(new BorderLayout());
			
			corner.setFocusable(false);
			TableCellRenderer headerRenderer = new JTableHeader().getDefaultRenderer();
	        Component component = headerRenderer.getTableCellRendererComponent(
	                null, "", false, false, -1, 0);
			corner.add(component, BorderLayout.CENTER);
	    }
	    
	    return corner;

	}

	/**
	 * Uses the column's own renderer, else the default renderer for the model column's class; the
	 * row argument is not used.
	 */
	public TableCellRenderer getCellRenderer(int row, TableColumn column) 
	{		
		TableCellRenderer renderer = column.getCellRenderer();
		
	    if (renderer == null) 
	    {
	        int modelColumn = column.getModelIndex();
	        renderer = getDefaultRenderer(getModel().getColumnClass(modelColumn));
	    }
	    
	    return renderer;
	}	

	protected void configureColumnControl() 
	{	    
	    Container viewPort = this.getParent();
	    Container scrollPane = null;
	    
	    if (viewPort instanceof JViewport) 
	    {
	    	scrollPane = viewPort.getParent();
	    	
	    	if (scrollPane instanceof JScrollPane) 
	    	{
	    		((JScrollPane)scrollPane).setVerticalScrollBarPolicy(
	                    JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
	    	}
	    }
	    
	}
	
	private JScrollPane getEnclosingScrollPane() 
	{
		
		Container viewPort = getParent();
		
	    if (viewPort instanceof JViewport)
	    {
		    Container scrollPane = viewPort.getParent();
		    
		    if (scrollPane instanceof JScrollPane) return (JScrollPane)scrollPane;
	    }
	    return null;
	}
	
	/**
	 * Replaces JTable's version without calling it. On macOS the vertical scrollbar is always
	 * shown. The rest runs only when the scroll pane's viewport shows this table: it records the
	 * viewport, sets the column header and viewport background, and enables overlaid scrollbars on
	 * Swing_scroll_pane.
	 */
	@Override
	protected void configureEnclosingScrollPane()
	{
		
		
		JScrollPane scrollPane = getEnclosingScrollPane();
		JViewport viewp = null;
		
	    if (scrollPane != null) 
	    {    	
	    	
	    	if (SystemUtil.is_mac()) 
	    	{
	    		scrollPane.setVerticalScrollBarPolicy(
		                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);	
	    	}
	    	
	    	viewp = scrollPane.getViewport();

	    	if ((viewp == null) || (viewp.getView() != this)) 
	    	{
	    		return;
	    	}
	    	
	    	this.viewport = viewp;
	    	
	    	
	    	
	    	scrollPane.setColumnHeaderView(getTableHeader());
	    	
	    	scrollPane.getViewport().setBackground(getBackground());
	    	
	    	if (scrollPane instanceof Swing_scroll_pane)
	    	{
	    		((Swing_scroll_pane)scrollPane).overlaid_scrollbar_enabled(true);
	    	}
	    	
	    	
	    	Object count_property = scrollPane.getClientProperty("rowCount");
	    	
	    	// If the pane last recorded more rows than the table now has, as with 200 before and 5
	    	// now, the view returns to the top so it is not left beyond the end.
	    	if (count_property != null && ((Integer)count_property).intValue() > this.getRowCount() && scrollPane instanceof Swing_scroll_pane)
	    	{
	    		scrollPane.getViewport().setViewPosition(new Point(0,0));
	    	}
	    	
	    }

	    configureColumnControl();
	}
	
    /**
     * Both indices are converted first, the row through the filter line, so callers always pass
     * view coordinates.
     */
    public Object getValueAt(int row, int column) 
    {        
        int modelColumn = convertColumnIndexToModel(column);
        int modelRow = convertRowIndexToModel(row);
        return getModel().getValueAt(modelRow, modelColumn);
    }	

	public void setVisibleRowCount(int rc) 
	{
		this.visibleRowCount = rc;
	}
	
	public int getVisibleRowCount() {
		return visibleRowCount;
	}
	
	private TableColumn getResizingColumn() {
        return (tableHeader == null) ? null
                                     : tableHeader.getResizingColumn();
    }


	/**
	 * While a header divider is dragged in AUTO_RESIZE_OFF mode outside doLayout, the dragged
	 * width becomes the preferred width so later layouts keep it.
	 */
	public void columnMarginChanged(ChangeEvent e) 
	{
		if (isEditing()) 
		{
		    removeEditor();
		}
		
		TableColumn resizingColumn = getResizingColumn();
		
		if (resizingColumn != null && autoResizeMode == AUTO_RESIZE_OFF && !inLayout)
		{
			resizingColumn.setPreferredWidth(resizingColumn.getWidth());
		}
		
		resizeAndRepaint();
	}	
	
	/**
	 * Also revalidates the viewport, so the scroll pane picks up a changed preferred size.
	 */
	@Override
	 protected void resizeAndRepaint() {
		
		super.resizeAndRepaint();
		
		Container parent = this.getParent();
		
		if (parent instanceof JViewport)
		{
			((JViewport)this.getParent()).revalidate();
		}
	}

    public void packColumn(int col, int margin) 
    {
        packColumn(getColumnModel().getColumn(col), margin );
    }

    public void packColumn(TableColumn col, int margin ) 
    {
        packColumn(col, margin, -1);
    }

    /**
     * Starts from the header's preferred width, widens it to the widest rendered cell across all
     * view rows using row 0's renderer, adds the margin on both sides and caps the result at
     * maxWidth unless that is -1. Example: header 60, widest cell 110, margin 4 gives 118, capped
     * at 100 by maxWidth 100.
     */
    public void packColumn(TableColumn col, int margin, int maxWidth) 
    {
        TableCellRenderer r = col.getHeaderRenderer();
        
        if (r == null) 
        {
            r = getTableHeader().getDefaultRenderer();
        }
        
        Component comp = r.getTableCellRendererComponent(this, col.getHeaderValue(), false, false, 0, 0);
        int width = comp.getPreferredSize().width;
        
        
        int colIndex = convertColumnIndexToView(col.getModelIndex());

        if (getRowCount() > 0) 
        {
            r = getCellRenderer(0, colIndex);
        }
        
        for (int row = 0; row < getRowCount(); row++) 
        {
            comp = r.getTableCellRendererComponent(this,
                    getValueAt(row,colIndex), false, false, row, colIndex);
            width = Math.max(width, comp.getPreferredSize().width);
            
            
        }

        width += 2*margin;

        if (maxWidth != -1 && width > maxWidth) 
        {
            width = maxWidth;
        }

        col.setPreferredWidth(width);
        
    }

	/**
	 * restoreColumnSettings and setMemento rely on the header being a Swing_table_header, which
	 * this provides.
	 */
	@Override
	protected JTableHeader createDefaultTableHeader() {

		Swing_table_header head = new Swing_table_header(columnModel);

		head.setTable(this);

		return head;
	}

	/**
	 * Created once; this adapter is the bridge the filters, rollover handler, check-list manager
	 * and action controller use to reach the table.
	 */
	public Component_adapter getComponentAdapter() {

		if (filterAdapter == null) {

			filterAdapter = new TableAdapter(this);
		}

		return filterAdapter;
	}

	private class TableUIAction extends Swing_action
	{			
		public TableUIAction(String actionCommand)
		{
			setActionCommand(actionCommand);
		}
		
		/**
		 * Runs the controller action with this action's own command only when it is registered and
		 * enabled, and returns false otherwise.
		 */
		@Override
		public boolean doExecute() throws Throwable {
		
			String action_command = getActionCommand();

			if (getActionController().hasAction(action_command))
			{
				if (getActionController().isEnabled(action_command))			
				{
					return getActionController().execute(action_command, this.getParameters());					
				}
			}			

			return false;
		}	
	};	


	@Override
	public void addStateListener(ActionStateListener asl) {

		getActionController().addStateListener(asl);
	}

	@Override
	public boolean execute(String actionCommand, Map<Object,Object> parameters) throws Throwable {
		
		
		return getActionController().execute(actionCommand, parameters);
	}

	@Override
	public boolean hasAction(String actionCommand) {
		
		return getActionController().hasAction(actionCommand);
	}

	@Override
	public boolean isEnabled(String actionCommand) {
		
		return getActionController().isEnabled(actionCommand);
	}

	@Override
	public void removeStateListener(ActionStateListener asl) {
		
		getActionController().removeStateListener(asl);		
	}

	/**
	 * No action faces are supplied for any command.
	 */
	@Override
	public ActionFace getFace(String action_command) {
		
		return null;
	}
	
	/**
	 * Searches the filtered view rows, matching each cell value's string form against the pattern.
	 */
	private class TableSearchable extends AbstractSearchable {

		@Override
		protected int getSize() {

			return Swing_table.this.getRowCount();
		}

		@Override
		protected void findMatch(Pattern pattern, int startRow,
				boolean backwards) {
			
			SearchResult result = null; 

			// Walks rows from startRow toward -1 or up to getSize(), stopping at the first hit;
			// update receives each row's result, null when that row had none.
			if (backwards) 
			{
				for (int row = startRow; row >= -1 && result == null; row--) 
				{
					result = findMatchBackwards(pattern, row);
					update(result);
				}
			} else 
			{
				for (int row = startRow; row <= getSize() && result == null; row++) 
				{
					result = findMatchForward(pattern, row);
					update(result);
				}
			}
		}

		@Override
		protected void moveMarker() {
			int row = getLastSearchResult().row;
			int col = getLastSearchResult().col;

			
			// Nothing is selected until a search has found a cell.
			if (row < 0 || col < 0)
			{
				return;
			}
			
	        changeSelection(row, col, false, false);
			
	        Rectangle cellRect = getCellRect(row, col, true);
			
	        if (cellRect != null) {
				
				scrollRectToVisible(cellRect);
			}
		}

		private SearchResult findMatchForward(Pattern pattern, int startRow) {

			// Each row's column scan starts from the last result's column, or 0 when there is
			// none, not only on the first row.
			int startColumn = (getLastSearchResult().col < 0) ? 0 : getLastSearchResult().col;
			
			if (isValidRowIndex(startRow)) 
			{
				for (int i = startColumn; i < getColumnCount(); i++) 
				{
					SearchResult result = findMatchAt(pattern, startRow, i);
					
					if (result != null) 
					{
						return result;
					}
				}
			}
			
			return null;

		}

		private SearchResult findMatchBackwards(Pattern pattern, int startRow) {

			int startColumn = (getLastSearchResult().col < 0) ? 0 : getLastSearchResult().col;
			
			if (isValidRowIndex(startRow)) 
			{
				for (int i = startColumn; i >= 0; i--) 
				{
					SearchResult result = findMatchAt(pattern, startRow, i);
					if (result != null) {
						return result;
					}
				}
			}
			
			return null;

		}

		protected SearchResult findMatchAt(Pattern pattern, int row, int column) {

			Object value = getValueAt(row, column);
			
			if (value != null) 
			{
				// Uses find, so a match anywhere inside the value's text counts.
				Matcher matcher = pattern.matcher(value.toString());
				if (matcher.find()) {
					return createSearchResult(matcher, row, column);
				}
			}
			
			return null;
		}

	}
	
	private static class TableToSelectedNodes extends AbstractList<UI_node> {
		
		private final int[] selectedRows;
		private final Swing_table table;


		/**
		 * Takes the selected view rows once, at creation: the check-list rows when the check list
		 * is enabled, otherwise the table's selection. Later selection changes do not alter this
		 * list.
		 */
		TableToSelectedNodes(Swing_table swingTable) {
			
			
		    table = swingTable;
		    
		    if (table.getCheckListManager().isEnabled()) 
		    {
			    selectedRows = table.getCheckListManager().getSelectedRows();
		    }else
		    {
			    selectedRows = table.getSelectedRows();
		    }
		    
		}

		private final int[] getSelectedRows() {
			
			return selectedRows;	
		}

		@Override
		public UI_node get(int index) {
			
			int[] selectedRows = getSelectedRows();

			// Each stored view row is mapped to its model row to fetch the record and its node;
			// this needs data_model() to be non-null.
			int model_index = table.convertRowIndexToModel(selectedRows[index]);
			
			Data_model.Record record = table.data_model().getRecord(model_index);
			
			return NodeManager.getInstance().getNode(record);
		}

		@Override
		public int size() {

			int[] selectedRows = getSelectedRows();
			
			return selectedRows != null ? selectedRows.length : 0;
		}
	}
	
	/**
	 * Gives the filters and other helpers access to the table. Row counts and values are read from
	 * the model directly, unfiltered, because the filters compute over model rows. Bounds and
	 * point lookups use view coordinates.
	 */
	private static class TableAdapter extends Component_adapter {

        public TableAdapter(Swing_table table) {
            super(table);
        }

		@Override
		public Optional<Selection_handler> selection_handler() {
		
			return Optional.of(getTable().selection_handler());
		}
		
		@Override
		public INCheckListManager getCheckListManager() {
		
			return getTable().getCheckListManager();
		}
		
		@Override
		public RendererController getRendererController(int row, int col) {
			
			TableCellRenderer tableCellRenderer = getTable().getCellRenderer(row, col);
			
			return (tableCellRenderer instanceof RendererController) ? (RendererController)tableCellRenderer : null; 
		}

		
		@Override
		public void refresh() 
		{
			getTable().resizeAndRepaint();	
		}
		
		@Override
		public List<UI_node> getSelectedNodes() 
		{
			return new TableToSelectedNodes(getTable());
		}
		
		@Override
		public int getColumnCount() 
		{
			return getTable().getColumnCount();
		}		

		@Override
		public Rectangle getCellBounds(int row, int col) {

			return getTable().getCellRect(row, col, false);
		}

		@Override
		public int convertColIndexToModel(int col) {

			return getTable().convertColumnIndexToModel(col);
		}

		@Override
		public Data_model getDataModel() {

			if (getTable().getModel() instanceof Data_model) {

				return (Data_model) getTable().getModel();
			}

			return null;
		}

		@Override
		public Point locationToCellCoordinates(Point location) {

			if (location == null) {

				return null;
			}
			
			int column = getTable().columnAtPoint(location);
			int row = getTable().rowAtPoint(location);
			
			// Point x holds the column and y the row, the order the rollover controller relies on.
			return new Point(column, row);
		}

		@Override
		public String getColumnName(int col) {
			
			return getTable().getModel().getColumnName(col);
		}

		@Override
		public Class getColumnClass(int col) {

			return getTable().getModel().getColumnClass(col);
		}

		public Swing_table getTable() {

			return (Swing_table) getComponent();
		}

		@Override
		public int getRowCount() {
			
			return  getTable().getModel().getRowCount();		
		}

		@Override
		public Object getValueAt(int row, int column) {
		
			return  getTable().getModel().getValueAt(row, column);
		}

		@Override
		public Object getFilterValueAt(int row, int column) {
			
			return getValueAt(row, column);
		}

		/**
		 * Reads the row and col fields that prepareRenderer sets before the highlighters run.
		 */
		@Override
		public boolean isSelected() {

			return getTable().isCellSelected(row, col);
		}

		@Override
		public Filterline getFilters() {

			return getTable().getFilters();
		}

		/**
		 * Clears the table selection and the check-list marks, then repaints.
		 */
		@Override
		public void clearSelection() {
			
			getTable().getSelectionModel().clearSelection();
			getTable().getCheckListManager().clearSelection();
			getTable().repaint();
			
		}		
	}
	
	/**
	 * Listens to the data loader: it refreshes row-count labels as rows arrive and hides the
	 * no-rows painter once any row exists. A stop or an end both finish loading by hiding the busy
	 * animation and pulling the binding.
	 */
	private class DataLoadNotifier implements Swing_progress_event_listener
	{

		@Override
		public void on_progress_increment(Progress_event_object evt) 
		{
			update_amount_label();
			
			if (getRowCount() > 0) 
			{
				Paint_delegate_base no_rows_painter = getNoRowsPainter();
				
				if (no_rows_painter != null)
					no_rows_painter.setEnabled(false);
			}	
		}

		@Override
		public void on_start_progress(Progress_event_object evt) 
		{
			update_amount_label();
		}

		@Override
		public void on_progress_extent(Progress_event_object evt) {
			
		}
		
		@Override
		public void on_stop_progress(Progress_event_object evt) 
		{
			dataLoadingFinished();
		}
		
		@Override
		public void on_progress_end(Progress_event_object evt) 
		{
			dataLoadingFinished();
		}

		private void dataLoadingFinished()
		{

			update_amount_label();
			setBusyAnimationVisible(false);
			
			Binding binding = getBinding();			
			
			if (binding != null){
				
				binding.pull();				
			}
		}		
	};	

	@Override
	public synchronized void setDropTarget(final DropTarget dt) 
	{		
		super.setDropTarget(dt);
	}
	
	/**
	 * The drop target is detached around JTable's addNotify and attached again afterwards. A
	 * Data_model then installs its listeners, and loading is queued with invokeLater so it starts
	 * after the current event, once the hierarchy is shown.
	 */
	@Override
	public void addNotify() 
	{
		DropTarget dt = this.getDropTarget();

		if (dt != null)
		{
			setDropTarget(null);
		}
		
		super.addNotify();
		
		if (dt != null)
		{
			setDropTarget(dt);
		}		
		
		TableModel tm = getModel();
		
		if (tm instanceof Data_model)
		{
			final Data_model data_model = (Data_model)tm;
			data_model.install_listeners();
			
			SwingUtilities.invokeLater(new Runnable() 
			{				
				@Override
				public void run() 
				{
					start_loading(data_model);
				}
			});
		}
	}
	
	/**
	 * Only models with loading support load. The notifier is attached to the loader current before
	 * create_loader runs. A new loader starts only when none is loading and either nothing has
	 * loaded yet or a reload is requested. Binding happens in every case.
	 */
	private final void start_loading(Data_model data_model)
	{
		if (data_model.hasLoadingSupport())
		{
			boolean is_loading = data_model.current_loader().is_loading();
			boolean is_loaded = data_model.current_loader().isLoaded();
			boolean should_reload = data_model.current_loader().shouldReload();

			data_model.current_loader().addProgressListener(getDataLoadNotifier());


			if (!is_loading && !is_loaded || !is_loading && should_reload)
			{	

				setBusyAnimationVisible(true);
				
				Data_model_loader loader = data_model.create_loader();

				if (loader != null)
					data_model.loader(loader).start_loading(data_model);
			}
		}
		bind();
	}
	
	private DataLoadNotifier getDataLoadNotifier() 
	{
		if ( this.dataLoadNotifier == null)
		{
			this.dataLoadNotifier = new DataLoadNotifier();
		}
		
		return this.dataLoadNotifier;
	}
	
	/**
	 * After JTable's own teardown the binding is released and the action controller disposed.
	 */
	@Override
	public void removeNotify() 
	{
		super.removeNotify();
		
		getBindingSupport().unbind();
		
		dispose();
	}

	@Override
	public void dispose() {
		
		getActionController().dispose();
	}
	
	
	/**
	 * Demo model: reads a tab-separated resource whose first line holds the column names and each
	 * following line a row, falling back to generated data on any error.
	 */
	public static class SampleTableModel extends DefaultTableModel {

		void loadData() {
			try {
			
				URL resource = Resources.getResource(Swing_table.class, "weather.txt");
				
				loadDataFromCSV(resource);
				
			} catch (Exception e) {
			
				e.printStackTrace();
				
				loadDefaultData();
			}
		}

		@SuppressWarnings("all")
		private void loadDataFromCSV( URL resource) {

			try {

				try (LineNumberReader reader = new LineNumberReader(new InputStreamReader(resource.openStream()))) {

				String firstLine = reader.readLine();

				String[] parts = firstLine.split("\t");

				for (String name : parts) {
					addColumn(name);
				}

				String line = null;
				
				
				while ((line = reader.readLine()) != null) {

					String[] tokens = line.split("\t");
					addRow(tokens);
				}

				}
			} catch (Exception e) {
				e.printStackTrace();

				loadDefaultData();
			}
		}

		@SuppressWarnings("all")
		private void loadDefaultData() {

			int colCnt = 6;
			int rowCnt = 10;

			for (int i = 0; i < colCnt; i++) {
				addColumn("Column-" + (i + 1));
			}

			// Produces rows 0 to 10, eleven rows of six generated cells each.
			for (int r = 0; r <= rowCnt; r++) {

				String[] data = new String[colCnt];

				for (int c = 0; c < colCnt; c++) {
					data[c] = "Row-" + r + "Column-" + (c + 1);
				}
				addRow(data);
			}
		}
	}
	
	private DataSupport getDataSupport() 
	{		
		if (this.DataSupport == null)
		{
			this.DataSupport = new TableDataSupport(this);
		}
		
		return this.DataSupport;
	}
	
	/**
	 * Sets the description on all five export helpers, creating any that do not exist yet.
	 */
	@Override
	public void setDataSupportDescription(String description) 
	{
		getDataSupport().setDataSupportDescription(description);
		getXmlDataSupport().setDataSupportDescription(description);
		getCsvDataSupport().setDataSupportDescription(description);
		getXlsDataSupport().setDataSupportDescription(description);
		getPdfDataSupport().setDataSupportDescription(description);
	}
	
	@Override
	public String getDataSupportDescription() 
	{
		return getDataSupport().getDataSupportDescription();
	}

	private XmlDataSupport getXmlDataSupport() 
	{
		if (this.xmlDataSupport == null)
		{
			this.xmlDataSupport = new TableXmlDataSupport(this);
		}
		
		return this.xmlDataSupport;
	}
	
	@Override
	public String toXml() 
	{
		return getXmlDataSupport().toXml();
	}

	public void setXmlDataSupport(XmlDataSupport xds) 
	{
		XmlDataSupport old = this.xmlDataSupport;
		this.xmlDataSupport = xds;
		firePropertyChange("xmlDataSupport", old, this.xmlDataSupport);
	}

	public void setXmlDescription(String description) 
	{
		getXmlDataSupport().setDataSupportDescription(description);
	}

	public String getXmlDescription() 
	{
		return getXmlDataSupport().getDataSupportDescription();
	}

	private CsvDataSupport getCsvDataSupport() 
	{
		if (this.csvDataSupport == null)
		{
			this.csvDataSupport = new TableCsvDataSupport(this);
		}
		
		return this.csvDataSupport;
	}
	
	@Override
	public String toCsv(char delimiter, char quoteChar) 
	{
		return getCsvDataSupport().toCsv(delimiter, quoteChar);
	}
	
	public void setCsvDataSupport(CsvDataSupport cds)
	{
		CsvDataSupport old =  this.csvDataSupport;
		this.csvDataSupport =  cds;
		firePropertyChange("csvDataSupport", old, this.csvDataSupport);		
	}

	public void setCsvDescription(String description) 
	{
		getCsvDataSupport().setDataSupportDescription(description);
	}

	public String getCsvDescription() 
	{
		return getCsvDataSupport().getDataSupportDescription();
	}

	
	private XlsDataSupport getXlsDataSupport() 
	{
		if (this.xlsDataSupport == null)
		{
			xlsDataSupport = new TableXlsDataSupport(this);
		}
		
		return this.xlsDataSupport;
	}
	
	public void setBusyAnimationVisible(boolean b) 
	{
		Swing.setBusyAnimationVisible(this, b);
	}
	
	@Override
	public HSSFWorkbook toXls() 
	{
		return getXlsDataSupport().toXls();
	}

	public void setXlsDataSupport(XlsDataSupport xls) 
	{
		XlsDataSupport old = this.xlsDataSupport;
		
		this.xlsDataSupport = xls;
		
		firePropertyChange("xlsDataSupport", old, this.xlsDataSupport);
		
	}

	public void setXlsDescription(String description) 
	{
		getXlsDataSupport().setDataSupportDescription(description);		
	}

	public String getXlsDescription() 
	{
		return getXlsDataSupport().getDataSupportDescription();
	}
	
	
	private PdfDataSupport getPdfDataSupport() 
	{
		if (this.pdfDataSupport == null)
		{
			pdfDataSupport = new TablePdfDataSupport(this);
		}
		
		return this.pdfDataSupport;
	}
	@Override
	public byte[] toPdf() {
	
		return getPdfDataSupport().toPdf();
	}

	public void setPdfDataSupport(PdfDataSupport pds) 
	{
		PdfDataSupport old = this.pdfDataSupport;
		
		this.pdfDataSupport = pds;
		
		firePropertyChange("pdfDataSupport", old, this.pdfDataSupport);
		
	}


	public void setPdfDescription(String description) {
		
		getPdfDataSupport().setDataSupportDescription(description);
	}

	public String getPdfDescription() {
		
		return getPdfDataSupport().getDataSupportDescription();
	}

	
    /**
     * Initialized after the JTable constructor returns, so binding calls are only valid once
     * construction has finished.
     */
    private final DefaultBindingSupport bs = new DefaultBindingSupport(this);

    

	/**
	 * Demo entry point showing the sample model in a scroll pane inside a frame.
	 */
	public static void main(String[] args) 
	{
		
		SampleTableModel model = new SampleTableModel();
		model.loadData();		
		
		Swing_table table = new Swing_table(model);

		Swing_scroll_pane scrollpane = new Swing_scroll_pane(table);

		Swing_frame frame = new Swing_frame();
		frame.addComponent(scrollpane);
		frame.setSize(800, 600);
		frame.setVisible(true);
	}



	@Override
	public void unbind() {
		
		getBindingSupport().unbind();
	}

	private DefaultBindingSupport getBindingSupport() {
		
		return bs;
	}

	@Override
	public void setBindingPath(String path, Object model) {
	
		getBindingSupport().setBindingPath(path, model);
	}
	
	@Override
	public String getBindingPath() {
	
		return getBindingSupport().getBindingPath();
	}

	@Override
	public BindingContext getBindingContext() {
	
		return getBindingSupport().getBindingContext();
	}

	@Override
	public Binding getBinding() {
	
		return getBindingSupport().getBinding();
	}
	
	private final void bind()
	{
		getBindingSupport().bind();
	}
	
	@Override
	public List<UI_node> nodes() 
	{	
		return getComponentAdapter().nodes();
	}
	
	@Override
	public List<UI_node> selected_nodes() 
	{	
		return getComponentAdapter().getSelectedNodes();
	}
	
	@Override
	public boolean has_transfer_support() 
	{	
		return getComponentAdapter().has_transfer_support();
	}

	@Override
	public void removePropertyChangeListener(final PropertyChangeListener listener) 
	{
		super.removePropertyChangeListener(listener);
	};
	
	@Override
	public void addPropertyChangeListener(final String propertyName,final PropertyChangeListener listener) 
	{
		
		super.addPropertyChangeListener(propertyName, listener);		
	}	
	
	@Override
	public TransferHandler getTransferHandler() 
	{
	
		return getComponentAdapter().getTransferHandler();
	}


	/**
	 * Checkbox-style action that mirrors and sets the table's columnsFixed state. It listens to
	 * the table's property changes to update its selected state and store the flag in the memento;
	 * doExecute does nothing and returns false.
	 */
	private class ColumnsFixedAction extends Swing_action_base {


	    private PropertyChangeListener columnListener;
	    
	    public ColumnsFixedAction() {
	        super(null);
	        
	        setActionCommand("columncontrol.columnsfixed");
	        setName("Spalten fixieren");
	        Swing_table.this.addPropertyChangeListener(getColumnListener());
	        setStateAction();
	        init();
	    }
	    
	    private void storeColumnsFixed(){
	    	
	    	Memento memento = Swing_table.this.getMemento();
	    	
	    	if (memento == null)
	    		return;
	    	
	    	memento.putBoolean("columnsFixed", Swing_table.this.getColumnsFixed());
	    }

	    private void init() {
	        update();
	    }
	    
	    private void update() {
	    	
	        setSelected(Swing_table.this.getColumnsFixed());
	    }
	    
	    private PropertyChangeListener getColumnListener() {
	        if (columnListener == null) {
	            columnListener = createPropertyChangeListener();
	        }
	        return columnListener;
	    }

	    private PropertyChangeListener createPropertyChangeListener() {
	        return new PropertyChangeListener() {
	            public void propertyChange(PropertyChangeEvent evt) {
	                if ("columnsFixed".equals(evt.getPropertyName())) {
	                    update(); 
	                    storeColumnsFixed();
	                }
	            }
	        };
	    }

	    /**
	     * Any state other than DESELECTED fixes the columns.
	     */
	    public void itemStateChanged(ItemEvent e) {
			Swing_table.this.setColumnsFixed(e.getStateChange() != ItemEvent.DESELECTED);
	    }

		@Override
		protected boolean doExecute() {

			return false;
		}
	}	
	
	  public static class DateRenderer extends DefaultTableCellRenderer {

	        private final DateFormat formatter;

	        public DateRenderer() {
	        	
	        	this(null);
			}

	        /**
	         * A null formatter falls back to the platform's default date format; a null value
	         * renders as empty text.
	         */
	        public DateRenderer(DateFormat formatter) { 
	        	        	
	        	if (formatter == null)
	        	{
	        		formatter = DateFormat.getDateInstance();	        		
	        	}      
	            this.formatter = formatter; 
	        }

	        public void setValue(Object value) {
	            setText((value == null) ? "" : formatter.format(value));
	        }
	    }
	  
	 public static class DateTimeRenderer extends DefaultTableCellRenderer 
	 {

        private final DateFormat formatter;

        public DateTimeRenderer() {
        	
        	this(null);
		}

        /**
         * A null formatter falls back to a date-time format with medium date and short time style.
         */
        public DateTimeRenderer(DateFormat formatter) 
        { 

        	if (formatter == null)
        	{

        		formatter = DateFormat.getDateTimeInstance(
        				java.text.DateFormat.MEDIUM,
						java.text.DateFormat.SHORT);
        	}
            this.formatter = formatter; 
        }

        public void setValue(Object value) {
            setText((value == null) ? "" : formatter.format(value));
        }
    }

	/**
	 * For each visible Swing_filter_field in the selected tab, builds a new light-grey label
	 * showing the current filtered row count. It is set as the editor's
	 * "JTextField.trailingComponent" client property, with 9 pixels of right padding. Nothing
	 * happens when find_component returns null.
	 */
	private void update_amount_label() 
	{
		
		Collection amount_labels = this.find_component(Swing_filter_field.class);
		
		if (amount_labels == null)
			return;
		
		Iterator iter = amount_labels.iterator();
		
		while (iter.hasNext())
		{
			Swing_filter_field af_field = (Swing_filter_field)iter.next();
			
			if (!af_field.isVisible())
				continue;
			
			Amount_label_node.Amount_label label = new Amount_label_node.Amount_label(true);
			label.setForeground(Color.lightGray);
			
			Border border = new EmptyBorder(0,0,0,9);
			
			label.setBorder(border);
			
			label.setText(String.valueOf(getRowCount()));
			
			
			af_field.getEditor().putClientProperty("JTextField.trailingComponent", label );
		}
	}
	

}
