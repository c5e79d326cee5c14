/*
 * Builds a horizontal toolbar with left, center and right areas, each a transparent panel filled
 * column by column through a JGoodies PanelBuilder and finally placed in the WEST, CENTER and EAST
 * slots of a BorderLayout. Callers first register components or actions, which are only stored as
 * entries in an insertion-ordered map; refresh() then clears the three panels and lays every entry
 * out again, building fresh buttons for action entries. Painting goes through a shared
 * painter-support object, which on macOS with Java 1.7 or later gets a window-background painter.
 * The toolbar starts hidden and becomes visible once refresh() lays out its first entry. It also
 * answers the "cmd_toggle_toolbar" command and, on macOS, lets the user drag the window by the
 * toolbar.
 */
package fad.swingXt;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import fad.lang.Types;
import fad.swingXt.action.ActionFace;
import fad.swingXt.action.ActionStateListener;
import fad.swingXt.action.Action_controller;
import fad.swingXt.action.Swing_action_factory;
import fad.swingXt.action.Swing_action_list;
import fad.swingXt.decorator.Paint_delegate_base;
import fad.swingXt.decorator.Paint_delegate_support_default;
import fad.swingXt.decorator.Painter_support;
import fad.swingXt.plaf.osx.MacFactory;
import fad.swingXt.plaf.osx.OSXUnifiedButtonUI;
import fad.util.StringUtil;
import fad.util.SystemUtil;
import fad.util.Version;

import fusion.lang.Strings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

