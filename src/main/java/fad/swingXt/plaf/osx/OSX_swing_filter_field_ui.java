/*
 * Gives a filter field a single text editor, styled as a search box where the look and feel
 * supports it, and runs the field's filter once typing pauses. installUI sets the layout, adds the
 * editor, and then hooks one shared Handler as both property and document listener. While
 * auto-commit on change is enabled, each document change restarts a 500 ms single-shot timer, and
 * its firing calls doFilter. uninstallUI reverses these steps and clears filterField, which the
 * timer's action reads, so the timer is stopped before that.
 */
package fad.swingXt.plaf.osx;

import fad.swingXt.Swing_filter_field;
import fad.swingXt.Swing_textfield;
import fad.swingXt.plaf.basic.Basic_filter_field_ui;
import fad.util.LogUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;

/**
 * A Mac Filter Field look and feel
 *
 */
public class OSX_swing_filter_field_ui extends Basic_filter_field_ui {

    /**
     * Set in installUI and cleared in uninstallUI; the other methods and the Handler's timer read
     * it, so they work only between those two calls.
     */
    private Swing_filter_field filterField;
    protected Handler handler;
    protected PropertyChangeListener propertyChangeListener;

    /** Constructs OSX_swing_filter_field_ui */
    public OSX_swing_filter_field_ui() {
        super();
    }

    /** Creates a UI for a JComponent */
    public static ComponentUI createUI(final JComponent c) {
        return new OSX_swing_filter_field_ui();
    }

    /** Logger for OSX_swing_filter_field_ui */
    public static Logger logger = LogUtils.getLogger("ima");

    /** {@inheritDoc} */
    @Override
    public void installUI(final JComponent c) {
        filterField = (Swing_filter_field) c;
        filterField.setLayout(createLayoutManager());
        filterField.setOpaque(false);
        installComponents();
        installListeners();
        installKeyboardActions();
        final Color bg = UIManager.getColor("TextField.background");
        // A Color rebuilt from the RGB parts is opaque and is not a UIResource, so a later
        // look-and-feel update leaves it in place.
        filterField.setBackground(new Color(bg.getRed(), bg.getGreen(), bg.getBlue()));
    }

    @Override
    protected LayoutManager createLayoutManager() {
        return new BorderLayout(0,0);
    }

    @Override
    protected void installComponents() {
        JTextField ed = filterField.getEditor();

        // An editor set by the application is kept; a missing editor, or one installed by a UI, is
        // replaced by a fresh search editor.
        if(ed == null || ed instanceof UIResource){
            ed = createEditor();
            filterField.setEditor(ed);
        }

        // Added with no constraint, so BorderLayout puts it in the center and it fills the field.
        filterField.add(ed);
    }

    @Override
    protected Swing_textfield createEditor() {
        final Swing_textfield t = new Swing_textfield(15);
        // Client properties that the macOS Aqua look and feel reads to draw a search-style field.
        t.putClientProperty("JTextField.variant", "search");
        t.putClientProperty("JTextField.style", "search");
        return t;
    }

    @Override
    public void uninstallUI(final JComponent c) {
        uninstallComponents();
        uninstallListeners();
        filterField.setLayout(null);
        filterField.setFilterable(null);
        filterField = null;
    }

    @Override
    protected void installListeners() {
        // createPropertyChangeListener returns the shared Handler, so one object receives both
        // property and document events.
        propertyChangeListener = createPropertyChangeListener();
        filterField.addPropertyChangeListener(propertyChangeListener);
        filterField.getEditor().getDocument().addDocumentListener(getHandler());
    }

    @Override
    protected Handler getHandler() {
        // Created once per UI instance, together with its timer.
        if(handler == null){
            handler = new Handler();
        }

        return handler;
    }

    @Override
    protected PropertyChangeListener createPropertyChangeListener() {
        propertyChangeListener = getHandler();
        return propertyChangeListener;
    }

    @Override
    protected void uninstallListeners() {
        filterField.getEditor().getDocument().removeDocumentListener(getHandler());
        // Stops any pending run so that doFilter does not fire after uninstallUI has cleared
        // filterField.
        getHandler().timer.stop();
    }

    @Override
    protected void uninstallComponents() {
        filterField.removePropertyChangeListener(propertyChangeListener);
    }

    @Override
    protected void installKeyboardActions() {
    }

    private class Handler extends Basic_filter_field_ui.Handler implements PropertyChangeListener, DocumentListener, ActionListener {
        /**
         * Typing a, b and c 100 ms apart restarts the 500 ms delay each time, so doFilter runs
         * once, 500 ms after c.
         */
        private final Timer timer = new Timer(500, new ActionListener(){
                /** {@inheritDoc} */
                @Override public void actionPerformed(final ActionEvent e) {
                    filterField.doFilter();
                }
            });

        public Handler(){
            super();
            // Single-shot timer: filtering runs once typing pauses, not on every change
            timer.setRepeats(false);
        }

        /** {@inheritDoc} */
        @Override public void insertUpdate(final DocumentEvent e) {
            // Inserts, removals and attribute changes all take the same path.
            filter();
            update();
        }

        /** {@inheritDoc} */
        @Override public void removeUpdate(final DocumentEvent e) {
            filter();
            update();
        }

        /** {@inheritDoc} */
        @Override public void changedUpdate(final DocumentEvent e) {
            filter();
            update();
        }


        private void update(){

        }

        private void filter(){
            // With auto-commit off, a change schedules no filter run.
            if(filterField.isAutoCommitOnChangeEnabled()){
                // Restart the delay on each change
                timer.stop();
                timer.start();
            }
        }


        /** {@inheritDoc} */
        @Override public void actionPerformed(final ActionEvent e) {
            if("cmd_refresh".equals(e.getActionCommand())){

            }
        }

        /** {@inheritDoc} */
        @Override public void propertyChange(final PropertyChangeEvent evt) {

        }
    }
}
