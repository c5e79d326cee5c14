/*
 * A borderless, transparent, non-focusable popup window that closes itself on clicks outside it or
 * when the pointer leaves it. While displayable it receives every mouse event of the application
 * through the default toolkit, and each event is first classified as inside or outside this
 * window. A press outside, or an exit whose screen point lies beyond the window bounds, hides and
 * disposes it later on the event thread. The listener is added in addNotify and removed in
 * removeNotify and dispose.
 */
package fad.swingXt;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import javax.swing.JWindow;

import galteza.core.Function;

public class Swing_menu_window extends JWindow implements AWTEventListener {
    public Swing_menu_window(Window parent) {                
        super(parent);        
        
        init();
    }

    @Override
    public void addNotify() {
        super.addNotify();

        // Registered globally, so presses in other windows reach this listener too; only mouse
        // button, enter and exit events are delivered, not motion.
        Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.MOUSE_EVENT_MASK);
    }

    @Override
    public void removeNotify() {
        super.removeNotify();

        Toolkit.getDefaultToolkit().removeAWTEventListener(this);
    }
    
    private void init() {
        setFocusable(false);
        setType(Type.UTILITY);        
        // An alpha of zero makes the window background fully transparent.
        setBackground(new Color(0,0,0,0));        
        
        // Asks the look and feel not to draw a shadow around the window.
        getRootPane().putClientProperty("Window.shadow", Boolean.FALSE);        
    }

    @Override
    public void dispose() {
        super.dispose();
        
        Toolkit.getDefaultToolkit().removeAWTEventListener(this);
    }
    
    private void on_mouse_event(MouseEvent e) {
        /* event appeared in this window */
        var is_in_this_window = this == Swing.ancestor(e.getComponent(), (Function<Container, Boolean>) x -> x == this);

        switch (e.getID()) {
        case MouseEvent.MOUSE_PRESSED  : on_mouse_pressed(e, is_in_this_window);  break;
        case MouseEvent.MOUSE_ENTERED  : on_mouse_enter(e, is_in_this_window);    break;
        case MouseEvent.MOUSE_EXITED   : on_mouse_exit(e, is_in_this_window);     break;
        }
    }
    
    /**
     * Deferring lets the current event finish dispatching before the window goes away.
     */
    private void close_menu() {
        /* hide and dispose later on the event dispatch thread */
        Swing.invoke_later(() -> {
            setVisible(false);
            dispose();
        });
    }
    
    private void on_mouse_pressed(MouseEvent e, boolean is_in_this_window) {
        if (!is_in_this_window) {
            close_menu();
        }
    }
    
    private void on_mouse_exit(MouseEvent e, boolean is_in_this_window) {
        // An exit from one child item to another stays inside the window bounds.
        if (is_in_this_window && !getBounds().contains(e.getLocationOnScreen())) {
            close_menu();
        }
    }
    
    private void on_mouse_enter(MouseEvent e, boolean is_in_this_window) {
        
    }

    @Override
    public void eventDispatched(AWTEvent e) {
        // The instanceof check guards the cast.
        if (e instanceof MouseEvent) {
            on_mouse_event((MouseEvent)e);            
        }
    }
}
