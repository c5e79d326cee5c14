/*
 * The main application window, backed by a Swing_frame. It shows one page component at a time,
 * swapping the old page's component for the current one. Closing the frame is handled by an inner
 * listener: the window closes only when close() agrees, and the listener is then removed. A wait
 * pane is switched while pages are replaced.
 */
package fad.app.impl;

import fad.app.IApplicationPage;
import fad.swingXt.Swing;
import fad.swingXt.Swing_frame;
import fad.swingXt.action.ActionFace;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.ref.WeakReference;

import javax.swing.JComponent;
import javax.swing.JFrame;

public class Default_application_window extends Abstract_application_window {

    /**
     * init Default_application_window contructor.
     */
    public Default_application_window() {
        super();
    }

    @Override
    protected void updatePageComponent(IApplicationPage previousPage) {
        // Without a current page nothing is removed, so the previous component stays visible.
        if (currentPage == null) {
            return;
        }

        JComponent control = currentPage.getComponent();

        if (previousPage != null) {
            getFrame().removeComponent(previousPage.getComponent());
        }

        getFrame().addComponent(control);
        Swing.revalidate_component(control);
    }

    @Override
    protected void replacePageIfAllViewsAreReady(IApplicationPage oldPage, IApplicationPage newPage) {
        // The wait pane is enabled only when there is no old page, i.e. the first page; the
        // finally block re-enables it even when the replacement throws.
        getFrame().wait_pane_enabled(oldPage == null);
        try {
            super.replacePageIfAllViewsAreReady(oldPage, newPage);
        } finally {
            getFrame().wait_pane_enabled(true);
        }
    }

    @Override
    protected Window createWindowControl() {
        Swing_frame frame = new Swing_frame();
        // The frame does nothing by itself on close, so closing always goes through event_handler
        // and the window's own close() decision.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(event_handler);
        return frame;
    }

    private Swing_frame getFrame() {
        return (Swing_frame) getComponent();
    }

    public boolean isIconified() {
        return (getFrame().getState() == Frame.ICONIFIED);
    }

    public void deiconify() {
        if (isIconified()) {
            int state_value = getFrame().getExtendedState();
            // Only the iconified bit is cleared, so other state survives: ICONIFIED|MAXIMIZED_BOTH
            // (1|6 = 7) becomes MAXIMIZED_BOTH (6).
            state_value &= ~Frame.ICONIFIED;
            getFrame().setExtendedState(state_value);
        }
    }

    @Override
    public void setAsActive() {
        JFrame frame = getFrame();
        // toFront is skipped for a frame that is already active.
        if (!frame.isActive()) {
            frame.toFront();
        }
    }

    @Override
    public ActionFace getFace(String id) {
        return null;                // default implementation
    }

    public static final String ID_WINDOW = "applicationWindow";
    private final Default_application_window.Event_handler event_handler = new Event_handler(this);

    @SuppressWarnings("WeakerAccess")
    private static class Event_handler extends WindowAdapter {

        /**
         * Held weakly so the listener attached to the frame does not by itself keep the window
         * object reachable.
         */
        private final WeakReference<Default_application_window> app_window;

        public Event_handler(Default_application_window app_window) {
            this.app_window = new WeakReference<>(app_window);
        }

        @Override
        public void windowClosing(WindowEvent event) {
            // Disposal and listener removal happen only when close() returns true, so a vetoed
            // close leaves the window and its listener in place.
            if (app_window.get().close()) {
                app_window.get().dispose();
                ((Window) app_window.get().getComponent()).removeWindowListener(app_window.get().event_handler);
            }
        }
    }
}
