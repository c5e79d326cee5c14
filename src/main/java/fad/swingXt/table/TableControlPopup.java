package fad.swingXt.table;

import fad.swingXt.Memento;
import fad.swingXt.MenuScroller;
import fad.swingXt.Swing_table;
import fad.swingXt.Swing_table_header;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.action.Swing_action_factory;

import java.awt.event.ItemEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TableControlPopup extends JPopupMenu{
	
	/** The table used. */
	private Swing_table table;

	/** Flag that indicates whether we are currently populating the menu. */
	private boolean populateMenu = false;

	/** The string that all column control actions should start with. */
	public static final String COLUMN_CONTROL_MARKER = "columncontrol."; //$NON-NLS-1$

	/**
	 * Instantiates a new table control popup.
	 * 
	 * @param table
	 *            the table
	 */
	public TableControlPopup(Swing_table table) {
		installTable(table);
		MenuScroller.setScrollerFor(this,15,125,0,1);
	}

	/** Install table. */
	private void installTable(Swing_table table) {
		this.table = table;
		table.addPropertyChangeListener(columnModelChangeListener);
		// Null because there is no previous column model to detach the listener from.
		update((TableColumnModel)null);
	}
	
	public Swing_table_header getINTableHeader() {
		return (Swing_table_header)table.getTableHeader();
	}
	
	/**
	 * Moves the column model listener from the old model to the current one
	 * and rebuilds the menu.
	 */
	private void update(TableColumnModel oldModel) {
		// Detaching from the old model keeps a replaced model from still triggering rebuilds of
		// this menu.
		if(oldModel != null) {
			oldModel.removeColumnModelListener(columnModelListener);
		}
		table.getColumnModel().addColumnModelListener(columnModelListener);
			popuplatePopupMenu();
	}


	/**
	 * Add items corresponding to the visibility actions. <p>
	 * 
	 * The actions are ColumnVisibilityAction with check box rendering bound to the columns' visible property.
	 * The list of columns contains all contained columns of the table. 
	 */
	protected void addVisibilityActionItems() {
		for (TableColumn column : table.getColumns(true)) {
			ColumnVisibilityAction columnAction = new ColumnVisibilityAction(column);
			getVisibilityActions().add(columnAction);
			this.add(Swing_action_factory.getInstance().createMenuItem(columnAction));
		}
	}

	public boolean isVisibilityActionsEnabled() {
		return true;
	}

	/**
	 * Returns a boolean indicating if the given action key is
	 * a control action. Used to determine which actions should
	 * be inserted into the additional section in the Popupmenu.
	 * <p>
	 * 
	 * Subclasses may override to influence the content of popup. For example, to allow non-controller-specific actionEntries,
	 * or to protect some actionEntries agains being shown. 
	 * 
	 * @param item
	 * @return
	 */
	protected boolean isColumnControlActionKey(Object item) {
		// Keys that are not Strings never count as control actions.
		return (item instanceof String)
				&& ((String) item).startsWith(COLUMN_CONTROL_MARKER);
	}

	/**
	 * Returns a list of column control keys.
	 * 
	 * Subclasses may override to return a custom order, must not return null. 
	 * 
	 * @return list of Strings representing keys into the ActionMap for
	 *         controller actions, must not be null, must not throw NPE
	 * @see #getAdditionalActions()
	 */
	protected List getColumnControlActionKeys() {
	  Object[] keys = table.getActionMap().allKeys();
	  List filtered = new ArrayList();
	  for (int i = 0; i < keys.length; i++) {
		if (isColumnControlActionKey(keys[i])) {
			filtered.add(keys[i]);
		}
	  }
	  // Only String keys pass the filter, so the sort is alphabetical and fixes the order of the
	  // extra menu items.
	  Collections.sort(filtered);
	  return filtered;
	}

	/**
	 * Returns the list of additional actions. Used by #addAdditionalActionItems
	 * when populating the popup menu. Default implementation returns actions
	 * from the actionMap registered in the controller which are interpreted as
	 * column control actions, that is they start with #COLUMN_CONTROL_MARKER <p>
	 * 
	 * <b>note</b>: must not contain separators - those are added by the #addSeparator)
	 * 
	 * @return a list of additional actions, must not be null.
	 */
	protected List<Action> getAdditionalActions() {
		List keys = getColumnControlActionKeys();
		List actions = new ArrayList();
		for (Object key : keys) {
			actions.add(table.getActionMap().get(key));
		}
		return actions;
	}

	/**
	 * Adds items for additional actions. Configured actions of this controller
	 * interpreted as column control actions, that is starting with #COLUMN_CONTROL_MARKER
	 * 
	 * <p>
	 * 
	 * Adds a separator item if #isVisibilityActionsEnabled returns true. Then
	 * iterates over the list of additional actions and adds them to the popup.
	 */
	protected void addAdditionalActionItems() {
		if (isVisibilityActionsEnabled()) {
			addSeparator();
		}
		for (Action action : Collections.<Action> unmodifiableList(getAdditionalActions())) {
			add(Swing_action_factory.getInstance().createMenuItem(action));
		}
	}
	
  	/**
	 * Rebuilds the menu items.
	 */
	private void popuplatePopupMenu() {
		// The flag is raised for the whole rebuild so that itemStateChanged ignores item events
		// fired while new check boxes take their initial state; otherwise building the menu would
		// change column visibility and write to the memento.
		populateMenu = true;
		clearPopupMenu();
		if (isVisibilityActionsEnabled()) {
			addVisibilityActionItems();
		}
		addAdditionalActionItems();
		populateMenu = false;
	}

	/** List of typed ColumnVisibilityActions. */
	private List<ColumnVisibilityAction> visibilityActions = new ArrayList<ColumnVisibilityAction>();
	
	/**
	 * Clears the menu.
	 */
	private void clearPopupMenu() {
		clearVisibilityActions();
		removeAll();
	}

	/**
	 * Disposes and forgets all visibility actions.
	 */
	private void clearVisibilityActions() {
		for (ColumnVisibilityAction action : visibilityActions) {
			// Runs on every rebuild, so the actions of the previous menu are disposed before new
			// ones are created.
			action.dispose();
		}
		visibilityActions.clear();
	}
	
	/**
	 * Returns the list of typed visibilityActions, one per column in the menu.
	 */
	private List<ColumnVisibilityAction> getVisibilityActions() {
		return visibilityActions;
	}
	
	/**
	 * Stores the visibility of the given tableColumn.
	 * 
	 * @param tableColumn the column which visibility has been changed.
	 */
	private void storeVisibility(Swing_table_column tableColumn) {
		Memento memento = table.getMemento();
		if (memento == null) return;
		boolean visible = tableColumn.isVisible();
		// The memento entry is keyed by the hash code of the identifier's string, so identifiers
		// whose strings share a hash code share one entry.
		int row = tableColumn.getIdentifier().toString().hashCode();
		
		Memento column = getINTableHeader().getMementoForColumn(memento ,row);
		column.putBoolean("visible", visible);
		// A hidden column keeps no "order"; storeOrder then renumbers the columns still in the
		// table from 0, e.g. three remaining columns get 0, 1 and 2.
		if(!visible)
			column.remove("order");;
		storeOrder();
	}

	/**
	 * No null check on the memento here; the only caller, storeVisibility, returns early when it
	 * is null.
	 */
	private void storeOrder() {
		Memento memento = table.getMemento();
		
		Memento column;
		int row;
		for(int i=0;i < table.getColumnCount();i++) {
			row = table.getColumn(i).getIdentifier().toString().hashCode();
			column = getINTableHeader().getMementoForColumn(memento, row);
			column.putInteger("order", i);
		} 
	}

/**
 * Check box action bound to the visible property of a column.
 */
private class ColumnVisibilityAction extends Swing_action_base {
	private TableColumn column;
	private PropertyChangeListener columnListener;
	
	ColumnVisibilityAction(TableColumn column) {
		super(null);
		this.column = column;
		setStateAction();
		init();
	}

	private void init() {
		// Keeps the check box and its label in step with later changes to the column's visible and
		// headerValue properties.
		column.addPropertyChangeListener(getColumnListener());
		setName(String.valueOf(column.getHeaderValue()));
		setActionCommand(column.getIdentifier());

		update();
	}

	private void update() {
		setSelected(((Swing_table_column)column).isVisible());
	}

	/** Leaves the column it listens to, too. */
	@Override
	public void dispose() {
		column.removePropertyChangeListener(columnListener);
		super.dispose();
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
				if ("visible".equals(evt.getPropertyName())) {
					update();
				}
				if ("headerValue".equals(evt.getPropertyName())) {
					setName(String.valueOf(evt.getNewValue()));
				}
			}
		};
	}

	public void itemStateChanged(ItemEvent e) {
		if(populateMenu)
			return;
		System.out.println("itemStateChanged colCount " + table.getColumnCount());
		// the last visible column cannot be hidden
		if( e.getStateChange() == ItemEvent.DESELECTED && table.getColumnCount() <= 1){
			firePropertyChange("selected",null,Boolean.TRUE);
		}
		else
		{
			((Swing_table_column)column).setVisible(e.getStateChange() == ItemEvent.SELECTED);
			storeVisibility((Swing_table_column) column);
		}
		
	}

	@Override
	protected boolean doExecute() {
		// Toggling is handled in itemStateChanged, not here.
		return false;
	}

}

	/**
	 * Adding, moving or removing a column rebuilds the whole menu; margin and selection changes
	 * are ignored.
	 */
	private TableColumnModelListener columnModelListener = new TableColumnModelListener() {
		public void columnAdded(TableColumnModelEvent e) {
			update();
		}

		public void columnMarginChanged(ChangeEvent e) {
		}

		public void columnMoved(TableColumnModelEvent e) {
			update();
		}

		public void columnRemoved(TableColumnModelEvent e) {
			update();
		}

		public void columnSelectionChanged(ListSelectionEvent e) {
		}

		private void update() {
			popuplatePopupMenu();
		}

	};

	/**
	 * Listener to changes in the componentModel.
	 */
	private PropertyChangeListener columnModelChangeListener = new PropertyChangeListener() {

		public void propertyChange(PropertyChangeEvent evt) {
			// A replaced column model moves the listener and rebuilds; "enabled" mirrors the
			// table's state onto the popup.
			if ("columnModel".equals(evt.getPropertyName())) {
				update((TableColumnModel) evt.getOldValue());
			} 
			else if("enabled".equals(evt.getPropertyName())) { //$NON-NLS-1$
		            setEnabled(table.isEnabled());
			}
		}

	};
}
