/*
 * Extends JFrame with a busy state, an input-idle flag, macOS fullscreen hooks and named commands,
 * and forwards its binding methods to a private Binding_context_default. setWaiting drives both
 * the glass-pane swap and the wait cursor; each step is guarded, so repeating a value does
 * nothing. A Swing Timer and a toolkit-wide input listener work together to flip the idle property
 * after idle_threshold milliseconds with no keyboard or mouse input. A nested Event_handler, which
 * holds the frame weakly, receives component and fullscreen callbacks and keeps the pre-fullscreen
 * bounds for restoring. dispose undoes these registrations once and then disposes the window.
 */
package fad.swingXt;

import com.apple.eawt.FullScreenListener;
import com.apple.eawt.event.FullScreenEvent;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

import fad.app.error.Error_support;
import fad.swingXt.action.ActionFace;
import fad.swingXt.action.ActionStateListener;
import fad.swingXt.action.Action_controller;
import fad.swingXt.action.Swing_action;
import fad.swingXt.binding.Binding;
import fad.swingXt.binding.BindingContext;
import fad.swingXt.binding.BindingContextListener;
import fad.swingXt.binding.Binding_context_default;
import fad.swingXt.widget.statusbar.IStatusBar;
import fad.util.SystemUtil;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.MenuBar;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

public class Swing_frame extends JFrame implements BindingContext, Action_controller, Swing_wait_view {

	/**
	 * Fires idle(true) once the initial delay passes with no input; it keeps repeating every 100
	 * ms, but idle(true) changes nothing after the first tick.
	 */
	private Timer idle_timer;
	private long idle_threshold = 0;
	private AWTEventListener idle_listener;
	private boolean idle;
	protected boolean fullscreen_active = false;
	/**
	 * Only receives a cmd-W accelerator on macOS; the key binding installed in init resolves
	 * through the action map entry from initActions instead.
	 */
	private final Action close_action = new AbstractAction("Close Window") {

		@Override
		public void actionPerformed(ActionEvent e) {
			dispose();
			
		}
	};
	/**
	 * Created by a field initializer, so it exists only after the JFrame constructor (and
	 * frameInit) has returned, but before init runs.
	 */
	private final Event_handler event_handler = new Event_handler(this);
	private Component waitPane;
	
	public Swing_frame() {
		this(null, true);
	}

	/**
	 * init sets DISPOSE_ON_CLOSE, and the block after it replaces that with EXIT_ON_CLOSE when
	 * default_close is true. So the no-argument and one-argument constructors end the JVM on
	 * close, while passing false only disposes the frame.
	 */
	public Swing_frame(String title, boolean default_close) {
		super(title);
		init();
		if(default_close) {
			setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		}
	}
	
	public Swing_frame(String title) {
		this(title, true);
	}
	
	
	private Event_handler event_handler() {
		return event_handler;
	}
	
	@Override
	public void setExtendedState(int state) {
		// Every requested extended state is dropped, so the frame's extended state is never
		// changed through this method.
		System.out.println("ignore");
	}
	
	public void waitPane(Component waitPane) {
        // Reading through the getter creates the default wait panel when none exists yet, so old
        // is never null here.
        Component old = waitPane();
        this.waitPane = waitPane;
        firePropertyChange("waitPane", old, waitPane());
    }
	
