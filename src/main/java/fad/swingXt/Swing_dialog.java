/*
 * Wraps JDialog so that sizes given as plain numbers or Dimensions pass through the Swing scaling
 * helpers, bounds go through Swing.fit_to_screen, and the content is a stack of components held by
 * a Swing_root_pane. If a modal dialog is visible and add_component leaves more than one
 * component, a new SecondaryLoop is entered, and removing a component exits the newest loop, so
 * that add_component call waits until its matching removal. Escape, cmd_close and cmd_ok close the
 * top component, and the dialog is disposed once none remain. Binding calls are forwarded to one
 * Binding_context_default, which removeNotify releases.
 */
package fad.swingXt;

import fad.swingXt.action.Swing_action;
import fad.swingXt.binding.Binding;
import fad.swingXt.binding.BindingContext;
import fad.swingXt.binding.BindingContextListener;
import fad.swingXt.binding.Binding_context_default;
import fad.swingXt.widget.statusbar.IStatusBar;
import fad.util.SystemUtil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 *
 "Smart" dialog、将toolBar，statusBar等设置为容易。
 * 
 * @see    Action
 *
 */
public class Swing_dialog extends JDialog implements BindingContext, Cancel_aware {
    /**
     * Set to true by cancel_action, but only when closing emptied and disposed the dialog, and by
     * the window-closing listener; nothing here resets it, so it stays true until
     * setDialogCancelled(false).
     */
    private boolean canceled=false;
    /**
     * Only stored and announced through a property change; this class does not change the cursor
     * from it.
     */
    private boolean waitCursorVisible = false;

    /**
     * Every constructor runs init after the superclass constructor, which has already built the
     * root pane through createRootPane and setRootPane; init then forces DOCUMENT_MODAL whatever
     * modality was passed in.
     */
    public Swing_dialog(Window owner, ModalityType modalityType)
    {
        super(owner, modalityType);
        init();
    }

    public Swing_dialog(Window owner, String title, ModalityType modalityType,
            GraphicsConfiguration gc)
    {
        super(owner, title, modalityType, gc);
        init();
    }

    public Swing_dialog(Window owner, String title, ModalityType modalityType)
    {
        super(owner, title, modalityType);
        init();
    }

    public Swing_dialog(Window owner, String title)
    {
        super(owner, title);
        init();
    }

    public Swing_dialog(Window owner)
    {
        super(owner);
        init();
    }

    @Deprecated
    public Swing_dialog()
        throws HeadlessException
    {
        super();
        // Warns because this dialog has no owner window.
        SystemUtil.logger.warning("warning: showing dialog without parent relationship");
        init();
    }

    public Swing_dialog(Dialog owner, boolean modal)
        throws HeadlessException
    {
        super(owner, modal);
        init();
    }

    public Swing_dialog(Dialog owner, String title, boolean modal, GraphicsConfiguration gc)
        throws HeadlessException
    {
        super(owner, title, modal, gc);
        init();
    }

    public Swing_dialog(Dialog owner, String title, boolean modal)
        throws HeadlessException
    {
        super(owner, title, modal);
        init();
    }

    public Swing_dialog(Dialog owner, String title)
        throws HeadlessException
    {
        super(owner, title);
        init();
    }

    public Swing_dialog(Dialog owner)
        throws HeadlessException
    {
        super(owner);
        init();
    }

    public Swing_dialog(Frame owner, boolean modal)
        throws HeadlessException
    {
        super(owner, modal);
        init();
    }

    public Swing_dialog(Frame owner, String title, boolean modal, GraphicsConfiguration gc)
    {
        super(owner, title, modal, gc);
        init();
    }

    public Swing_dialog(Frame owner, String title, boolean modal)
        throws HeadlessException
    {
        super(owner, title, modal);
        init();
    }

    public Swing_dialog(Frame owner, String title)
        throws HeadlessException
    {
        super(owner, title);
        init();
    }

