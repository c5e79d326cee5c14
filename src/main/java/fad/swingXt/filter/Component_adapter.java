/*
 * Adapts a Swing component to the UI_node_supplier interface. The constructor wires three helpers
 * to the target: an action controller, a drag-and-drop transfer handler and a mouse listener.
 * Subclasses supply the data model, the selection, column metadata and the filter chain through
 * abstract methods, and the inner classes read these back through the outer instance. Mouse
 * presses record the interaction type on a Swing_table. Double clicks then run the double-click
 * command, and popup clicks open a NodePopup. Commands go first to any selected node that defines
 * them, then to the shared Action_dispatcher. nodes() exposes the model's records as a list.
 */
package fad.swingXt.filter;

import fad.swingXt.INCheckListManager;
import fad.swingXt.Swing;
import fad.swingXt.Swing_table;
import fad.swingXt.action.AbstractActionController;
import fad.swingXt.action.ActionFace;
import fad.swingXt.action.Action_dispatcher;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Data_model_transferable;
import fad.swingXt.image.LabeledImage;
import fad.swingXt.node.NodeManager;
import fad.swingXt.node.NodePopup;
import fad.swingXt.node.UI_node;
import fad.swingXt.node.UI_node_base;
import fad.swingXt.node.UI_node_supplier;
import fad.swingXt.node.UI_node_task;
import fad.swingXt.renderer.RendererController;

import fusion.lang.Assert;
import fusion.lang.Objects;

import java.awt.Component;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.AbstractList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

import net.evvemex.ida.gui.action.Create_action;

/**
 * This class encapsulates binding to the Swing component (<code>JComponent</code>) such that the API is independent
 * of the component itself.
 */
public abstract class Component_adapter implements UI_node_supplier {

	/**
	 * Routes commands for this component. Its enabled rules decide which commands count as
	 * available, and execution tries the double-click pseudo-command, then node-defined commands,
	 * then the global dispatcher.
	 */
	private class ComponentActionController extends AbstractActionController {
		@Override
		public boolean execute(String action, Map<Object, Object> context) throws Throwable {
			
			/**
			 * Default action.
			 */
			if (ACTION_DOUBLECLICK_CMD.equals(action)) {
				// The double-click pseudo-command is handled before any node lookup, so it never
				// reaches node tasks or the dispatcher from this branch.
				return executeDoubleClickAction();
			}
			/**
			 * Test for a node-specific action command.
			 */
			if (getNodeForSelectedRow(action) != null) {
				// Once any selected node defines the command, the task receives every selected
				// node, not just the one that matched.
				UI_node_task.start( action, context, getSelectedNodes(), getComponent());
				return true;
			}
			
			// Clearing the selection does not return, so the same command still goes on to the
			// dispatcher below. The enabled state is checked again after the clear so listeners
			// see the changed selection.
			if ("cmd_clear_selection".equals(action)) {
				clearSelection();
				fireEnabledChanged( "cmd_clear_selection", isEnabled( "cmd_clear_selection"));
			}
			
			// The caller's context map is modified: the component is stored under the
			// create-action key before dispatch.
			context.put( Create_action.CONTROLLER_TABLE_PARAM, getComponent());
			
			if ( "cmd_transform".equals(action))
			{
				// Only cmd_transform gets the extra force entry, set to the string "true".
				context.put( "force", "true");
			}
			
			return Action_dispatcher.getInstance().execute( action, context);			
		}

		/**
		 * Obtains the first selected {@code UI_node_base} that defines the given action command.
		 * @param action the action command
		 * @return the node, or null if none defines the action
		 */
		private UI_node_base getNodeForSelectedRow(String action) {
			// Without a data model no node is searched and the result is null.
			Data_model model = getDataModel();
			try {
				if (model != null) {
					for (UI_node node : getSelectedNodes()) {
						if (node != null) {
							
							/**
							 * Action type is defined in the node.
							 */
							Swing_action[] actions = node.getActions();
							// Selected nodes are scanned in list order and the first match wins. A
							// node whose action matches but which is not a UI_node_base is
							// skipped, and the search goes on.
							for (Swing_action anAction : actions) {
								if (action.equals( anAction.getActionCommand())) {
									if (node instanceof UI_node_base) {
										return (UI_node_base) Objects.cast(node);
									}
								}
							}
						}
					}
				}
			} catch (NoSuchElementException e) {
				// if a selection has not yet been made, just return
				return null;
			}
			catch (Exception e)
			{
				// Any other failure while reading nodes or actions is logged and treated as "no
				// node defines this command".
				fad.util.Assert.debug(e);
				return null;
			}
			return null;
		}

