/*
 * Persists and restores each column's order, width, visibility and sort in the Memento of the
 * owning Swing_table, and turns header mouse input into sorting, popups and column packing. Each
 * column is stored as a child memento of type "column" whose id is the hash code of its identifier
 * string, and restore matches children back to columns by that id. Mouse press and release cache
 * the resizing and dragged column in shared fields, and doStoreColumnWidth and doStoreColumnOrder
 * write only while those caches are set. Dragging or leaving the header clears them. restore runs
 * whenever a table or column model is set.
 */
package fad.swingXt;

import fad.swingXt.action.Swing_action;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Meta_data;
import fad.swingXt.binding.data.SortDescriptor;
import fad.swingXt.table.INTableColumnModel;
import fad.swingXt.table.Swing_table_column;
import fad.swingXt.table.Swing_table_column_renderer;
import fad.swingXt.table.TableControlPopup;
import fad.util.Primitives;

import fusion.lang.Strings;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class Swing_table_header extends JTableHeader
{
	public Swing_table_header()
	{
	}

	public Swing_table_header(TableColumnModel cm)
	{
		super(cm);
	}

	/**
	 * Writes widths only while a resizing column is cached, so clicks that resize nothing leave
	 * the memento alone; the table must be attached.
	 */
	public void doStoreColumnWidth()
	{
		if (cachedResizingColumn == null)
		{
			return;
		}

		this.storeColumnWidth(getINTable().getMemento());
	}

	public void doStoreSortState()
	{
		this.storeSortState(getINTable().getMemento());
	}

	/**
	 * Like doStoreColumnWidth, this is a no-op unless a dragged column was cached on press or
	 * release.
	 */
	public void doStoreColumnOrder()
	{
		if (cachedDraggedColumn == null)
		{
			return;
		}
		this.storeColumnOrder(getINTable().getMemento());
	}

	/**
	 * Installs at most one listener, so repeated calls never register duplicate mouse handlers.
	 */
	protected void installHeaderListener()
	{
		if (headerListener == null)
		{
			headerListener = new INTableHeaderListener();
			addMouseListener(headerListener);
			addMouseMotionListener(headerListener);
		}
	}

	/**
	 * One-column tables get a sort popup listing the sortable columns; every other table gets a
	 * TableControlPopup.
	 */
	public JPopupMenu getPopupMenu()
	{
		if (getINTable().is_one_column_table())
		{
			return createSortPopup();
		}

		return new TableControlPopup(getINTable());
	}

	/**
	 * The listener reads its table once when it is built, so it is replaced for the new table
	 * before saved layout is restored; a non-null table must be a Swing_table for the cast in
	 * getINTable.
	 */
	@Override
	public void setTable(JTable t)
	{
		super.setTable(t);

		if (getINTable() != null)
		{
			uninstallHeaderListener();
			installHeaderListener();
			restore();
		}
		else
		{
			uninstallHeaderListener();
		}
	}

	private Swing_table getINTable()
	{
		return (Swing_table) getTable();
	}

	@Override
	protected TableCellRenderer createDefaultRenderer()
	{
		return new Swing_table_column_renderer();
	}

	/**
	 * Compares columns by identity in view order; returns -1 for null or for a column not
	 * currently in the model.
	 */
	private int view_index_for_column(TableColumn column)
	{
		if (column == null)
		{
			return -1;
		}

		TableColumnModel model = getColumnModel();

		for (int i = 0; i < model.getColumnCount(); i++)
		{
			if (model.getColumn(i) == column)
			{
				return i;
			}
		}
		return -1;
	}

	protected void uninstallHeaderListener()
	{
		if (headerListener != null)
		{
			removeMouseListener(headerListener);
			removeMouseMotionListener(headerListener);
			headerListener = null;
		}
	}

	/**
	 * For each view position, records as "order" the index getColumnIndex returns for that
	 * column's identifier; a column shown third gets order 2.
	 */
	private void storeColumnOrder(Memento memento)
	{
		if (memento == null)
		{
			return;
		}
		int count = getINTable().getColumnCount();

		for (int idx = 0; idx < count; idx++)
		{
			TableColumn column = getINTable().getColumnModel().getColumn(idx);
			getMementoForColumn(memento, column)
			    .putInteger(
			        "order",
			        getColumnModel().getColumnIndex(
			            column.getIdentifier()));
		}
	}

	/**
	 * The key is the decimal string of the identifier string's hash code, the same value
	 * find_table_column compares when restoring.
	 */
	public Memento getMementoForColumn(Memento memento, TableColumn column)
	{
		return getMementoForColumn(memento, column.getIdentifier().toString()
		    .hashCode());
	}

	public Memento getMementoForColumn(Memento memento, int column_id)
	{
		return memento
		        .getChildById("column", String.valueOf(column_id), true);
	}

	/**
	 * Returns the first column from getColumns(true) whose identifier string hashes to col_id, or
	 * null when none matches.
	 */
	private Swing_table_column find_table_column(int col_id)
	{

		List<Swing_table_column> columns =
		    getColumnModel().getColumns(true);

		for (Swing_table_column column : columns)
		{
			if (column.getIdentifier().toString().hashCode() == col_id)
			{
				return column;
			}
		}
		return null;
	}

	/**
	 * Restores in two passes: first visibility and collection of the known columns, then moves,
	 * widths and sorts in ascending saved order. Returns early while no table or memento exists.
	 */
	protected void restore()
	{
		if (getINTable() == null)
		{
			return;
		}
		Memento memento = getINTable().getMemento();

		if (memento == null)
		{
			return;
		}

		Memento[] mementos = memento.getChildMemento();

		List<Swing_table_column> found_columns =
		    new ArrayList<Swing_table_column>();

		List<Memento> restored_mementos =
		    new ArrayList<Memento>();

		for (Memento m : mementos)
		{
			if (m == null)
			{
				continue;
			}

			// Children of other types and children whose id is not numeric or matches no column
			// are skipped.
			if (!m.getType().equals("column"))
			{
				continue;
			}
			String s_col_id = m.getString("id");
			Boolean b_col_visible = m.getBoolean("visible");

			Integer col_id =
			    Primitives.string_to_int(s_col_id);

			if (col_id == null)
			{
				continue;
			}

			Swing_table_column column = find_table_column(col_id);

			if (column == null)
			{
				continue;
			}

			// A missing "visible" entry keeps the column's current visibility.
			column.setVisible(b_col_visible != null ? b_col_visible : column.isVisible());

			if (getINTable().is_one_column_table())
			{
				Boolean b_sort = m.getBoolean("sort");
				Integer i_sort_direction = m.getInteger("direction");

				if (b_sort != null
				    && b_sort == true)
				{
					if (i_sort_direction != null)
					{
						SortDescriptor sort_desc =
						    new SortDescriptor(
						        i_sort_direction,
						        new String[] { column.getModelName() });
						getINTable().setSorter(sort_desc);
						// In a one-column table the first child flagged as sorted installs the
						// sorter and ends the whole first pass, so that child and any later
						// children are not collected for the second pass.
						break;
					}
				}
			}

			found_columns.add(column);
			restored_mementos.add(m);
		}

		Map<Integer, AbstractMap.SimpleEntry<Swing_table_column, Memento>> column_infos =
		    new HashMap<Integer, AbstractMap.SimpleEntry<Swing_table_column, Memento>>();

		// The two lists are filled together, so index i pairs a column with its own memento.
		for (int i = 0; i < restored_mementos.size() && i < found_columns.size(); i++)
		{
			Swing_table_column found_column = found_columns.get(i);
			Memento found_memento = restored_mementos.get(i);
			int order = found_memento.getInteger("order", -1);
			// Children without an "order" are left out of the reordering. If two share an order,
			// the later one replaces the earlier in the map.
			if (order != -1)
			{
				column_infos
				    .put(
				        order,
				        new AbstractMap.SimpleEntry<Swing_table_column, Memento>(
				            found_column, found_memento));
			}
		}

		// Sorting by order and collecting into a LinkedHashMap makes the loop below visit
		// positions from left to right. The merge function never runs because the keys are already
		// unique.
		LinkedHashMap<Integer, AbstractMap.SimpleEntry<Swing_table_column, Memento>> sorted_column_infos =
		    column_infos
		        .entrySet()
		        .stream()
		        .sorted(Map.Entry.comparingByKey())
		        .collect(
		            Collectors.toMap(
		                Map.Entry::getKey,
		                Map.Entry::getValue,
		                (x, y) -> x,
		                LinkedHashMap::new));

		for (AbstractMap.Entry<Integer, AbstractMap.SimpleEntry<Swing_table_column, Memento>> column_info : sorted_column_infos
		    .entrySet())
		{
			Swing_table_column column =
			    column_info.getValue().getKey();
			Memento mem = column_info.getValue().getValue();

			String id = column.getIdentifier().toString();
			int order = mem.getInteger("order", -1);
			Integer width = mem.getInteger("width");
			Boolean b_sort = mem.getBoolean("sort");
			Integer i_sort_direction =
			    mem.getInteger("direction");

			// Only visible columns are moved, sized or given a sort.
			if (column.isVisible())
			{
				int current_index =
				    getColumnModel().getColumnIndex(id);
				// Placing lower positions first means a later move to a higher position does not
				// shift columns already placed. For saved orders B=0, A=1 over the current [A, B],
				// B moves from 1 to 0 giving [B, A], then A moves from 1 to 1. An out-of-range
				// order skips the move but still applies width and sort at the current index.
				if (order >= 0
				    && order < getColumnModel().getColumnCount())
				{
					this.getColumnModel().moveColumn(current_index, order);
					current_index = order;
				}
				if (width != null)
				{

					// Both preferred and actual width are set, so the restored width shows
					// immediately and is kept when the table lays out again.
					getColumnModel().getColumn(current_index)
					    .setPreferredWidth(width);
					getColumnModel().getColumn(current_index)
					    .setWidth(width);
				}

				if (b_sort != null
				    && b_sort == true)
				{
					if (i_sort_direction != null)
					{
						getINTable().setSorter(
						    current_index,
						    i_sort_direction.intValue());
					}
				}
			}
		}
	}

	@Override
	public INTableColumnModel getColumnModel()
	{
		return (INTableColumnModel) super.getColumnModel();
	}

	/**
	 * True only when the table is a Swing_table and its sort field name equals the column
	 * identifier under Objects.equals.
	 */
	public static boolean
	    isColumnSorted(JTable table, TableColumn column)
	{
		if (table instanceof Swing_table)
		{
			Swing_table sortable = (Swing_table) table;
			SortDescriptor sd =
			    sortable.getSortDescriptor();

			return (sd != null && Objects.equals(
			    sd.getFieldName(), column.getIdentifier()));
		}
		else
		{
			return false;
		}
	}

	/**
	 * Prefers a non-empty header value, then the caption from the data model's metadata for the
	 * column's model name, then the identifier, or an empty string when the identifier is null.
	 */
	public static String getText(Swing_table table, Swing_table_column column)
	{
		if (!Strings.isEmpty(column.getHeaderValue()))
		{
			return column.getHeaderValue().toString();
		}
		else
		{
			Data_model model = table.data_model();
			if (model != null)
			{
				Meta_data md =
				    model.getMetaData(column.getModelName());
				if (md != null)
				{
					return md.getCaption();
				}
			}
			return Strings.nullToEmpty(column.getIdentifier());
		}
	}

	/**
	 * Chooses the first column in getColumns(true) whose metadata is sortable. Returns null
	 * without an INTableColumnModel, without a data model, or when no column is sortable.
	 */
	private SortDescriptor default_sort_descriptor(int direction)
	{
		TableColumnModel model = getTable().getColumnModel();

		if (!(model instanceof INTableColumnModel))
		{
			return null;
		}

		Data_model data_model = getINTable().data_model();

		if (data_model == null)
		{
			return null;
		}

		INTableColumnModel inModel = (INTableColumnModel) model;

		for (Swing_table_column column : inModel.getColumns(true))
		{
			Meta_data meta_data =
			    data_model.getMetaData(column.getModelName());

			if (meta_data != null
			    && meta_data.isSortable())
			{
				return new SortDescriptor(
				    direction,
				    new String[] { column.getModelName() });
			}
		}
		return null;
	}

	/**
	 * sortInfo is read once when the popup is built, so every action below works from the sort
	 * that was active when it opened.
	 */
	private JPopupMenu createSortPopup()
	{

		JPopupMenu popup = new Swing_popup_menu();

		TableColumnModel model = getTable().getColumnModel();

		if (!(model instanceof INTableColumnModel))
		{
			return popup;
		}

		INTableColumnModel inModel = (INTableColumnModel) model;

		SortDescriptor sortInfo = getINTable().getSortDescriptor();

		for (final Swing_table_column column : inModel.getColumns(true))
		{
			Data_model data_model = getINTable().data_model();
			Meta_data meta_data = data_model != null ? data_model.getMetaData(column.getModelName()) : null;
			// Columns without metadata or not marked sortable get no menu item.
			if (meta_data == null || !meta_data.isSortable())
			{
				continue;
			}
			final String name = Strings.nullToEmpty(column.getModelName());
			Swing_action columnAction = new Swing_action()
			{

				private static final long serialVersionUID = 1L;

				@Override
				public boolean doExecute()
				{
					// Choosing a column keeps the current direction, or uses 0 when nothing is
					// sorted yet.
					int direction =
					    sortInfo != null ? sortInfo.getDirection() : 0;
					SortDescriptor sortDesc =
					    new SortDescriptor(
					        direction,
					        new String[] { name });

					getINTable().setSorter(sortDesc);
					doStoreSortState();
					return true;
				}
			};
			columnAction.setStateAction(true);
			columnAction
			    .setSelected(isColumnSorted(getTable(), column));
			columnAction.setName(getText(
			    getINTable(), column));

			popup.add(new JCheckBoxMenuItem(
			    columnAction));
		}

		popup.addSeparator();

		// One variable holds each direction action in turn so that its name and check state can be
		// set after it is built.
		Swing_action action = null;
		popup.add(new JCheckBoxMenuItem(action =
		    new Swing_action()
		    {

			    private static final long serialVersionUID = 1L;

			    @Override
			    public boolean doExecute()
			    {
				    // Keeps the current sort fields with direction 1, or falls back to the first
				    // sortable column. When neither exists, the click does nothing.
				    SortDescriptor desc =
				        sortInfo != null ? new SortDescriptor(
				            1,
				            sortInfo.getFieldNames()) : default_sort_descriptor(1);
				    if (desc == null) return true;

				    getINTable().setSorter(desc);
				    doStoreSortState();
				    return true;
			    }
		    }));
		action.setName("Aufsteigend");

		action.setStateAction(true);
		// Checked when the current sort is ascending; the next item uses direction 0 and is
		// checked for the opposite case.
		action.setSelected(sortInfo != null && sortInfo.isAscending());

		popup.add(new JCheckBoxMenuItem(action =
		    new Swing_action()
		    {

			    private static final long serialVersionUID = 1L;

			    @Override
			    public boolean doExecute()
			    {
				    SortDescriptor desc =
				        sortInfo != null ? new SortDescriptor(
				            0,
				            sortInfo.getFieldNames()) : default_sort_descriptor(0);

				    if (desc == null) return true;
				    getINTable().setSorter(desc);
				    doStoreSortState();
				    return true;
			    }
		    }));

		action.setName("Absteigend");

		action.setStateAction(true);
		action.setSelected(sortInfo != null && !sortInfo.isAscending());
		return popup;
	}

	/**
	 * x and y are relative to the header, and a popup with no items is never shown.
	 */
	public void togglePopup(int x, int y)
	{

		JPopupMenu popup = getPopupMenu();

		if (popup == null)
		{
			return;
		}

		if (popup.isVisible())
		{
			popup.setVisible(false);
		}
		else if (popup.getComponentCount() > 0)
		{
			popup.show(this, x, y);
		}
	}

	/**
	 * restore returns early while no table is attached, so it is safe to call this before
	 * setTable.
	 */
	@Override
	public void setColumnModel(TableColumnModel cm)
	{
		super.setColumnModel(cm);
		restore();
	}

	/**
	 * The default renderer is not in the component tree, so it would not pick up a look-and-feel
	 * change unless updated here.
	 */
	@Override
	public void updateUI()
	{
		super.updateUI();
		if (getDefaultRenderer() instanceof JComponent)
		{
			((JComponent) getDefaultRenderer()).updateUI();
		}
	}

	/**
	 * Copies the 10-pixel strip ending 10 pixels before the right edge onto the last 10 pixels
	 * across the full height. For a width of 300, x 280–289 is copied to 290–299.
	 */
	protected void fixSwingTableHeaderRenderingBug(Graphics g)
	{
		int fullWidth = getWidth();
		int endWidth = 10;
		int height = getHeight();

		g.copyArea(fullWidth - (2 * endWidth), 0, endWidth, height, endWidth,
		    0);
	}

	/**
	 * Nothing is written when there is no memento, no filters, no sort, or when the sort field
	 * resolves to no column.
	 */
	private void storeSortState(Memento memento)
	{
		if (memento == null)
		{
			return;
		}

		if (getINTable().getFilters() == null)
		{
			return;
		}

		SortDescriptor sort = getINTable().getSortDescriptor();
		if (sort == null)
		{
			return;
		}

		Swing_table_column sort_column =
		    getINTable().getINTableColumn(
		        sort.getFieldName());

		if (sort_column == null)
		{
			return;
		}

		// A one-column table writes an id into every column's child and marks only the sorted
		// column, with its direction.
		if (getINTable().is_one_column_table())
		{

			List<Swing_table_column> columns =
			    getColumnModel().getColumns(true);
			Swing_table_column sort_table_column =
			    find_column_by_identifier(
			        columns,
			        sort_column.getIdentifier().toString());

			if (sort_table_column == null)
			{
				return;
			}

			for (Swing_table_column column : columns)
			{
				int column_id =
				    column.getIdentifier().toString().hashCode();

				Memento mem =
				    getMementoForColumn(
				        memento,
				        column_id);

				// The id is stored explicitly so restore can find these children even if no width
				// or order was ever written for them.
				mem.putString(
				    "id",
				    String.valueOf(column_id));

				if (column == sort_table_column)
				{
					mem.putInteger("direction", sort.getDirection());
					mem.putBoolean("sort", true);
				}
				else
				{
					mem.putBoolean("sort", false);
				}
			}
		}
		else
		{
			List<Swing_table_column> columns =
			    getColumnModel().getColumns(false);

			int column_id;

			// convertColumnIndexToView gives a negative index when the sorted column is not
			// displayed, and then nothing is stored.
			int index =
			    getINTable().convertColumnIndexToView(sort_column.getModelIndex());

			column_id =
			    sort_column.getIdentifier().toString().hashCode();

			if (index < 0)
			{
				return;
			}

			for (Swing_table_column column : columns)
			{
				Memento mem =
				    getMementoForColumn(
				        memento,
				        column.getIdentifier().toString().hashCode());

				// Matches children by comparing their id with the sorted column's hash string.
				if (String.valueOf(column_id).equals(mem.getId()))
				{
					mem.putInteger("direction", sort.getDirection());
					mem.putBoolean("sort", true);
				}
				else
				{
					mem.putBoolean("sort", false);
				}
			}
		}
	}

	@Override
	public void paint(Graphics g)
	{
		Swing.setup_text_anti_aliasing(g);
		super.paint(g);
	}

	/**
	 * Covers only the columns present in the header's column model, keyed the same way as order
	 * and sort.
	 */
	private void storeColumnWidth(Memento memento)
	{
		if (memento == null)
		{
			return;
		}

		int count = getColumnModel().getColumnCount();

		for (int idx = 0; idx < count; idx++)
		{
			TableColumn column = getColumnModel().getColumn(idx);
			getMementoForColumn(
			    memento,
			    column.getIdentifier().toString().hashCode()).putInteger(
			    "width",
			    column.getWidth());
		}
	}

	private Swing_table_column find_column_by_identifier(List<Swing_table_column> columns, String identifier)
	{
		for (Swing_table_column column : columns)
		{
			// Matches only when the identifier object equals this string.
			if (identifier.equals(column.getIdentifier()))
			{
				return column;
			}
		}
		return null;
	}

	private INTableHeaderListener headerListener;
	/**
	 * Set by the listener on press and release and cleared by drag, exit, sort or pack; they gate
	 * whether width and order are stored.
	 */
	private TableColumn cachedResizingColumn;
	private TableColumn cachedDraggedColumn;

	private class INTableHeaderListener implements MouseInputListener
	{
		/**
		 * Read once when the listener is built, which is why setTable replaces the listener.
		 */
		private final Swing_table inTable =
		    (Swing_table) table;

		private boolean should_ignore(MouseEvent me)
		{
			return (!inTable.isEnabled());
		}

		/**
		 * A cached resizing column takes precedence, then right-click or any click on a one-column
		 * table opens the popup, and only otherwise does the click sort. A single click on a
		 * resize edge does none of these.
		 */
		@Override
		public void mouseClicked(MouseEvent me)
		{
			if (should_ignore(me))
			{
				return;
			}

			boolean isRightClick =
			    SwingUtilities.isRightMouseButton(me);

			if (is_in_resize_region(me))
			{
				do_resize(me);
			}
			else if (isRightClick || inTable.is_one_column_table())
			{
				togglePopup(me.getX(), me.getY());
			}
			else
			{
				do_sort(me);
				doStoreSortState();
			}

			doStoreColumnWidth();
		}

		/**
		 * The wait cursor is reset in finally, so a failing sorter does not leave it on the
		 * window.
		 */
		private void do_sort(MouseEvent me)
		{
			Window ancestor =
			    SwingUtilities.getWindowAncestor(Swing_table_header.this);
			try
			{
				if (ancestor != null)
				{
					ancestor.setCursor(new Cursor(Cursor.WAIT_CURSOR));
				}
			int col = columnAtPoint(me.getPoint());
			if (col >= 0)
			{
				SortDescriptor sort =
				    getINTable().getSortDescriptor();
				Swing_table_column column =
				    getINTable().getINTableColumn(col);
				// Clicking the column that is already sorted toggles the existing sort. Any other
				// column is sorted by its view index, and a click outside every column passes -1
				// to setSorter.
				if (sort != null
				    && column.getModelName().equals(
				        sort.getFieldName()))
				{
					sort = sort.toggle();
					getINTable().setSorter(sort);
				}
				else
				{
					getINTable().setSorter(col);
				}
			}
			else
			{
				getINTable().setSorter(col);
			}
			uncache_resizing_column();
			}
			finally
			{
				if (ancestor != null)
				{
					ancestor.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
			}
		}

		private void cache_dragging_column(MouseEvent me)
		{
			// The cache is only overwritten when a column is present, so a press on nothing keeps
			// an earlier value.
			TableColumn dragged_column =
			    getDraggedColumn();

			if (dragged_column != null)
			{
				cachedDraggedColumn = dragged_column;
			}
		}

		private void cache_resizing_column(MouseEvent me)
		{
			TableColumn resizing_column =
			    getResizingColumn();

			if (resizing_column != null)
			{
				cachedResizingColumn = resizing_column;
			}
		}

		private void uncache_dragging_column()
		{
			cachedDraggedColumn = null;
		}

		private void uncache_resizing_column()
		{
			cachedResizingColumn = null;
		}

		/**
		 * Decides from the cached column, not from the event position.
		 */
		private boolean is_in_resize_region(MouseEvent me)
		{
			return cachedResizingColumn != null;
		}

		/**
		 * Only double-clicks pack. The column is found again by identity because its view index
		 * may have changed since it was cached.
		 */
		private void do_resize(MouseEvent me)
		{
			if (me.getClickCount() != 2)
			{
				return;
			}

			int view_index =
			    view_index_for_column(cachedResizingColumn);

			if (view_index >= 0)
			{
				inTable.packColumn(
				    view_index,
				    5);
			}

			doStoreColumnWidth();
			uncache_resizing_column();
		}

		@Override
		public void mouseReleased(MouseEvent me)
		{
			if (!inTable.is_one_column_table())
			{
				cache_resizing_column(me);
				cache_dragging_column(me);
			}

			doStoreColumnWidth();
			doStoreColumnOrder();
		}

		@Override
		public void mousePressed(MouseEvent me)
		{
			if (!inTable.is_one_column_table())
			{
				cache_resizing_column(me);
				cache_dragging_column(me);
			}
		}

		@Override
		public void mouseEntered(MouseEvent me)
		{

		}

		@Override
		public void mouseExited(MouseEvent me)
		{
			uncache_resizing_column();
			uncache_dragging_column();
		}

		@Override
		public void mouseDragged(MouseEvent me)
		{
			uncache_resizing_column();
			uncache_dragging_column();
		}

		@Override
		public void mouseMoved(MouseEvent me)
		{
		}
	}
}
