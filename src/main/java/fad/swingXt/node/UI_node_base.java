/*
 * Base UI_node that wraps either a plain object or a Data_model record. It builds its actions once
 * from create_actions and caches them, filters them for the popup, and looks up, tests and runs
 * actions by command, descending into Swing_action_list entries. Before a run, a node may be given
 * the list of nodes being processed and its own index, so that subclasses can tell whether it is
 * the first or the last. Transfer, listener and dispose methods do nothing.
 */
package fad.swingXt.node;

import fad.app.IApplicationWindow;
import fad.app.impl.Application;
import fad.swingXt.action.ActionStateListener;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.action.Swing_action_list;
import fad.swingXt.binding.data.Data_model;
import fad.util.SystemUtil;

import java.awt.Component;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public abstract class UI_node_base implements UI_node {

    /**
     * Set only by the record constructor; domain_object reads the record's domain object when obj
     * is null.
     */
    private Data_model.Record record;
    
    /**
     * Filled by the first call to getActions and then reused by getPopupActions.
     */
    private Swing_action[] actions;
    
    /**
     * Position within processingNodes, set by UI_node_task before this node runs.
     */
    private int currentIndex;
    
    /**
     * Set by NodePopup.init on the first node and by UI_node_task for each node it runs; null
     * means the node is processed alone.
     */
    private List<? extends UI_node> processingNodes;
    
    private Object obj;
    
    
    
    
    
    
    public UI_node_base(Object obj){
    	this.obj = obj;
    }
    
    
    
    
    
    
    public UI_node_base(Data_model.Record record){
        this.record = record;
    }
    
    
    
    
    
    public final void setCurrentIndex(int currentIndex){
        this.currentIndex = currentIndex;
    }
    
    
    
    
    
    /**
     * With no processing list, a node counts as both first and last.
     */
    protected boolean isFirstProcessingNode(){
        if(processingNodes != null){
            return currentIndex == 0;
        }else{
            return true;
        }
    }
    
    
    
    
    
    /**
     * No data flavors are offered, so the node carries no transferable data.
     */
    public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException {

		return null;
	}
    
    
    
    
    
    public DataFlavor[] getTransferDataFlavors() {
    	
		return null;
	}
    
    
    
    
    
    public boolean isDataFlavorSupported(DataFlavor flavor) {
    	
		return false;
	}

    
    
    
    
    /**
     * Example: with three processing nodes, only currentIndex 2 counts as last.
     */
    protected boolean isLastProcessingNode(){
        if(processingNodes != null){
            return currentIndex == processingNodes.size()-1;
        }else{
            return true;
        }
    }
    
    
    
    
    
    public void setProcessingNodes(List<UI_node> processingNodes){
        this.processingNodes = processingNodes;
    }
    
    
    
    
    
    protected List<? extends UI_node> getProcessingNodes() {
		return processingNodes;
	}



	protected int getCurrentIndex() {
		return currentIndex;
	}
	
	
	
	
	
	/**
	 * Returns a live view: it has size 0 while no processing list is set, and each get maps the
	 * node to its domain object at the time of the call.
	 */
	public List<?> getProcessingDomainObjects(){
		
		return new RecordsToObjects(getProcessingNodes());
	}
	
	

	
	@Override
	public Object domain_object() {
		// A plain object passed to the constructor takes precedence over the record.
		return obj != null ? obj : getDataModelRecord().getDomainObject();
	}
	
	
	
	
	
	
	public Data_model.Record getDataModelRecord() {
		return record;
	}

	
	
	
	
	@Override
	public Swing_action[] getActions() {
		// create_actions runs once per node; the array keeps the iteration order of the SortedSet
		// it returns.
		if(actions == null){
			
			final Collection<Swing_action> acts = create_actions();
			
			actions = acts.toArray(new Swing_action[acts.size()]);
			
		}
		return actions;
	}
	
	
	
	
	
	/**
	 * should return the popup actions explicit.<br>
	 * if not overwritten getActions() are used
	 * @return
	 */
	public Swing_action[] getPopupActions(){
		// The cache is filled by getActions, so this returns the same array unless a subclass
		// overrides it to supply separate popup actions.
		if(actions == null) actions = getActions();		
		return actions;
	}
	
	
	
	
	
	/**
	 * omit enabled state
	 * @param act
	 * @return
	 */
	protected boolean is_valid_popup_action(final Swing_action_base act) {
		
		return true;
	}//end of is_valid_popup_action
	
	
	
	
	
	
	@Override
	public Swing_action[] actions_for_popup() {
		
		// Keeps only actions that pass is_valid_popup_action and have a name, so with the defaults
		// only unnamed actions are dropped.
		final List<Swing_action> acts = new ArrayList<Swing_action>();
		
		
		
		
		for(final Swing_action a : getPopupActions()) {			
			if(is_valid_popup_action(a))
				if(a.getName() != null) acts.add(a);
		}//end of for
		
		
		return acts.toArray(new Swing_action[0]);
	}//end of actions_for_popup
	
	
	

	
	protected abstract SortedSet<Swing_action> create_actions();




	
	
	/**
	 * intended to validate if a action is enabled at a action enabled method.<br>
	 * the default implementation returns true<br>
	 * 
	 */
	public boolean isActionPerNodeEnabled(String cmd){
		
		return true;
	}
	
	
	
	
	
	
	
	
	//------------------------------------------------------
	
	
	@Override
	public void addStateListener(ActionStateListener lsnr) {
	}
	
	
	
	
	
	@Override
	public void addPropertyChangeListener(PropertyChangeListener l) {
	}
	
	
	
	
	
	@Override
	public void removePropertyChangeListener(PropertyChangeListener l) {
	}

	
	
	
	
	//---------------------------------------------------------------
	
	
	
	@Override
	public void dispose(){
	}

	
	
	
	
	
	
	/**
	 * Searches a list depth-first for an entry whose ACTION_COMMAND_KEY equals the command and
	 * that is a Swing_action_base, and returns that entry's execute result. A nested list's result
	 * is returned at once, so entries after the first nested list are not reached.
	 */
	private boolean execute(final String command, final Map<Object, Object> pars, final Swing_action_list actionList) throws Throwable {
		
		for(final Action act : actionList){
			
			if(act instanceof Swing_action_list){
				
				return execute(command, pars, (Swing_action_list)act);
				
			}else if(command.equals(act.getValue(Action.ACTION_COMMAND_KEY)) &&
			 		   act instanceof Swing_action_base){				
			
				return ((Swing_action_base)act).execute(pars);
			}
		}//end of for
		
		return false;
	}//end of execute
	
	
	
	
	
	
	
	/**
	 * Same search over the top-level actions; it returns false when nothing matches, and the
	 * command must not be null because equals is called on it.
	 */
	@Override
	public boolean execute(final String command, final Map<Object, Object> pars)  throws Throwable {		
		
		final Swing_action[] actions = getActions();
		
		for(Swing_action act : actions){
			
			if(act instanceof Swing_action_list){
				
				return execute(command, pars, (Swing_action_list)act);
				
			}else if(command.equals(act.getValue(Action.ACTION_COMMAND_KEY)) &&
				   act instanceof Swing_action_base){				
				return act.execute(pars);
			}
		}//end of for
		return false;
	}//end of execute
	
	
	
	
	
	
	
	
	/**
	 * Like the nested execute search, but any action with a matching command counts, whatever its
	 * type.
	 */
	private boolean hasAction(final String command, final Swing_action_list actionList) {
		
		for(final Action act : actionList){
			
			if(act instanceof Swing_action_list){
				
				return hasAction(command, (Swing_action_list)act);
				
			}else if(command.equals(act.getValue(Action.ACTION_COMMAND_KEY))){				
				return true;
			}
		}//end of for
		return false;
	}//end of hasAction
	
	
	
	
	
	

	@Override
	public boolean hasAction(final String command) {
		
		final Swing_action[] actions = getActions();
		
		for(Swing_action act : actions){
			
			if(act instanceof Swing_action_list){
				
				return hasAction(command, (Swing_action_list)act);
				
			}else if(command.equals(act.getActionCommand())){				
				return true;
			}
		}//end of for
		return false;
	}//end of hasAction
	
	
	
	
	
	
	
	
	
	
	/**
	 * Checks only top-level actions, so a command that exists only inside a nested list gives
	 * false.
	 */
	@Override
	public boolean isEnabled(final String command) {
		
		
		
		for(Swing_action act : getActions()){
			if(command.equals(act.getActionCommand()))
				return act.isEnabled();
		}//end of for
		return false;
	}//end of isEnabled
	
	
	
	
	
	
	
	
	
	@Override
	public void removeStateListener(ActionStateListener lsnr) {
	}
	
	
	
	
	
	
	/**
	 * For a menu item inside a popup, the popup's invoker is used, so the window found is the one
	 * holding the component that opened the menu; the argument must be a JComponent or the cast
	 * fails.
	 */
	public IApplicationWindow getApplicationWindow(Object component){
		
		if(component instanceof JMenuItem){
			final JPopupMenu popup = (JPopupMenu)SwingUtilities.getAncestorOfClass(JPopupMenu.class, (Component)component);
			if(popup != null) component = popup.getInvoker();
		}
		
		
		
		
		
		final Window owner = SwingUtilities.getWindowAncestor((JComponent)component);
	    return Application.getWindowManager().getAppWindow(owner);
	}
	
	
	 
	 
	 
	
	@Override
	public Image getDragImage() {
		
		// Loads the image relative to this class on every call.
		return SystemUtil.createImage(UI_node_base.class, "images/imafile.png");
	}
	
	
	
	
	@Override
	public Point getDragImageOffset() {

		return null;
	}
	
	
	
	
	
	/**
	 * the default implementation returns true
	 * @return
	 */
	protected boolean isPopupAction(final Swing_action act){
		
		return true;
	}
	
	
	 
	 
	
	//----------------------------------------------------------------
	
	private class RecordsToObjects extends AbstractList<Object>{
		
		/**
		 * May be null, in which case size reports 0.
		 */
		private final List<? extends UI_node> list;
		
		
		RecordsToObjects(final List<? extends UI_node> list){
			this.list = list;
		}

		@Override
		public Object get(int index) {
			return list.get(index).domain_object();
		}

		@Override
		public int size() {
			return list != null ? list.size() : 0;
		}
	}
}//end of UI_node_base