		@Override
		public boolean hasAction(String action) {
			// A command counts as present only while it is enabled, so disabled commands are also
			// reported as missing.
			return isEnabled(action);
		}

		@Override
		public boolean isEnabled(String action) {
			Data_model model = getDataModel();
			
			// The checks run in order: node-defined commands first, then new/create (which need a
			// model), then the double-click pseudo-command, then any command while the selection
			// is non-empty.
			if (getNodeForSelectedRow(action) != null) {
				return true;
			}
			else if (( "cmd_new".equals( action) ||  "cmd_create".equals(action)) 
					&& (model != null)) {
				return true;
			}
			else if (ACTION_DOUBLECLICK_CMD.equals(action)) // default action
			{
				return true;
			}
			else if (getSelectedNodes() != null) {
				// Clear-selection follows the same rule as every other command: it is enabled only
				// while at least one node is selected. A null selection list disables it, as it
				// does everything else.
				if ( "cmd_clear_selection".equals(action)) {
					return (getSelectedNodes().size() > 0);
				}
				return (getSelectedNodes().size() > 0);
			}
			return false;
		}

		@Override
		public ActionFace getFace(String action) {
			// No ActionFace is supplied for any command.
			return null;
		}
		
	}
	
	/**
	 * Row transfer handler (drag and drop)
	 */
	private class RowTransferHandler extends TransferHandler {

		@Override
		protected Transferable createTransferable(JComponent c) {			
			// Drag export needs a data model and a non-empty selection; otherwise the default
			// TransferHandler behaviour applies.
			if ((getDataModel() != null)) {
				final List<UI_node> nodes = getSelectedNodes();
				
				if (nodes.size() > 0) {
					Image image;
					
					// The drag image comes from the first selected node. With several nodes it is
					// labelled with the count, e.g. three selected nodes produce the label "3".
					if ((image = nodes.get(0).getDragImage()) != null) {
						if (nodes.size() > 1) {
							setDragImage( LabeledImage.create( image, String.valueOf(nodes.size()), -20, 1));
						}
						else {
							setDragImage( image);
						}
						
						Point offset = nodes.get(0).getDragImageOffset();
						// A null offset leaves the handler's current drag image offset unchanged.
						if (offset != null) {
							setDragImageOffset( offset);
						}
					}
					
					// The transferable carries every selected node, not just the first.
					return new Data_model_transferable( nodes);
				}
			}
		    return super.createTransferable(c);
		}

		@Override
		public int getSourceActions(JComponent c) {
		    // Both move and copy are offered, so the drop target decides which applies.
		    return MOVE | COPY;
		}

		@Override
		public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
			
			// The search starts at the parent, so this handler never asks itself. The first
			// ancestor UI_node_supplier whose handler accepts the flavors answers true; if none
			// does, the default check is used.
			Component container = comp.getParent();

			while (container != null) {
				if (container instanceof UI_node_supplier) {
					if (((UI_node_supplier)Objects.cast(container)).
						getTransferHandler().canImport( comp, transferFlavors)) {
						return true;
					}
				}
				
				container = container.getParent();
			}
			
			return super.canImport(comp, transferFlavors);
		}

		@Override
		public boolean canImport(TransferSupport support) {
			// The component is cast to JComponent, so a drop on a plain AWT component would throw
			// here.
			return canImport( (JComponent)support.getComponent(), support.getDataFlavors());
		}

		@Override
		public boolean importData(JComponent comp, Transferable t) {
			// Import uses the same ancestor walk as canImport. The data goes to the first ancestor
			// handler that accepts its flavors, and that handler's result is returned.
			Component container = comp.getParent();

			while (container != null) {
				if (container instanceof UI_node_supplier) {
					final UI_node_supplier supplier = (UI_node_supplier)Objects.cast(container); 
					if (supplier.	
						getTransferHandler().canImport( comp, t.getTransferDataFlavors())) {
						return supplier.getTransferHandler().importData( comp, t);
					}
				}
				
				container = container.getParent();
			}
			
			return super.importData(comp, t);
		}