    /**
     * 设置一个不受dialog scale模式影响的大小。
     */
    public void set_size_without_scale(int width, int height){
        // Calls the superclass directly, skipping the Swing.size conversion that the overridden
        // setSize applies.
        super.setSize(width, height);
    }
    
    @Override
    public void setSize(int width, int height) {
        // When reached from setSize(Dimension) the values are already converted and are applied as
        // they are; otherwise Swing.size turns them into a Dimension, which goes through the
        // Dimension overload.
        if(in_set_size_by_dimension){
            super.setSize(width, height);
        }else{
            setSize(Swing.size(width, height));
        }
    }

    /**
     * Set only while setSize(Dimension) runs, so a call from the superclass back into
     * setSize(int,int) does not convert the size a second time.
     */
    boolean in_set_size_by_dimension=false;
    @Override
    public void setSize(Dimension d) {
        in_set_size_by_dimension=true;
        try{
            // Swing_dimension.create returns a Swing_dimension unchanged and scales any other
            // Dimension, so each size is converted once; the finally block clears the guard even
            // if the superclass throws.
            super.setSize(Swing_dimension.create(d));
        }finally{
            in_set_size_by_dimension=false;
        }
    }

    @Override
    public boolean isAlwaysOnTopSupported() {
        // Reports no support, whatever the platform offers.
        return false;
    }

    @Override
    public void setVisible(boolean b) {
        // For a modal dialog, super.setVisible(true) does not return until the dialog is hidden,
        // so the caller waits here.
        Swing.check_edt_thread();
        super.setVisible(b);
    }
    
    @Override
    public void setBounds(int x, int y, int width, int height) {
        // The four values are packed into a new rectangle for Swing.fit_to_screen, and its fields
        // are read back afterwards as the bounds actually applied.
        Rectangle fit=new Rectangle(x,y,width,height);
        Swing.fit_to_screen(fit);
        super.setBounds(fit.x, fit.y, fit.width, fit.height);
    }
    
    @Override
    public void setBounds(Rectangle r) {
        // The caller's rectangle is passed as it is, not copied, so any change Swing.fit_to_screen
        // makes to it is visible to the caller.
        Swing.fit_to_screen(r);
        super.setBounds(r);
    }

    /**
     * 设置对话框的状态栏。
     */
    public void setStatusBar(IStatusBar statusBar)
    {
        Swing_root_pane pane = getExtendedRootPane();
        // A null status bar, or a root pane that is not a Swing_root_pane, makes this do nothing.
        if ((pane != null) && (statusBar != null))
            pane.setStatusBar(statusBar);
    }

    public JComponent getToolBar() {
        Swing_root_pane pane = getExtendedRootPane();
        if (pane != null) {
            return pane.getToolBar();
        }
        // Null when the root pane is not a Swing_root_pane.
        return null;
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
    }

    public void setToolBar(JComponent tb) {
        Swing_root_pane pane = getExtendedRootPane();
        // A null toolbar is ignored rather than clearing the current one.
        if ((pane != null) && (tb != null)) {
            pane.setToolBar(tb);
        }
    }

    private Swing_root_pane getExtendedRootPane()
    {
        // createRootPane always builds a Swing_root_pane, so null comes back only if setRootPane
        // was given another kind of pane.
        if ((rootPane instanceof Swing_root_pane))
            return (Swing_root_pane)rootPane;
        return null;
    }

    final private EventQueue event_queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
    /**
     * Holds the loop created most recently; remove_component and exit_nested_loops work only from
     * the stack below.
     */
    private SecondaryLoop secondary_loop;
    /**
     * Loops entered by add_component, newest on top; each pop exits the loop of the latest add
     * that is still waiting.
     */
    private final Deque<SecondaryLoop> nested_loops = new ArrayDeque<SecondaryLoop>();
    
