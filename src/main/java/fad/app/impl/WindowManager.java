package fad.app.impl;

import fad.app.IApplicationPage;
import fad.app.IApplicationWindow;
import fad.app.IPageListener;
import fad.swingXt.Swing;
import fad.swingXt.Swing_overlay_dialog;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.EventListenerList;

public class WindowManager extends Observable implements IPageListener, AWTEventListener
{
	/**
	 * Copy-on-write lets getAppWindow and close iterate while windows are added or removed.
	 */
	private final List<IApplicationWindow> windows = new CopyOnWriteArrayList<>();
	private final EventListenerList pageListeners = new EventListenerList();

  public WindowManager()
  {
    // This listens to component, window and hierarchy events from every window in the application.
    Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK | AWTEvent.HIERARCHY_EVENT_MASK);
  }

	public void add(IApplicationWindow window)
	{
		// Duplicates are ignored, and observers hear only of real changes.
		if (! windows.contains(window))
		{
			windows.add(window);
			window.setWindowManager(this);

			setChanged();
			notifyObservers();
		}
	}

	/**
	 * Enables the Mac full screen mode for the given window.
	 * @param window
	 */
	@SuppressWarnings("unused")
	private final void enableFullScreenMode(Window window) {
	    // Reflection lets this run where the macOS class is absent. Any failure is printed and
	    // ignored.
	    String className      = "com.apple.eawt.FullScreenUtilities";
	    String methodName     = "setWindowCanFullScreen";

	    try {
	        Class<?> clazz = Class.forName(className);
	        Method method = clazz.getMethod(methodName, new Class<?>[] { Window.class, boolean.class } );
	        method.invoke(null, window, true );
	    } catch (Throwable t ) {
	        System.err.println( "Full screen mode is not supported" );
	        t.printStackTrace();
	    }
	}

	/**
	 * @return the active window. May be null.
	 */
	public IApplicationWindow getActiveWindow() {
		// Find the currently focused window
		final KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		// Only the focused window counts. This is null when focus is outside the application or
		// the window is not registered.
		Window activeWindow = focusManager.getFocusedWindow();

		if (activeWindow != null) {
			return getAppWindow(activeWindow);
		}
		else {
			return null;
		}
	}

	public void remove(IApplicationWindow window)
	{
		if (windows.contains(window))
		{
			windows.remove(window);
			// The window's back-reference is cleared so it no longer points to this manager.
			window.setWindowManager(null);

			setChanged();
			notifyObservers();
		}
	}

  /**
   * Closes all windows.
   * @return <code>true</code> if all windows are closed.
   */
  public boolean close()
  {
	  // We can't work with the windows list directly here because
	  // the list will be changed every time a window closes. So clone
	  // the list
	  List<IApplicationWindow> windowsToClose = new ArrayList<>(windows.size());
	  // A snapshot is needed because closing windows removes them from the list. Closing stops at
	  // the first refusal, leaving earlier windows closed and later ones open.
	  windowsToClose.addAll(windows);

    for (IApplicationWindow window : windowsToClose)
    {
      if (! window.close())
      {
        return false;
      }
    }
    return true;
  }

	/**
	 * @return An array of windows. Does not return null. If there are no windows, the method will return
	 * an empty array
	 */
	public IApplicationWindow[] getWindows()
	{
        // The array is sized exactly, so toArray fills it and an empty list gives an empty array.
        IApplicationWindow[] windowsArray = new IApplicationWindow[windows.size()];
        
        return this.windows.toArray(windowsArray);
	}

	public int size()
	{
		return windows.size();
	}

	public IApplicationWindow getAppWindow(Component container)
	{
		// Windows and overlay dialogs are used directly. Any other component is mapped to its
		// nearest such ancestor.
		return ((container instanceof Window) || (container instanceof Swing_overlay_dialog)) ?
				getAppWindow((Container)container) :
					getAppWindow(Swing.ancestor(container, (e) ->
               ( (e instanceof Window)
               | (e instanceof Swing_overlay_dialog)
               )
               ));
	}

	public IApplicationWindow getAppWindow(Container window)
	{
	    if (window == null) return null;

		Container containerWindow = window;

		if (! ((window instanceof Window) || (window instanceof Swing_overlay_dialog)))
		{
			// Go up to the enclosing window or overlay dialog.
			containerWindow = Swing.ancestor(window,
	                                     (e) -> (
	                                         (e instanceof Window)
	                                         | (e instanceof Swing_overlay_dialog)
	                                         )
	                                     );
		}

		// A component inside no window or overlay dialog has no application window.
		if (containerWindow == null) return null;

		for (IApplicationWindow appWindow : this.windows){
		    // Matching is by component equality, so unregistered windows give null. A window whose
		    // control is not made yet matches nothing: making it here would ask for its owner, the
		    // active window, again.
		    if (appWindow instanceof Abstract_application_window w && !w.isComponentRealized()) continue;
		    if(containerWindow.equals(appWindow.getComponent())){
				return appWindow;
			}
		}

		return null;
	}

	@Override
	public void pageOpened(IApplicationPage page)
	{
		// getListeners returns a copy, so listeners may add or remove themselves during dispatch.
		IPageListener[] pageListeners = this.pageListeners.getListeners(IPageListener.class);

		for (int i=0; i<pageListeners.length; i++)
		{
			pageListeners[i].pageOpened(page);
		}
	}

	@Override
	public void pageClosed(IApplicationPage page)
	{
		IPageListener[] pageListeners = this.pageListeners.getListeners(IPageListener.class);

		for (int i=0; i<pageListeners.length; i++)
		{
			pageListeners[i].pageClosed(page);
		}
	}

	public void addPageListener(IPageListener listener)
	{
		this.pageListeners.add(IPageListener.class, listener);
	}

	public void removePageListener(IPageListener listener)
	{
		this.pageListeners.remove(IPageListener.class, listener);
	}

  @Override public void eventDispatched(AWTEvent event) {
		switch (event.getID()) {
		case WindowEvent.WINDOW_CLOSED:
			// An unregistered window maps to null, and remove acts only on windows in the list.
			remove(getAppWindow((Window)event.getSource()));
			break;
		case HierarchyEvent.SHOWING_CHANGED:
		case ComponentEvent.COMPONENT_HIDDEN:
			Component c = (Component) event.getSource();
			if (overlay_dialog(c) != null) {
				if (c.isVisible()) return;
			}
			break;
		default:
		}
  }

	private Swing_overlay_dialog overlay_dialog(Component c) {
		if (c instanceof Swing_overlay_dialog) return (Swing_overlay_dialog)c;
		if (!(c instanceof Container)) return null;
		// The first overlay dialog among the descendants is returned, or null.
		return (Swing_overlay_dialog)Swing.descendant((Container)c, (Component comp) -> comp instanceof Swing_overlay_dialog);
	}


}