	public Component waitPane() {
        if (waitPane == null) {
        	// Created lazily, and its name uses this frame's construction number, for example
        	// "frame_waiting-3".
        	waitPane = new Swing_wait_panel(this, "frame_waiting-" + number);
        }
        return waitPane;
    }
	private boolean waitPaneVisible = false;
	private boolean wait_pane_enabled = true;
	private Component glass_pane;
	public Swing_frame wait_pane_enabled(boolean wait_pane_enabled) {
		this.wait_pane_enabled = wait_pane_enabled;
		return this;
	}
	private boolean wait_pane_enabled() {
		return wait_pane_enabled;
	}
	 void setWaitPaneVisible(boolean show) {
	    	boolean old = isWaitPaneVisible();
	    	if(show != old) {
		    	Component wait_pane = waitPane();
		        // Showing stores the current glass pane so that hiding can put it back. When the
		        // wait pane is disabled, a show request falls into the else branch; with no stored
		        // glass pane, nothing is swapped, yet the flag and the property below still
		        // change.
		        if (!old && wait_pane_enabled() ) {
		        	if(wait_pane != null) {
			            glass_pane = getRootPane().getGlassPane();
			            // Heavy chrome is switched off while the wait pane covers the root pane
			            // and is switched back on only when the stored glass pane is restored.
			            Swing_chrome_view.heavy_chrome_view_enabled(getRootPane(), false);
			            getRootPane().setGlassPane(wait_pane);
			            wait_pane.setVisible(true);
		        	}    
		        }
		        else { if(glass_pane != null) {
		        	wait_pane.setVisible(false);
		            getRootPane().setGlassPane(glass_pane);
		            glass_pane.setVisible(true);
		            Swing_chrome_view.heavy_chrome_view_enabled(getRootPane(), true);	
		        	}
		        }
			   
		        waitPaneVisible = show;
		        firePropertyChange("waitPaneVisible", old, isWaitPaneVisible());
	    	}
	    }

	 public boolean isWaitPaneVisible() {
	       return waitPaneVisible;
	    }
	 
	private boolean waiting = false;

	@Override
	public void setWaiting(boolean isWaiting) {
		// Component.firePropertyChange does not fire when old and new are equal, and the two
		// setters below have their own guards, so setting the same value again has no effect.
		boolean old = isWaiting();
		waiting = isWaiting;
		firePropertyChange("waiting", old, isWaiting());
		setWaitPaneVisible(waiting);
		setWaitCursorVisible(waiting);
	}
	
	public boolean isWaiting() {
		return waiting;
	}
	
	
	 // member variables
    private boolean waitCursorVisible = false;
    private Cursor realCursor = null;
    
	public boolean isWaitCursorVisible() {
		return waitCursorVisible;
	}

	public void setWaitCursorVisible(boolean b) {
		boolean old = isWaitCursorVisible();
		
		if(b != old) {
			waitCursorVisible = b;
			
			if(isWaitCursorVisible()) {
				// The cursor in use is saved before the wait cursor replaces it; super.setCursor
				// is the call that turns it back on hiding.
				realCursor = getCursor();
				
				/* todo: we have to set the cursor to a wait cursor also for any heavyweight
                 * children who are outside our direct container
                 */
				super.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			} else {
				// revert to the real cursor
				super.setCursor(realCursor);
			}
			firePropertyChange("waitCursorVisible", old, isWaitCursorVisible());
		}
	}
	private boolean is_disposed = false;

	@Override
	public void dispose() {
		// Guard against a second dispose, so counter is decremented and the listeners are removed
		// only once.
		if(is_disposed) { return; }
		counter--;
		setVisible(false);
		getRootPane().getActionMap().clear();
		// Releases the binding context before the window goes away.
		ctx.release();
		removeComponentListener(event_handler());
		removeWindowListener(event_handler());
		idle_timer.stop();
		// A listener added to the Toolkit stays registered there until it is removed. Removing it
		// here, along with stopping the timer, stops idle updates once the frame is gone.
		Toolkit.getDefaultToolkit().removeAWTEventListener(idle_listener);
		super.dispose();
		is_disposed = true;
	}

	public void blur_enabled(boolean enabled) {
		getExtendedRootPane().blur_enabled(enabled);
		
	}
	public boolean blur_enabled() {
		return getExtendedRootPane().blur_enabled();	}
	
	private static int counter = 0;
	/**
	 * Taken from counter when the object's field initializers run. Because dispose decrements
	 * counter, the value counts live frames rather than every frame ever made.
	 */
	final int number = ++counter;
	private Toolkit toolkit;
	@Override
	protected void frameInit() {
		super.frameInit();
		setModalExclusionType(Dialog.ModalExclusionType.NO_EXCLUDE);
		setAutoRequestFocus(true);
		setup_initial_size();
		setLocationRelativeTo(null);
		toolkit = Toolkit.getDefaultToolkit();
	}
	