    /**
     * Add a component(usually the body component) to the dialog.
     * 
     */
    public void add_component(Component component) {
        final Swing_root_pane extendedRootPane = getExtendedRootPane();
        extendedRootPane.add_component(component);
        // Layout and repaint happen before the call may start waiting below, so the new component
        // is already shown.
        validate();
        repaint();
        // A SecondaryLoop keeps events flowing while this call waits, so the caller waits until
        // remove_component or exit_nested_loops exits it. Example: with one component shown,
        // adding a second makes the count 2 and the call waits; closing that component pops and
        // exits the loop, and add_component returns.
        if (extendedRootPane.component_count()>1 && isVisible() && isModal()){
            secondary_loop=event_queue.createSecondaryLoop();
            nested_loops.push(secondary_loop);
            secondary_loop.enter();
        }
    }
    
    /**
     * Remove a component from the dialog.
     */
    public void remove_component(Component component) {
        final Swing_root_pane extendedRootPane = getExtendedRootPane();
        extendedRootPane.remove_component(component);
        // Exits only the newest loop, whichever component was removed; with no loop pending,
        // nothing is exited.
        if(!nested_loops.isEmpty())
            nested_loops.pop().exit();
    }

    private void exit_nested_loops() {
        // Exits every pending loop, newest first, so every waiting add_component call can return.
        while(!nested_loops.isEmpty())
            nested_loops.pop().exit();
    }

    public Swing_dialog(Frame owner)
        throws HeadlessException
    {
        super(owner);
        init();
    }

    @Override
    public Swing_root_pane getRootPane()
    {
        // The cast needs the root pane to be a Swing_root_pane, as createRootPane makes.
        return (Swing_root_pane)super.getRootPane();
    }

    @Override
    protected JRootPane createRootPane()
    {
        // Runs inside the superclass constructor before init, so isModal reflects the modality
        // given to the constructor, not the DOCUMENT_MODAL that init sets later.
        return new Swing_root_pane(this,isModal());
    }

    private static final KeyStroke escapeStroke=KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    @Override
    protected void setRootPane(JRootPane root)
    {
        super.setRootPane(root);
        // Escape anywhere in the window fires cmd_cancel; init_actions must come after
        // super.setRootPane because it writes into the action map of the pane just installed.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escapeStroke, "cmd_cancel");

        init_actions();
    }

    public void setWaitCursorVisible(boolean waitCursorVisible) {
    	boolean oldWaitCursorVisible = isWaitCursorVisible();
    	// A property change is fired only when the value actually changes.
    	if(waitCursorVisible!=oldWaitCursorVisible) {
    		this.waitCursorVisible=waitCursorVisible;
    		firePropertyChange("waitCursorVisible",oldWaitCursorVisible, this.waitCursorVisible);
    	}
    }

    public boolean isWaitCursorVisible() {
    	return waitCursorVisible;
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        // The binding context is released once the dialog's peer is removed, as happens on
        // dispose.
        ctx.release();
    }
    
    //================ actions ========================
    private void init_actions()
    {
        Action close_action = close_action();
        // cmd_close and cmd_ok share one close action instance.
        putAction("cmd_close", close_action);
        putAction("cmd_ok", close_action);

        putAction("cmd_cancel",cancel_action());
    }

    private void putAction(Object key, Action action)
    {
        // Fills the root pane's action map, not the separate map returned by this class's
        // getActionMap.
        getRootPane().getActionMap().put(key, action);
    }
    
    /**
     * 关闭dialog的最顶层的panel。如果关闭后没有更多的panel,则dispose这个对话框。
     * 
     * @return true：关闭最顶层panel之后，此对话框也dispose调了；false，最顶层的panel关闭了，但对话框没有被dispose。
     * 
     */
    private boolean close()
    {
        // Removes the last, topmost component, which also exits the newest nested loop. Example:
        // with two components, one is removed and false is returned; with one, the remaining loops
        // are exited, the dialog is disposed and true is returned.
        final Swing_root_pane extendedRootPane = getRootPane();
        List<Component> comps = extendedRootPane.components();
        if (comps.size() > 0)
        {
            remove_component(comps.get(comps.size() - 1));
        }
        if (extendedRootPane.components().size() == 0)
        {
            // The loops are exited before dispose so that no add_component call is left waiting.
            exit_nested_loops();
            dispose();
            return true;
        }
        return false;
    }
    