@SuppressWarnings("unchecked")
public class Swing_unified_toolbar extends JComponent implements SwingConstants, Painter_support, 
                                                                 Action_controller {
	private static final long                                                                                                serialVersionUID = 2575464205566925765L;
	/**
	 * Entries keyed by id; a LinkedHashMap keeps registration order, so refresh() lays entries out
	 * in the order they were first added, even when a later put replaces an entry's value.
	 */
	private final LinkedHashMap<String, ComponentElement>                                                                    components       = new LinkedHashMap<String, ComponentElement>();
	private Paint_delegate_support_default<Swing_unified_toolbar>                                                            ps;
	private Listener                                                                                                         listener;
	/**
	 * h and w are public and set by the constructor; init() reads w as the left panel's preferred
	 * width.
	 */
	public int                                                                                                               h                = 0;
	public int                                                                                                               w                = 0;
	/**
	 * Each builder starts with no columns and one row that can grow; every rendered component or
	 * spacer appends its own column.
	 */
	private final PanelBuilder                                                                                               fLeftPanelBuilder   = new PanelBuilder(new FormLayout("", "pref:grow"), 
	                                                                                                                                                     new Swing_panel());
	private final PanelBuilder                                                                                               fCenterPanelBuilder = new PanelBuilder(new FormLayout("", "pref:grow"), 
	                                                                                                                                                     new Swing_panel());
	private final PanelBuilder                                                                                               fRightPanelBuilder  = new PanelBuilder(new FormLayout("", "pref:grow"), 
	                                                                                                                                                     new Swing_panel());
	private KeyboardFocusManager                                                                                             focusManager;

	/**
	 * Creates a new Swing_unified_toolbar object.
	 */
	private Swing_unified_toolbar(final int w, final int h) {
		// The constructor arguments are not read; w becomes 170 and h 60. These must be set before
		// init(), which sizes the left panel from w.
		this.w = 170;
		this.h = 60;
		setLayout(new BorderLayout());

		// macOS gets a taller top and bottom margin (4dlu instead of 2dlu), matching the taller
		// toolbar height chosen in init().
		if (SystemUtil.is_mac() == true) {
			setBorder(Borders.createEmptyBorder("4dlu, 8dlu, 4dlu, 6dlu"));
		} else {
			setBorder(Borders.createEmptyBorder("2dlu, 8dlu, 2dlu, 6dlu"));
		}

		init();
	}

	/**
	 * Creates a new Swing_unified_toolbar object.
	 */
	public Swing_unified_toolbar() {
		this(170, 60);
	}

	/** {@inheritDoc}  */
	@Override
	public void removeNotify() {
		// Runs before super.removeNotify() so the window ancestor can still be found while the
		// listeners are detached.
		focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		focusManager.removePropertyChangeListener(getListener());
		SwingUtilities.getWindowAncestor(this)
			      .removeWindowListener(getListener());
		super.removeNotify();
	}

	/** {@inheritDoc}  */
	@Override
	public void addNotify() {
		// Calls super first so the toolbar is in its window before the listener is registered;
		// getWindowAncestor must find a window here.
		super.addNotify();
		SwingUtilities.getWindowAncestor(this)
			      .addWindowListener(getListener());
	}

	private final void init() {
		// The three area panels are non-opaque so the toolbar's own painters show through behind
		// them.
		fLeftPanelBuilder.getPanel()
				 .setOpaque(false);
		fCenterPanelBuilder.getPanel()
				   .setOpaque(false);
		fRightPanelBuilder.getPanel()
				  .setOpaque(false);
		ps = new Paint_delegate_support_default<Swing_unified_toolbar>(this);

		if (SystemUtil.is_mac()) {
			// The window-background painter is installed only on macOS running Java 1.7 or later;
			// elsewhere the painter support keeps its default layers.
			if (SystemUtil.isJVMOrLater(new Version("1.7"))) {
				setPainter(Paint_delegate_support_default.BACKGROUND_LAYER, 
				    MacFactory.createOSXWindowBackgroundPainter());
			}
		}

		focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();

		// Heights are 50 on macOS and 30 elsewhere. Preferred and maximum width are
		// Integer.MAX_VALUE so layouts stretch the toolbar across the window, while the height
		// stays fixed.
		final int defaultToolbarHeight = SystemUtil.is_mac() ? 50 : 30;
		setMinimumSize(new Swing_dimension(0, defaultToolbarHeight));
		setPreferredSize(new Swing_dimension(Integer.MAX_VALUE, defaultToolbarHeight));
		setMaximumSize(new Swing_dimension(Integer.MAX_VALUE, defaultToolbarHeight));

		// Uses w, which the constructor set to 170, so the left panel asks for 170 by 50.
		fLeftPanelBuilder.getPanel()
				 .setPreferredSize(new Swing_dimension(w, 50));
		fLeftPanelBuilder.getPanel()
				 .setMaximumSize(new Swing_dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

		if (SystemUtil.is_mac()) {
			enableDragWindow();
		}

		// Hidden until something is laid out; onComponentAdd() makes it visible again.
		setVisible(false);
	}

	/** {@inheritDoc}  */
	@Override
	public Paint_delegate_base<JComponent> getComponentPainter() {
		// The delegate calls JComponent's paintComponent through Swing_unified_toolbar.super,
		// skipping this class's override, which would route back into the painter support and
		// recurse.
		return new Paint_delegate_base<JComponent>() {
			@Override public void paint(Graphics2D g2D, JComponent c, int w, int h) {
				Swing_unified_toolbar.super.paintComponent(g2D);
			}

			@Override public void doPaint(Graphics2D g2D, JComponent c, int w, int h) {
			}
		};
	}

	/**
	 * Creates the shared listener on first use, so addNotify() and removeNotify() work with the
	 * same instance.
	 */
	protected Listener getListener() {
		if (listener == null) {
			listener = new Listener();
		}

		return listener;
	}

	/**
	 * Runs for every entry that refresh() lays out, so it is what makes the toolbar visible.
	 * JButton and Swing_toggle_button components are cast to AbstractButton, right-aligned and
	 * given the unified macOS button UI on every platform.
	 */
	private JComponent onComponentAdd(JComponent c, final String name, final int alignment) {
		setVisible(true);

		if ((c instanceof JButton) || (c instanceof Swing_toggle_button)) {
			 {
				((AbstractButton) c).setHorizontalAlignment(SwingConstants.RIGHT);
				((AbstractButton) c).setUI(new OSXUnifiedButtonUI());
			}
		}

		if ((alignment == SwingConstants.RIGHT) && !(c instanceof JTextComponent) && (c instanceof Swing_filter_field)) {
		}

		return c;
	}

	/**
	 * The name reaches only onComponentAdd(); the private overload then adds the component and its
	 * spacer.
	 */
	public void renderComponentToLeft(JComponent c, final int space, final String name
	                                 ) {
		c = onComponentAdd(c, name, SwingConstants.LEFT);
		renderComponentToLeft(c, space);
	}

	public void renderComponentToCenter(JComponent c, final int space, final String name
	                                   ) {
		c = onComponentAdd(c, name, SwingConstants.CENTER);
		renderComponentToCenter(c, space);
	}

	public void renderComponentToRight(JComponent c, final int space, final String name
	                                  ) {
		c = onComponentAdd(c, name, SwingConstants.RIGHT);
		renderComponentToRight(c, space);
	}

	public void addComponentToRight(final JComponent c) {
		addComponentToRight(c, 16, null);
	}

	/**
	 * Only records the entry under a new id; nothing appears until refresh(), which uses a fixed
	 * spacing of 32 for every entry.
	 */
	public void addComponentToRight(final JComponent c, final int i, final String name) {
		components.put(createId(c), new ComponentElement(name, SwingConstants.RIGHT, c));
	}

	public void addComponentToCenter(final JComponent c) {
		addComponentToCenter(c, 16, null);
	}

	public void addComponentToLeft(final JComponent c) {
		addComponentToLeft(c, 16, null);
	}

	public void addComponentToLeft(final JComponent c, final int i) {
		addComponentToLeft(c, i, null);
	}

	public void addComponentToLeft(final JComponent c, final int i, final String name) {
		// Registers a left entry the same way as the right and center variants; the entry keeps
		// the name and the LEFT alignment.
		components.put(createId(c), new ComponentElement(name, SwingConstants.LEFT, c));
	}

	/**
	 * Each call normally returns a new unique id, so the same component added twice becomes two
	 * entries. Every Swing_filter_field shares the id "filterField", so a second filter field
	 * replaces the first in the map but keeps the first one's position.
	 */
	private String createId(final JComponent c) {
		String id = StringUtil.uniqid("");

		if (c instanceof Swing_filter_field) {
			id = "filterField";
		}

		return id;
	}

	/**
	 * Left components get a trailing spacer, so with two left components the columns run
	 * component, spacer, component, spacer, and the panel count is 4.
	 */
	private void renderComponentToLeft(final JComponent c, final int space) {
		fLeftPanelBuilder.appendColumn("p");
		fLeftPanelBuilder.add(c);
		fLeftPanelBuilder.nextColumn();

		fLeftPanelBuilder.appendColumn("p");
		fLeftPanelBuilder.add(createSpacer(space, 0));
		fLeftPanelBuilder.nextColumn();
	}

	/**
	 * Clears only the panels; the registered entries stay in the map, which lets refresh() rebuild
	 * from them.
	 */
	public void removeAllComponents() {
		removeAllCenterComponents();
		removeAllLeftComponents();
		removeAllRightComponents();
	}

	public void removeAllCenterComponents() {
		fCenterPanelBuilder.getPanel().removeAll();
	}

	public void removeAllLeftComponents() {
		fLeftPanelBuilder.getPanel().removeAll();
	}

	public void removeAllRightComponents() {
		fRightPanelBuilder.getPanel().removeAll();
	}

	public void addComponentToCenter(final Action a) {
		addAction(a, SwingConstants.CENTER);
	}

	public void addComponentToRight(final Action a) {
		addAction(a, SwingConstants.RIGHT);
	}

	/**
	 * Excludes any action whose command contains "revision"; the command is passed through
	 * Strings.nullToEmpty before that check, and a null action is not excluded here.
	 */
	private static boolean invalidAction(final Action a) {
		if (a != null) {
			return Strings.nullToEmpty(a.getValue(Action.ACTION_COMMAND_KEY))
				      .contains("revision");
		}

		return false;
	}

	/**
	 * An existing "__alignment__" value wins over LEFT, and it must be an Integer because of the
	 * cast.
	 */
	public void addComponentToLeft(final Action a) {
		int     alignment = SwingConstants.LEFT;
		Integer value     = (Integer) a.getValue("__alignment__");

		if (value != null) {
			alignment = value;
		}

		addAction(a, alignment);
	}

	/**
	 * A missing "__alignment__" is written back into the action as LEFT, because the
	 * ComponentElement(Action) constructor unboxes that value and would fail on null.
	 */
	public void addAction(final Action a) {
		Integer value = (Integer) a.getValue("__alignment__");

		if (value == null) {
			a.putValue("__alignment__", value = SwingConstants.LEFT);
		}

		addComponentForAction(a, value);
	}

	/**
	 * Placement comes from the action's "__alignment__" value; the alignment argument is used only
	 * when that value is missing.
	 */
	public void addAction(final Action a, final int alignment) {
		if (a.getValue("__alignment__") == null) {
			a.putValue("__alignment__", alignment);
		}

		addAction(a);
	}

	/**
	 * The default branch takes CENTER and any other alignment value. Action entries build new
	 * buttons on every refresh, because getComponent() creates them each time it is called.
	 */
	public void refresh() {
		removeAllComponents();

		for (final ComponentElement element : components.values()) {
			switch (element.alignment) {
			case SwingConstants.LEFT:
				renderComponentToLeft(element.getComponent(), 32, element.name);

				break;

			case SwingConstants.RIGHT:
				renderComponentToRight(element.getComponent(), 32, element.name);

				break;

			default:
				renderComponentToCenter(element.getComponent(), 32, element.name);
			}
		}

		// Adding a panel that is already a child moves it rather than duplicating it, so calling
		// refresh() again leaves one panel in each BorderLayout slot.
		add(fLeftPanelBuilder.getPanel(), BorderLayout.WEST);
		add(fRightPanelBuilder.getPanel(), BorderLayout.EAST);
		add(fCenterPanelBuilder.getPanel(), BorderLayout.CENTER);
	}

	/**
	 * Actions rejected by invalidAction() are never stored. "__id__", when present, must be a
	 * String.
	 */
	private void addComponentForAction(final Action a, final int alignment) {
		if (invalidAction(a)) {
			return;
		}

		// Actions without "__id__" each get a fresh key, so they become separate entries.
		final String           id      = (a.getValue("__id__") != null) ? (String) a.getValue("__id__")
		                                                                : StringUtil.uniqid("");
		ComponentElement       element = components.get(id);

		// Merges only when both the stored entry and the new action are action lists. For example,
		// two Swing_action_list objects with the same "__id__" end up as one entry whose list
		// holds the members of both, in order. In any other case the new element replaces the old
		// one under the same id.
		if ((element != null) && element.isActionList() && (a instanceof Swing_action_list)) {
			for (final Action ra : (Swing_action_list) a) {
				element.addAction(ra);
			}
		} else {
			element = new ComponentElement(a);
		}

		// For a merge this puts back the same element. For a replacement the entry keeps its
		// original position in the LinkedHashMap.
		components.put(id, element);
	}

	public void addComponentToCenter(final JComponent c, final int space) {
		addComponentToCenter(c, space, null);
	}

	public void addComponentToCenter(final JComponent c, final int space, final String name) {
		components.put(createId(c), new ComponentElement(name, SwingConstants.CENTER, c));
	}

	/**
	 * Center and right components get a leading spacer only when the panel already holds
	 * something. Two center components give component, spacer, component, so the count is 3. The
	 * count includes spacers.
	 */
	private void renderComponentToCenter(final JComponent c, final int spaceSz) {
		if (getCenterComponentCount() > 0) {
			fCenterPanelBuilder.appendColumn("p");
			fCenterPanelBuilder.add(createSpacer(spaceSz, 0));
			fCenterPanelBuilder.nextColumn();
		}

		fCenterPanelBuilder.appendColumn("p");
		fCenterPanelBuilder.add(c);
		fCenterPanelBuilder.nextColumn();
	}

	/**
	 * A transparent label used only as a gap: its preferred width is the spacing and its preferred
	 * height is h, which every caller here passes as 0.
	 */
	private JComponent createSpacer(final int w, final int h) {
		final JComponent x = new JLabel();
		x.setOpaque(false);
		x.setPreferredSize(new Swing_dimension(w, h));

		return x;
	}

	public void addComponentToRight(final JComponent c, final int space) {
		addComponentToRight(c, space, null);
	}

	public void renderComponentToRight(final JComponent c, final int spaceSz) {
		if (getRightComponentCount() > 0) {
			fRightPanelBuilder.appendColumn("p");
			fRightPanelBuilder.add(createSpacer(spaceSz, 0));
			fRightPanelBuilder.nextColumn();
		}

		fRightPanelBuilder.appendColumn("p");
		fRightPanelBuilder.add(c);
		fRightPanelBuilder.nextColumn();
	}

	/**
	 * These counts include spacer labels, not only user components.
	 */
	public int getLeftComponentCount() {
		return fLeftPanelBuilder.getPanel()
					.getComponentCount();
	}

	public int getCenterComponentCount() {
		return fCenterPanelBuilder.getPanel()
					  .getComponentCount();
	}

	public int getRightComponentCount() {
		return fRightPanelBuilder.getPanel()
					 .getComponentCount();
	}

	/** {@inheritDoc}  */
	@Override
	public void setComponentTransparency(final float transparency) {
		ps.setComponentTransparency(transparency);
	}

	public void setPainters(Map<Integer, List<Paint_delegate_base>> painters) {
		ps.setPainters(painters);
	}

	/** {@inheritDoc}  */
	@Override public List<Paint_delegate_base> getPainters() {
		return ps.getPainters();
	}

	/** {@inheritDoc}  */
	@Override
	public void setPainter(Integer layer, Paint_delegate_base painter) {
		ps.setPainter(layer, painter);
	}

	/** {@inheritDoc}  */
	@Override
	protected void paintComponent(final Graphics g) {
		// Paints on a copy of the Graphics so transforms or clips set by painters do not leak to
		// later painting; the copy is disposed afterwards.
		final Graphics2D g2 = (Graphics2D) g.create();
		ps.paint(g2, this, getWidth(), getHeight());
		g2.dispose();
	}

	/** {@inheritDoc}  */
	@Override
	public boolean execute(String actionCommand, Map<Object, Object> args) throws Throwable {
		// Only "cmd_toggle_toolbar" is handled; it flips visibility and reports true. Other
		// commands return false. A null command throws, because a switch on a String dereferences
		// it.
		switch (actionCommand) {
		case "cmd_toggle_toolbar":
			setVisible(!isVisible());

			return true;
		}

		return false;
	}

	/** {@inheritDoc}  */
	@Override public void dispose() {}

	/** {@inheritDoc}  */
	@Override public boolean hasAction(String actionCommand) {
		switch (actionCommand) {
		case "cmd_toggle_toolbar":
			return true;
		}

		return false;
	}

	/** {@inheritDoc}  */
	@Override public boolean isEnabled(String actionCommand) {
		// The toolbar's single command is always enabled, so enablement equals support.
		return hasAction(actionCommand);
	}

	/** {@inheritDoc}  */
	@Override public ActionFace getFace(String actionCommand) {
		return null;
	}

	/** {@inheritDoc}  */
	@Override public void addStateListener(ActionStateListener l) {}

	/** {@inheritDoc}  */
	@Override public void removeStateListener(ActionStateListener l) {
	}

	/**
	 * Tracks focus changes and repaints the toolbar when its window is deactivated.
	 */
	private class Listener implements PropertyChangeListener, WindowListener {
		@Override
		public void propertyChange(final PropertyChangeEvent evt) {
			if ("focusOwner".equals(evt.getPropertyName()) && (evt.getNewValue() != null) && 
			    (evt.getNewValue() instanceof Component)) {}
		}

		@Override
		public void windowOpened(final WindowEvent e) {
		}

		@Override
		public void windowClosing(final WindowEvent e) {
		}

		@Override
		public void windowClosed(final WindowEvent e) {
		}

		@Override
		public void windowIconified(final WindowEvent e) {
		}

		@Override
		public void windowDeiconified(final WindowEvent e) {
		}

		@Override
		public void windowActivated(final WindowEvent e) {
		}

		@Override
		public void windowDeactivated(final WindowEvent e) {
			// Repaints when the window loses activation so the background painters redraw.
			Swing_unified_toolbar.this.repaint();
		}
	} // end class Listener

	/**
	 * Keeps the left panel's width equal to the observed component's width.
	 */
	private class ComponentSyncListener extends ComponentAdapter {
		private void sync(final Component c) {
			// A width of 0 means the component has not been laid out yet, so nothing is synced.
			if (c.getWidth() == 0) {
				return;
			}

			final JComponent leftPanel = fLeftPanelBuilder.getPanel();

			// The preferred size is updated immediately and the height is kept. The actual setSize
			// is deferred with invokeLater so it runs after the current event, when layout has
			// settled.
			if (leftPanel.getPreferredSize().width != c.getWidth()) {
				leftPanel.setPreferredSize(new Swing_dimension(c.getWidth(), leftPanel.getPreferredSize().height));
			}

			if (leftPanel.getWidth() != c.getWidth()) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override public void run() {
						leftPanel.setSize(c.getWidth(), leftPanel.getHeight());
					}
				});
			}
		}

		@Override
		public void componentResized(final ComponentEvent e) {
		}

		@Override
		public void componentShown(final ComponentEvent e) {
		}
	}

	/**
	 * ########## Test ##########.
	 */
	public static void main(final String[] args) {
		// Demo: one entry in each area, including a filter field on the right, laid out in a frame
		// above a scrolling table.
		Swing.swing_initialize();

		final Swing_frame             f    = new Swing_frame("Unified Toolbar Demo");
		final Swing_unified_toolbar tb   = new Swing_unified_toolbar();
		final OldInButton              send = new OldInButton("N");
		send.setOpaque(false);
		send.setFocusPainted(false);
		send.setContentAreaFilled(false);

		final OldInButton left = new OldInButton("D");
		left.setOpaque(false);
		left.setFocusPainted(false);
		left.setContentAreaFilled(false);
		tb.addComponentToLeft(send, 16, "New Note");
		tb.addComponentToCenter(left, 16, "Delete");
		tb.addComponentToRight(new Swing_filter_field(), 16, "Search");
		// the entries are laid out (and the toolbar shown) by refresh(), as the application window does
		tb.refresh();

		f.setToolBar(tb);

		final Swing_table table = new Swing_table();
		f.getRootPane()
		 .getContentPane()
		 .add(new JScrollPane(table));

		f.setSize(640, 480);
		f.setVisible(true);
	}

	// Lets the window be dragged by its toolbar.
	private void enableDragWindow() {
		// Moves the window by the mouse movement since the last event, measured in screen
		// coordinates so moving the window does not distort the deltas.
		class DragListener extends MouseAdapter {
			private final Component mover;
			private Point           last_pos;

			public DragListener(Component mover) {
				this.mover = mover;
			}

			/**
			 * Records the press position; mouseDragged() needs it as its reference point.
			 */
			@Override public void mousePressed(MouseEvent e) {
				last_pos = e.getLocationOnScreen();
			}

			@Override public void mouseDragged(MouseEvent e) {
				// Drags only with the left button, and only after a press was seen. Pressing at
				// (100,100) and dragging to (110,95) moves the window by +10, -5. last_pos is then
				// reset so the next delta is incremental.
				if ((last_pos != null) && SwingUtilities.isLeftMouseButton(e)) {
					int    delta_x  = e.getXOnScreen() - last_pos.x;
					int    delta_y  = e.getYOnScreen() - last_pos.y;
					Window w        = SwingUtilities.windowForComponent(mover);
					Point  location = w.getLocation();
					location.x += delta_x;
					location.y += delta_y;
					w.setLocation(location.x, location.y);
					last_pos = e.getLocationOnScreen();
				}
			}
		}

		// The listener is attached to the toolbar itself, so drags that start on child components
		// are not seen by it.
		DragListener drag_listener = new DragListener(this);
		addMouseListener(drag_listener);
		addMouseMotionListener(drag_listener);
	}

	/**
	 * A toolbar entry, backed either by an action or by a component.
	 */
	private static class ComponentElement {
		/**
		 * name comes from Action.NAME or from the caller; alignment is a SwingConstants value read
		 * by refresh().
		 */
		public final String           name;

		public final int              alignment;

		private final Action          action;

		private final JComponent swingComponent;

		/**
		 * Creates a new ComponentElement object.
		 */
		public ComponentElement(final Action action) {
			// Requires "__alignment__" to be set; the addAction() methods ensure this before
			// creating the element.
			this((String) action.getValue(Action.NAME), 
			     ((Integer) action.getValue("__alignment__")).intValue(), 
			     action, null);
		}

		/**
		 * Creates a new ComponentElement object.
		 */
		public ComponentElement(final String name, final int alignment, 
		                        final JComponent swingComponent) {
			this(name, alignment, null, swingComponent);
		}

		/**
		 * Creates a new ComponentElement object.
		 */
		private ComponentElement(final String name, final int alignment, 
		                         final Action action, final JComponent swingComponent) {
			this.name           = name;
			this.alignment      = alignment;
			this.action         = action;
			this.swingComponent = swingComponent;
		}

		/**
		 * For action entries a new component is built on each call; for component entries the same
		 * instance is returned each time.
		 */
		public JComponent getComponent() {
			if (action != null) {
				return createComponentForAction(action);
			} else {
				return swingComponent;
			}
		}

		public boolean isActionList() {
			return action instanceof Swing_action_list;
		}

		/**
		 * Returns a read-only copy of the list, so later merges do not change a list already
		 * handed out.
		 */
		public List<Action> getActionList() {
			if (isActionList() == false) {
				throw new IllegalStateException();
			}

			return Collections.unmodifiableList(new ArrayList<Action>((Swing_action_list) action));
		}

		/**
		 * Adds to the action's own list, changing the Swing_action_list that callers passed in.
		 */
		public void addAction(final Action a) {
			if (isActionList() == false) {
				throw new IllegalStateException();
			}

			((Swing_action_list) action).add(a);
		}

		private JComponent createComponentForAction(final Action a) {
			JComponent panel;

			// A group becomes one horizontal panel of buttons, named and tagged with the group's
			// action command. A single action becomes a single button from the factory.
			if (a instanceof Swing_action_list) {
				panel = new Swing_panel();
				panel.putClientProperty("ActionCommandKey", 
				    ((Swing_action_list) a).getActionCommand());
				panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
				panel.setOpaque(false);
				panel.setName(((Swing_action_list) a).getActionCommand());

				// Null or "revision" actions in the group are skipped.
				for (int i = 0; i < ((Swing_action_list) a).size(); i++) {
					final Action member = ((Swing_action_list) a).get(i);

					if ((member != null) && (Swing_unified_toolbar.invalidAction(member)) == false) {
						final AbstractButton b;

						if (member instanceof Swing_action_list) {
							// A nested group becomes a drop-down button whose click opens a popup
							// of that group's actions.
							final OldInButton dropDownButton = new OldInButton(member);
							b = Swing_action_factory.getInstance()
										.configureDropDownButton(dropDownButton);
							final int topFixedCount    = Types.decodeInt(member.getValue("topFixedCount"), 0);
							final int bottomFixedCount = Types.decodeInt(member.getValue("bottomFixedCount"), 0);
							b.addActionListener(new Swing_action_factory.PopupHandler(b, (Swing_action_list) member));
						} else {
							b = Swing_action_factory.getInstance()
										.createButton(member);
						}

						// Only "cmd_new" puts its text left of the icon; all other buttons put it
						// to the right. Both use a gap of 3.
						if ("cmd_new".equals(member.getValue(Action.ACTION_COMMAND_KEY))) {
							b.setHorizontalTextPosition(SwingConstants.LEFT);
							b.setIconTextGap(3);
						} else {
							b.setHorizontalTextPosition(SwingConstants.RIGHT);
							b.setIconTextGap(3);
						}

						if (SystemUtil.is_mac()) {
							// On macOS buttons form one segmented control. For a group of 3 the
							// indices give LEFT, CENTER, RIGHT; for a group of 2, LEFT then RIGHT
							// with the flag true; a single member gets the plain UI. The index
							// counts skipped members too.
							if ((i == 0) && (((Swing_action_list) a).size() > 1)) {
								b.setUI(new OSXUnifiedButtonUI(OSXUnifiedButtonUI.CompoundButtonType.LEFT));
							} else if ((i == (((Swing_action_list) a).size() - 1)) && (((Swing_action_list) a).size() > 1)) {
								b.setUI(new OSXUnifiedButtonUI(OSXUnifiedButtonUI.CompoundButtonType.RIGHT, 
								    ((Swing_action_list) a).size() == 2));
							} else if (((Swing_action_list) a).size() > 1) {
								b.setUI(new OSXUnifiedButtonUI(OSXUnifiedButtonUI.CompoundButtonType.CENTER, 
								    true));
							} else {
								b.setUI(new OSXUnifiedButtonUI());
							}
						}

						panel.add(b);
					} else {
						continue;
					}
				}
			} else {
				panel = Swing_action_factory.getInstance().createButton(a);
			}

			return panel;
		}
	}
}