		@Override
		public boolean importData(TransferSupport support) {
			// Delegates to the array-based overload with the support's component and transferable.
			return importData( (JComponent)support.getComponent(), support.getTransferable());
		}
	}
	
	private JComponent target;
	private ComponentActionController actionController = new ComponentActionController();
	private RowTransferHandler transferHandler;
	
	public int row;
	public int col;
	/**
	 * This is a live view of the model's records. nodes() returns it.
	 */
	public RecordAdapter recordAdapter = new RecordAdapter();
	
	/**
	 * The default double-click command, used until setDoubleClickActionCommand changes it.
	 */
	public static final String DOUBLECLICK_ACTION_COMMAND = "cmd_open";
	/**
	 * Internal pseudo-command that ComponentActionController maps to executeDoubleClickAction.
	 */
	public static final String ACTION_DOUBLECLICK_CMD = "__table_doubleclick_cmd_";
	private String doubleClickActionCommand = DOUBLECLICK_ACTION_COMMAND;
	/**
	 * When false, popup clicks neither set the RIGHT_CLICK interaction type nor open the node
	 * popup.
	 */
	private boolean rightClickEnabled = true;

	/**
	 * has_transfer_support is called from this constructor, so a subclass override runs before
	 * that subclass's own fields are initialized.
	 */
	public Component_adapter(JComponent target) {
		this.target = target;
		transferHandler = new RowTransferHandler();
		
		if (has_transfer_support()) {
			this.target.setTransferHandler(getTransferHandler());
			
			// Tables use INSERT_ROWS so that drops land between rows rather than onto them.
			if (target instanceof Swing_table) {
				((Swing_table) target).setDropMode( DropMode.INSERT_ROWS);
			}
		}
		
		// The mouse listener is added whether or not transfer support is on.
		this.target.addMouseListener( new ComponentMouseAdapter());
	}
	
	/**
	 * No selection handler by default; subclasses may return one.
	 */
	public Optional<Selection_handler> selection_handler() { return Optional.empty();}
	
	/**
	 * Intercept a double-click on the display and issue the appropriate double click
	 * action command.
	 * @return true if a double-click was actioned
	 */
	private boolean executeDoubleClickAction() {
		// Any Throwable, including checked ones thrown by actions or the dispatcher, is wrapped in
		// a RuntimeException for the caller.
		try
		{	
		
			if (target instanceof Swing_table)
			{
				((Swing_table)target).setInteractionType( Swing_table.TableInteractionType.DOUBLE_CLICK);
			}
			// The value "action" is the same as ONCLICK_ACTION. In that mode the table's
			// user-defined actions run instead of a named command.
			if ("action".equals(doubleClickActionCommand) &&
					 target instanceof Swing_table) {
				
				Swing_table table = (Swing_table) target;
				Collection<Swing_action_base> actions = table.getUserDefinedActions().values();
				
				boolean retval = false;				
				Map<Object,Object> context = null;
				
				// Each user-defined action gets a fresh context holding the component as source.
				// The method returns true if at least one action ran and false if the table
				// defines none.
				for (Swing_action_base anAction : actions) {
					context = new HashMap<Object, Object>();
					context.put( "__source__", this.getComponent());
					anAction.execute( context);
					retval = true;
				}
				return retval;
			}
				else 
			{
				// If the controller reports the command as enabled, the controller executes it.
				// Otherwise it is passed straight to the dispatcher with a null context map.
				if (getActionController().hasAction( doubleClickActionCommand)) {
					Map<Object,Object> context = new HashMap<Object, Object>();
						context.put( "__source__", this.getComponent());
					return getActionController().execute( doubleClickActionCommand, context);
				}
				else {
					try {
						return Action_dispatcher.getInstance().execute( doubleClickActionCommand, 
								null, this.getComponent());	
					} catch (Throwable e) {
						throw new RuntimeException( e);
					}					
				}
			}
		} catch (Throwable e) {
			throw new RuntimeException( e);
		}
	}
	
	public RendererController getRendererController(int row, int col) {
		// By default no cell has a renderer controller; subclasses override this to provide them.
		return null;
	}

	
	@Override
	public java.util.List<UI_node> nodes() {
		// Returns the same list object on each call, so its size and contents follow the current
		// data model.
		return recordAdapter;
	}

	
	@Override
	public List<UI_node> selected_nodes() {
		return getSelectedNodes();
	}
	
	public AbstractActionController getActionController() { return actionController; }

	@Override
	public boolean has_transfer_support() {
		return true;
	}

	@Override
	public TransferHandler getTransferHandler() {
		return transferHandler;
	}
			
	public JComponent getComponent() {
		return target;
	}
	
	public void refresh() {
		Swing.revalidate_component( target);		
	}
	
	
	public abstract Filterline getFilters();
	public int convertRowIndexToView(int row) {
		// Falls back to the identity mapping when there are no filters, so row 5 stays 5.
		return getFilters() != null ? getFilters().convertRowIndexToView(row) : row;
	}
	public int convertRowIndexToModel(int row) {
		return getFilters() != null ? getFilters().convertRowIndexToModel(row) : row;
	}
	public abstract int  convertColIndexToModel(int col);
	public abstract Rectangle getCellBounds(int col, int row);
	public abstract int getColumnCount();
	public abstract boolean isSelected();
	public abstract void clearSelection();

	/**
	 * Return the column Name of column <code>col</code>.
	 * @param col
	 * @return Column name 
	 */
	public abstract java.lang.String getColumnName(int col);
	/**
	 * Returns the column names in the model.
	 */
	public Set<String> getColumnNames() {
		// The model's field names take precedence. Without a model, the column names are gathered
		// into a set, so duplicate names collapse into one.
		Data_model data_model = getDataModel();
		if (data_model != null)
			return data_model.getFieldNames();
		
		Set<String> names = new HashSet<String>();
		for (int col = 0; col < getColumnCount(); col++)
		{
			names.add( getColumnName(col));
		}
		return names;
	}

	public abstract int getRowCount();
	public abstract Class getColumnClass(int col);
	public abstract Object getValueAt(int row, int col);
	public abstract Object getFilterValueAt(int row, int col);
	public abstract Point locationToCellCoordinates( Point point);	
	public abstract INCheckListManager getCheckListManager();
	public abstract Data_model getDataModel();
	public abstract List<UI_node> getSelectedNodes();

	/**
	 * Encapsulates the records in the model for use by the {@code UI_node_supplier} interface.
	 */
	
	private class RecordAdapter extends AbstractList<UI_node> {

		@Override
		public UI_node get(int index) {
			// Indexes are raw model record indexes, not filtered view rows. The call needs a data
			// model, and the record passes through checkNotNull before node lookup.
			return NodeManager.getNodeForRecord( Assert.checkNotNull(getDataModel().getRecord(index)));
		}

		@Override
		public int size() {
			final Data_model model = getDataModel();
			// An adapter without a data model presents an empty list.
			return model != null ? model.getRecordCount() : 0;
		}
		
	}
	
	/**
	 * The Double-Click Action Command will be executed when the user double-clicks on table contents.
	 * By default, the {@code cmd_open} is executed.
	 * 
	 * <p>If <code>doubleClickActionCommand</code> is set to <code>action</code> the user defined actions
	 * of the table will be executed.</p>
	 * 
	 * @param doubleClickActionCommand
	 */
	public void setDoubleClickActionCommand(String doubleClickActionCommand) {
		// A null command turns off double-click handling in the mouse listener; a value of
		// "action" runs the table's user-defined actions.
		this.doubleClickActionCommand = doubleClickActionCommand;
	}

	public void setRightClickEnabled(boolean enabled) {
		rightClickEnabled = enabled;
	}
	
	public String getOpenActionCommand() {
		return doubleClickActionCommand;
	}
	
	public static final String ONCLICK_ACTION = "action";
	
	private class ComponentMouseAdapter extends MouseAdapter {

		@Override
		public void mousePressed(MouseEvent e) {
			// A press counts as a popup when the platform flags it as a trigger or when it comes
			// from button 3.
			boolean popup = (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3);
			
			if (target instanceof Swing_table) {
				final Swing_table sw_table = (Swing_table) target;
				
				// On press only the interaction type is recorded on the table; the action itself
				// runs in mouseClicked.
				if ((e.getClickCount() == 2) && (!popup)) // A double click
				{
					sw_table.setInteractionType( Swing_table.TableInteractionType.DOUBLE_CLICK);
				}
				else if ((popup) && (rightClickEnabled)) {
					sw_table.setInteractionType( Swing_table.TableInteractionType.RIGHT_CLICK);
				}
				else
				{
					// A right press while right-click is disabled is recorded as a selection
					// change.
					sw_table.setInteractionType( Swing_table.TableInteractionType.SELECTION_CHANGE);
				}
			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			
			final boolean popup = (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3);
			
			if ((e.getClickCount() == 2) && (!popup)) // A double click is the traditional way for the user to open a record for editing.
			{
				// Do not trap double clicks on headers
				Point location  = locationToCellCoordinates( e.getPoint());
				// A null location or a negative row, as on a header, is ignored, and so is a null
				// double-click command.
				if ((location != null) && (location.y >= 0)) {
					if (doubleClickActionCommand != null) { 
						executeDoubleClickAction();
					}
				}
			}
			else if ((popup) && (rightClickEnabled))
			{
				// The popup is built for this adapter and shown at the click point only when it
				// has items. It is heavyweight so it can extend past the component's bounds.
				NodePopup pop = new NodePopup( Component_adapter.this);
				if (pop.areItemsAvailable()) {
					pop.setLightWeightPopupEnabled( false);
					pop.show( getComponent(), e.getX(), e.getY());					
				}
			}
		}
		
	}
}