    private Action close_action() {
        return new Swing_action() {
            @Override
            public boolean doExecute() {
                // The result of close is ignored; the action reports true either way.
                close();
                return true;
            }
        };
    }
    
    /**
     * setModalityType is not overridden and can still change the modality, as init does.
     */
    @Override
    public void setModal(boolean modal) {
        //不允许改变对话框的modality
    }
    
    private Action cancel_action() {
        return new Swing_action() {
            @Override
            public boolean doExecute() {
                // The cancelled flag is set only when closing emptied and disposed the dialog; if
                // components remain, it is left as it was.
                if(close()){
                    setDialogCancelled(true);
                }
                return true;
            }
        };
    }
    private void init()
    {
        setBackground(Swing.panel_background());
        this.setAutoRequestFocus(true);
        // Replaces whatever modality the constructor received.
        setModalityType(ModalityType.DOCUMENT_MODAL);
        setModalExclusionType(Dialog.ModalExclusionType.NO_EXCLUDE);
        
        // A client property read only by the macOS look and feel.
        this.getRootPane().putClientProperty( "apple.awt.brushMetalLook", Boolean.TRUE); 
        getRootPane().getContentPane().setBackground(Swing.panel_background());

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Closing from the window frame marks the dialog cancelled and frees every waiting
                // add_component call; it neither removes components nor disposes the dialog here.
                setDialogCancelled(true);
                exit_nested_loops();
            }
        });

    }

    
    //================================================ javax.swing.Action support ==================================
    private ActionMap actions=new ActionMap();
    
    /**
     * Returns this class's own map, which init_actions never fills; the close and cancel actions
     * live in the root pane's map.
     */
    public ActionMap getActionMap(){
        return actions;
    }

	public boolean isDialogCancelled() {
		return canceled;
	}

	public void setDialogCancelled(boolean canceled) {
		this.canceled=canceled;
	}

    public boolean isCommandEnabled(String command) {
        // Reports every command as enabled, whatever its name.
        return true;
    }

    //================================================ binding support ==================================
    private Binding_context_default ctx=new Binding_context_default(this);
    
    @Override
    public Binding bind(JComponent component, String binding_key,Object bean,boolean nullable) {
        // Every binding method forwards to the single ctx, created with this dialog and released
        // in removeNotify.
        return ctx.bind(component, binding_key,bean,nullable);
    }

    @Override
    public void unbind(JComponent component) {
        ctx.unbind(component);
    }

    @Override
    public Binding getBinding(JComponent component) {
        return ctx.getBinding(component);
    }

    @Override
    public Collection<Binding> getBindings() {
        return ctx.getBindings();
    }

    @Override
    public Set<Binding> getAllBindings() {
        return ctx.getAllBindings();
    }

    @Override
    public int getBindingCount() {
        return ctx.getBindingCount();
    }

    @Override
    public BindingContext getParentContext() {
        return ctx.getParentContext();
    }

    @Override
    public List<BindingContext> getChildrenContexts() {
        return ctx.getChildrenContexts();
    }

    @Override
    public void addBindingContextListener(BindingContextListener l) {
        ctx.addBindingContextListener(l);
    }

    @Override
    public void setContextName(String name) {
        ctx.setContextName(name);
    }

    @Override
    public String getContextName() {
        return ctx.getContextName();
    }

    @Override
    public int getListenerCount() {
        return ctx.getListenerCount();
    }

    @Override
    public void removeBindingContextListener(BindingContextListener l) {
        ctx.removeBindingContextListener(l);
    }

}