	@Override
	protected void processEvent(AWTEvent e) {
		super.processEvent(e);
	}
	
	@Override
	protected boolean requestFocus(boolean temporary) {
		return super.requestFocus(temporary);
	}
	
	@Override
	protected JRootPane createRootPane() {
		// Because this always returns a Swing_root_pane, getExtendedRootPane returns null only
		// after setRootPane installs a different type.
		return new Swing_root_pane(this);
	}

	private void setup_initial_size() {
		// Example: if Swing.scale returns its argument, a 1920x1080 screen gives min(1300, 1900)
		// by min(950, 1040) = 1300x950, and a 1280x800 screen gives 1260x760.
		Rectangle screen_size = Swing.main_screen_bounds();
		setSize(Math.min(Swing.scale(1300), screen_size.width - Swing.scale(20)), Math.min(Swing.scale(950), screen_size.height - Swing.scale(40)));
		
	}

	@Override
	public void setSize(int width, int height) {
		// A zero or negative width or height drops the whole call, so the frame keeps its old size
		// rather than collapsing.
		if(Math.min(width, height) <= 0) {
			return;
		}
		super.setSize(width, height);
	}
	@Override
	public void toFront() {
		super.toFront();
	}
	
	private void init() {
		if (SystemUtil.is_mac()) {
			/*
			 * Manually add the cmd-w accelerator to each frame.
			 */
			KeyStroke close = KeyStroke.getKeyStroke(KeyEvent.VK_W,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
			// Maps cmd-W to the "cmd_close" key. The ActionMap entry that initActions installs
			// under the same key is what actually disposes the frame.
			getRootPane().getInputMap().put(close, "cmd_close");
			
			close_action.putValue
			(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
			          KeyEvent.VK_W, 
			          Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			
		}
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setLocationByPlatform(true);
		
		initActions();
		addComponentListener(event_handler());
		addWindowListener(event_handler());
		// The timer and the listener must both exist before idle_threshold is called below,
		// because that method registers the listener and restarts the timer.
		idle_timer = new Timer(100, (e) -> {
			idle(true);
		});
		// Any key or mouse event in the application clears idle and restarts the countdown. For
		// example, with a threshold of 1000, input at t ms makes idle true at t+1000 unless more
		// input arrives first.
		idle_listener = (e) -> {
			idle_timer.stop();
			if(idle()) {
				idle(false);
			}
			idle_timer.restart();
		};
		idle_threshold(1000);
	}
	
	public boolean idle() {
		return idle;
	}
	
	public void idle(boolean idle) {
		boolean old = idle();
		if(old != idle) {
			this.idle = idle;
			firePropertyChange("idle", old, idle());
		}
	}
	
    private boolean titlebar_enabled = true;

    public void titlebar_enabled(boolean b) {
        titlebar_enabled = b;
        // Runs for both true and false; the flag only decides whether setJMenuBar and setMenuBar
        // install a bar.
        setup_title_bar();
    }
    
    
    @Override
    public void setJMenuBar(JMenuBar jMenuBar) {
    	// Outside macOS, a menu bar set while the title bar is disabled is discarded rather than
    	// stored.
    	if(is_titlebar_enabled() || SystemUtil.is_mac()) {
    		super.setJMenuBar(jMenuBar);
    	}
    }
    
    private void setup_title_bar() {
    	try {
    		Swing.fullscreen_enabled(this, true);
    		Swing.add_fullscreen_listener(this, event_handler());
		} catch (Swing.Fullscreen_exception e) {
			Error_support.report(e);
		} 
    }

    public boolean is_titlebar_enabled() {
        return titlebar_enabled;
    }
	
	@Override
	public void setUndecorated(boolean undecorated) {
		boolean old = isUndecorated();
		// The super call comes first, so if it throws (for example on a displayable frame), the
		// hooks below are skipped.
		super.setUndecorated(undecorated);
		if(old != undecorated) {
			if(undecorated) {
				setup_undecorated_shape();
			} else {
				toolkit.removeAWTEventListener(event_handler());
			}
		}
	}
	
	public boolean fullscreen_active() {
		return fullscreen_active;
	}
	
	public long idle_threshold() {
		return idle_threshold;
	}
	public void idle_threshold(long idle_threshold) {
		// The property change fires before the timer is reconfigured.
		long old = idle_threshold();
		this.idle_threshold = idle_threshold;
		firePropertyChange("idle_threshold", old, idle_threshold());
		
		long eff_threshold = idle_threshold();
		
		// Removing before adding keeps repeated calls from registering the same listener more than
		// once.
		Toolkit.getDefaultToolkit().removeAWTEventListener(idle_listener);
		
		// With 0 the listener is not added, and the timer restarts with no initial delay, so idle
		// turns true at once and no input can clear it. A negative value makes
		// Timer.setInitialDelay throw IllegalArgumentException after the property has already
		// changed.
		if(eff_threshold > 0) {
			Toolkit.getDefaultToolkit().addAWTEventListener(idle_listener, AWTEvent.KEY_EVENT_MASK |
					AWTEvent.MOUSE_EVENT_MASK |
					  AWTEvent.MOUSE_MOTION_EVENT_MASK |
					  AWTEvent.MOUSE_WHEEL_EVENT_MASK);
		}
		idle_timer.stop();
		idle_timer.setInitialDelay((int) eff_threshold);
		idle_timer.restart();
	}
	
	private void setup_undecorated_shape() {
	}
	
	private void initActions() {
		putAction("cmd_close", createCloseAction());
	}
	
	private void putAction(Object key, Action action) {
		getRootPane().getActionMap().put(key, action);
	}
	
	private Action createCloseAction() {
		// Bound under "cmd_close" in the root pane's ActionMap; disposing and returning true both
		// happen synchronously.
		return new Swing_action() {
			@Override
			public boolean doExecute() {
				dispose();
				return true;
			}
		};
	}


	

    
	public void addComponent(Component component) { 
		Swing_root_pane xt_root_pane = getExtendedRootPane();
		// The extended root pane places the component itself; the fallback puts it in CENTER of
		// the plain content pane, replacing any previous CENTER child.
		if(xt_root_pane != null) {
			xt_root_pane.add_component(component);
		} else {
			getRootPane().getContentPane().add(component, BorderLayout.CENTER); 
			Swing.revalidate_component(getRootPane().getContentPane());
		}
    }
	

	public void removeComponents() {
		Swing_root_pane xt_root_pane = getExtendedRootPane();
		if(xt_root_pane != null) {
			xt_root_pane.removeComponents();
		} else {
			getRootPane().getContentPane().removeAll();
		}
	}

	public void removeComponent(Component component) {
		Swing_root_pane xt_root_pane = getExtendedRootPane();
		if(xt_root_pane != null) {
			xt_root_pane.remove_component(component);
		} else {
			getRootPane().getContentPane().remove(component);
		}
	}
	
	
	public Container getContentPane() {
		// With root pane checking on, this is the standard JFrame content pane. Otherwise the
		// frame's second child is returned, cast to Container.
		if (isRootPaneCheckingEnabled()) {
			return getRootPane().getContentPane();
		}
		else {
			return (Container)getComponent(1);
		}
	}

	
	public void setStatusBar(IStatusBar statusBar) {
		Swing_root_pane xt_root_pane = getExtendedRootPane();
		// A non-null bar goes to the extended root pane. Otherwise a non-null bar is added to the
		// south of the plain content pane.
		if(xt_root_pane != null && statusBar != null) {
			xt_root_pane.setStatusBar(statusBar);
		} else if(statusBar != null) {
			getRootPane().getContentPane().add(statusBar, BorderLayout.SOUTH);
			Swing.revalidate_component(getRootPane().getContentPane());
		}
	}
	
    public void set_size_without_scale(int width, int height) {
    	// Calls JFrame's setSize directly, so neither Swing_dimension.create nor the non-positive
    	// check in this class's setSize(int, int) override is involved.
    	super.setSize(width, height);
    }
	@Override
	public void setSize(Dimension d) {
		// Every Dimension is first passed through Swing_dimension.create before sizing.
		super.setSize(Swing_dimension.create(d));
	}
	
	@Override
	public void removeNotify() {
		super.removeNotify();
		// Also runs during super.dispose, after dispose has already released ctx once.
		ctx.release();
	}
	
	@Override
	public void setTitle(String title) {
		// No titles for frames.
	}
	
	public void setToolBar(JComponent component) {
		Swing_root_pane xt_root_pane = getExtendedRootPane();
		// A null component does not go to the extended root pane; it falls through to the
		// content-pane branch.
		if(xt_root_pane != null && component != null) {
			xt_root_pane.setToolBar(component);
		} else {
			getRootPane().getContentPane().add(component, BorderLayout.NORTH);
			Swing.revalidate_component(getRootPane().getContentPane());
		}
	}
	
	public JComponent getToolBar() {
		Swing_root_pane xt_root_pane = getExtendedRootPane();
		if(xt_root_pane != null) {
			return xt_root_pane.getToolBar();
		} else {
			return null;
		}
	}
	
	@Override
	public void paint(Graphics g) {
		// Hints are applied to the Graphics before super.paint, so the frame's children paint with
		// them.
		Swing.apply_rendering_hints(g);
		super.paint(g);
	}
	
	private Swing_root_pane getExtendedRootPane() {
		// Callers use a null result to choose their plain content-pane fallback.
		if(rootPane instanceof Swing_root_pane) {
			return (Swing_root_pane) rootPane;
		}
		return null;
	}
	

	public void windowClosing(WindowEvent event) {
		// Terminates the whole JVM with status 0 whenever it is called;
		// Event_handler.windowClosing does not call it.
		System.exit(0);
		
	}
    public final Swing_component_resizer resizer = new Swing_component_resizer() {
        @Override protected void setup_bounds(Component component, int x, int y, int width, int height) {
            super.setup_bounds(component, x, y, width, height);
        }
    };

	/**
	 * Holds the frame only through a WeakReference, so this handler's own field does not keep the
	 * frame reachable. Its listener methods read frame_ref at call time.
	 */
	private static class Event_handler extends ComponentAdapter implements WindowListener, AWTEventListener, FullScreenListener {
    	private final WeakReference<Swing_frame> frame_ref;
		public Event_handler(Swing_frame swing_frame) {
			this.frame_ref = new WeakReference<>(swing_frame);
		}
				
		   public void componentShown(ComponentEvent event) {
			   Swing.revalidate_component(event.getComponent());
		   }
		   
		    @Override
			public void componentResized(ComponentEvent e) {
		    	// Only records that a resize happened; nothing in this handler clears the flag.
		    	window_resized = true;
		    }

			@Override
			public void windowOpened(WindowEvent e) {
				
				
			}

			@Override
			public void windowClosing(WindowEvent e) {
				
			}

			@Override
			public void windowClosed(WindowEvent e) {
				
			}

			@Override
			public void windowIconified(WindowEvent e) {
				
			}

			@Override
			public void windowDeiconified(WindowEvent e) {
				
			}

			@Override
			public void windowActivated(WindowEvent e) {
				
			}

			@Override
			public void windowDeactivated(WindowEvent e) {
				
			}	
			
			@Override
			public void eventDispatched(AWTEvent event) {
				// Only press, release, move, enter, drag and wheel events pass; clicks and exits
				// fall through the switch untouched.
				switch(event.getID()) {
				case MouseEvent.MOUSE_PRESSED:
				case MouseEvent.MOUSE_RELEASED:
				case MouseEvent.MOUSE_MOVED:
				case MouseEvent.MOUSE_ENTERED:
				case MouseEvent.MOUSE_DRAGGED:
				case MouseEvent.MOUSE_WHEEL:
						Component source = (Component)event.getSource();
					   // only handle events from components within this frame
					   if (Swing.window_ancestor(source) != frame_ref.get()) {
						return;
						}
					    MouseEvent converted = (MouseEvent)event;
					    if(source != frame_ref.get()) {
					    	// Translates the point into frame coordinates. For example, a press at
					    	// (5, 5) inside a child located at (100, 60) in the frame becomes
					    	// (105, 65).
					    	converted = SwingUtilities.convertMouseEvent(source, (MouseEvent)event, frame_ref.get());
					    }
					    
					    on_mouse_event((MouseEvent) event, converted);
					    break;
				}
				
			}	
			
			private boolean window_resized = false;
			private boolean move_enabled = false;
			final Point move_origin = new Point();
			private Dimension size_before_fullscreen;
			private Point location_before_fullscreen;
			private void on_mouse_event(MouseEvent original, MouseEvent converted) {
				Swing_frame frame = frame_ref.get();
				
				if(frame == null) { return; }
			}
			
			private boolean is_on_toolbar(MouseEvent e) {
				JRootPane rootPane = frame_ref.get().getRootPane();
				if(rootPane instanceof  Swing_root_pane) {
					JComponent toolBar = ((Swing_root_pane) rootPane).getToolBar();
					if(toolBar == null) {
						return false; 
					}
					MouseEvent converted = SwingUtilities.convertMouseEvent((Component)e.getSource(), e, toolBar);
					// Both edges are inclusive, so a point exactly on the right or bottom edge
					// still counts as on the toolbar.
					return converted.getX() >= 0 && converted.getX() <= toolBar.getWidth() &&
							converted.getY() >= 0 && converted.getY() <= toolBar.getHeight();				
				}
				return false;
			}

			@Override
			public void windowEnteringFullScreen(FullScreenEvent e) {
				// The bounds saved here are restored in windowExitingFullScreen, so entering must
				// happen before exiting.
				size_before_fullscreen = frame_ref.get().getSize();
				location_before_fullscreen = frame_ref.get().getLocation();
				
				Objects.requireNonNull(frame_ref.get()).getRootPane().setBorder(null);
				JRootPane rootPane = Objects.requireNonNull(frame_ref.get()).getRootPane();
				// The title bar stops being transparent in fullscreen, and the tab area's left
				// inset is reduced to 4 to match.
				rootPane.putClientProperty( "apple.awt.transparentTitleBar", false);
				JTabbedPane tabbed_pane = Swing.find(rootPane, JTabbedPane.class);
				if(tabbed_pane != null) {
					tabbed_pane.putClientProperty("JTabbedPane.tabAreaInsets", Swing.insets(0, 4, 0, 4));
					tabbed_pane.revalidate();
					tabbed_pane.repaint();
					Swing.update_root_pane(frame_ref.get(), rootPane);
				}
				
			}

			@Override
			public void windowEnteredFullScreen(FullScreenEvent e) {
				// Set here and reset in windowExitedFullScreen; fullscreen_active() reads this
				// field.
				Objects.requireNonNull(frame_ref.get()).fullscreen_active = true;
				JRootPane rootPane = Objects.requireNonNull(frame_ref.get()).getRootPane();

				Swing.handle_fullscreen_resize(frame_ref.get());
				Swing.update_root_pane(frame_ref.get(), rootPane);
				Objects.requireNonNull(frame_ref.get()).doLayout();
				Objects.requireNonNull(frame_ref.get()).validate();
				
			}

			@Override
			public void windowExitingFullScreen(FullScreenEvent e) {
				// Puts back the size and location saved when fullscreen was entered.
				frame_ref.get().setSize(size_before_fullscreen);
				frame_ref.get().setLocation(location_before_fullscreen);
				
				JRootPane rootPane = frame_ref.get().getRootPane();
				rootPane.putClientProperty( "apple.awt.transparentTitleBar", true);
				JTabbedPane tabbed_pane = Swing.find(rootPane, JTabbedPane.class);
				if(tabbed_pane != null) {
					// Restores a left tab inset of 70, paired with the transparent title bar that
					// is turned back on above.
					tabbed_pane.putClientProperty("JTabbedPane.tabAreaInsets", Swing.insets(0, 70, 0, 4));
					tabbed_pane.revalidate();
					tabbed_pane.repaint();
					Swing.update_root_pane(frame_ref.get(), rootPane);
				}
				
			}

			@Override
			public void windowExitedFullScreen(FullScreenEvent e) {
				frame_ref.get().fullscreen_active = false;
				JRootPane rootPane = frame_ref.get().getRootPane();
				
				Swing.handle_fullscreen_resize(frame_ref.get());
				Swing.update_root_pane(frame_ref.get(), rootPane);
				frame_ref.get().doLayout();
				frame_ref.get().validate();
				
			}
	  }
	  /**
	   * Initialized after frameInit and after the root pane exists; dispose and removeNotify both
	   * call release on it.
	   */
	  private final Binding_context_default ctx = new Binding_context_default(this);
	  // The following implements the BindingContext
	    public Binding bind(JComponent comp, String expr, Object template, boolean create) {
	        return ctx.bind(comp, expr, template, create);
	    }

	    public void unbind(JComponent comp) {
	        ctx.unbind(comp);
	    }

	    public Binding getBinding(JComponent comp) {
	        return ctx.getBinding(comp);
	    }

	    public Collection<Binding> getBindings() {
	    	return ctx.getBindings();
	    }

	    public Set<Binding> getAllBindings() {
	    	return ctx.getAllBindings();
	    }

	    public int getBindingCount() {
	        return ctx.getBindingCount();
	    }

	    public BindingContext getParentContext() { return ctx.getParentContext(); }
	    public List<BindingContext> getChildrenContexts() { return ctx.getChildrenContexts(); }
	    public void addBindingContextListener(BindingContextListener listener) { ctx.addBindingContextListener(listener); }
	    public int getListenerCount() { return ctx.getListenerCount(); }
	    public void setContextName(String name) { ctx.setContextName(name); }
	    public String getContextName() { return ctx.getContextName(); }
	    public void removeBindingContextListener(BindingContextListener l) { ctx.removeBindingContextListener(l); }

	    public boolean execute(String action, Map<Object, Object> params) throws Throwable {
	    	// "cmd_close" disposes at once. "cmd_overlay" only schedules the overlay dialog on the
	    	// event thread and returns true before it is shown. Any other name returns false.
	    	switch(action) {
		    case "cmd_close":
				dispose();
				return true;
		    case "cmd_overlay":
				SwingUtilities.invokeLater(() -> {
					Swing_overlay_dialog overlay_dlg = new Swing_overlay_dialog(Swing_frame.this);
					overlay_dlg.setVisible(true);
				});
				return true;
		    default:
		    	break;
	    	}
	    
	    	return false;
		}
		@Override
		public void setMenuBar(MenuBar mb) {
			// Setting the same bar again returns early without scheduling any work.
			if(mb == getMenuBar()) { return ; }
			if(is_titlebar_enabled() || SystemUtil.is_mac()) {
				Swing.dispatch_to_edt(() -> {
						 // The qualified super call inside the lambda reaches Frame's setMenuBar
						 // and not this override, so it cannot recurse.
						 Swing_frame.super.setMenuBar(mb);
				});
				
			}
		}
		@Override
		public boolean hasAction(String action_name) {
			// Only these two command names are reported, and isEnabled treats every known action
			// as enabled; an action without a command is none of them.
			if (action_name == null)
				return false;
			switch(action_name) {
			case "cmd_overlay":
				return true;
			case "cmd_close":
				return true;
			default:
				return false;
			}

		}
		@Override
		public boolean isEnabled(String action_name) {
			
			return hasAction(action_name);
		}
		@Override
		public void addStateListener(ActionStateListener l) {
			
			
		}
		@Override
		public void removeStateListener(ActionStateListener l) {
			
		}
		/**
		 * No action here provides a face; callers always receive null.
		 */
		@Override
		public ActionFace getFace(String action_name) {
			return null;
		}
		
		public static void main(String[] args) {
			Swing.emplace_swing_system_properties();
			Swing.swing_initialize();
			
			// The no-argument constructor makes closing this demo window exit the JVM.
			Swing_frame frame = new Swing_frame();
			frame.titlebar_enabled(false);
			Swing.invoke_later(() -> {
				
				frame.setSize(400, 400);
				JPanel panel = new Swing_panel(new MigLayout("wrap"));
				panel.setOpaque(false);
				panel.setOpaque(false);
				JButton modal_button = new Swing_button("Show Modal");
				panel.add(modal_button);
				panel.add(new Swing_check_box("Hallo"));
				modal_button.addActionListener((e) -> {
					Swing_dialog dialog = new Swing_dialog(frame);
					dialog.setModal(true);
					dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
					dialog.setSize(400, 400);
					dialog.setVisible(true);
				});
				
				frame.getContentPane().add(panel);
				
					
				// Replaces the earlier 400x400, so the window opens at 800x600, then adjusted to
				// the screen by setVisible.
				frame.setSize(800, 600);
				
				
				
				
				frame.validate();
				frame.setVisible(true);
				frame.requestFocus();
			});
			
		}
		@Override
		protected void setRootPane(JRootPane root) {
			super.setRootPane(root);
			// JFrame's own setRootPane call during construction happens while the frame is
			// invisible, so this refresh is skipped then and applies only to later replacements on
			// macOS.
			if(root != null && isVisible()) {
				if(SystemUtil.is_mac()) {
					Swing.update_root_pane(this, root);
				}
			}
		}
		
		/**
	     * On Windows with DWM composition enabled, marks the native window as layered
	     * and sets its non-client rendering policy.
	     */ 
	    private void setup_native_win_flags() { 
	    	if(!SystemUtil.is_windows()) { return; }
	     	if (!Native_win_dwmapi.Wrapper.DwmIsCompositionEnabled()) {return;}
	     	
	        Native_win_user32 user32lib = Native_win_user32.INSTANCE;
	        Native_win_dwmapi dwmlib = Native_win_dwmapi.INSTANCE;
	        Pointer hwnd = Native.getWindowPointer(this);
	        if ( user32lib.IsWindow(hwnd) != 0) {
	            int GWL_STYLE = -16;
	            int GWL_EXSTYLE = -20;
	            int GCL_STYLE = -26;

	            user32lib.GetWindowLongW(hwnd, GWL_STYLE);
	            long wstyleex = user32lib.GetWindowLongW( hwnd, GWL_EXSTYLE);

	            user32lib.GetClassLongW( hwnd, GCL_STYLE);
	            
	            long WS_EX_LAYERED = 0x00080000L;
	            // The layered bit is added only when it is missing, and all other extended-style
	            // bits are kept.
	            if( ( wstyleex & WS_EX_LAYERED ) == 0) {
	                user32lib.SetWindowLongW(  hwnd, GWL_EXSTYLE, wstyleex | WS_EX_LAYERED );
	            }

	            IntByReference ncrendering_policy = new IntByReference( 2 );

	            int DWMWA_NCRENDERING_POLICY = 2;
	            // DwmSetWindowAttribute returns an HRESULT, and 0 means success.
	            if (dwmlib.DwmSetWindowAttribute( hwnd, DWMWA_NCRENDERING_POLICY, ncrendering_policy, Integer.BYTES ) == 0) {
	                MARGINS exteneframe = new MARGINS();
	                exteneframe.cxLeftWidth   = 1;
	                exteneframe.cxRightWidth  = 1;
	                exteneframe.cyBottomHeight= 1;
	                exteneframe.cyTopHeight   = 1;
	            }
	         
	            
	        }
	    }

	    /**
	     * Mirrors the native MARGINS structure made of four ints.
	     */
	    public static class MARGINS extends Structure implements Structure.ByReference {
	        public int cxLeftWidth;
	        public int cxRightWidth;
	        public int cyTopHeight;
	        public int cyBottomHeight;

	        @Override
	        protected List<String> getFieldOrder() {
	            // JNA lays the fields out in native memory in this order, so it has to match the
	            // declaration order the native side expects.
	            return Arrays.asList(new String[]{"cxLeftWidth", "cxRightWidth", "cyTopHeight", "cyBottomHeight"});
	        }
	    }

	
	@Override
	public void setVisible(boolean b) {
		// Bounds are fitted to the screen before the visibility change and on the event thread,
		// both when showing and when hiding.
		Swing.dispatch_to_edt(() -> {
			Rectangle bounds = getBounds();
			Swing.fit_to_screen(bounds);
			setBounds(bounds);
			super.setVisible(b);
			setFocusableWindowState(true);
		});
		
		
		
	}
	@Override
	public void doLayout() {
		super.doLayout();
	}
	
}
