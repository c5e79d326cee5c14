package fad.swingXt;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.MenuComponent;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JTextArea;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.EditorKit;
import javax.swing.text.StyleContext;

import com.apple.eawt.FullScreenListener;
import com.formdev.flatlaf.util.UIScale;

import fad.swingXt.html.Swing_html_editor_kit;
import fad.swingXt.plaf.Swing_laf_addon_registry;
import fad.util.Assert;
import fad.util.SystemUtil;
import managed_data.Managed_swing_canvas;

/**
 * Static helpers for Swing: scaling for HiDPI screens, thread hand-over to the event dispatch
 * thread, component tree searches, window placement and a few shared colors and fonts.
 */
public final class Swing {

	public static final Color TRANSPARENT_COLOR = new Color(0, 0, 0, 0);

	private static final String FULLSCREEN_LISTENERS = "Swing.fullscreen_listeners";
	private static final String BUSY_LABEL = "Swing.busy_label";
	private static boolean initialized = false;
	private static final Random random = new Random();

	private Swing() {
	}

	/** Thrown when a window can not be switched to or watched for full screen mode. */
	public static class Fullscreen_exception extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public Fullscreen_exception(String message) {
			super(message);
		}
	}

	/** The shared fonts of the look and feel. */
	public static final class Fonts {
		private Fonts() {
		}

		public static Font label() {
			Font f = UIManager.getFont("Label.font");
			return f != null ? f : new Font(Font.DIALOG, Font.PLAIN, scale(12));
		}
	}

	/**
	 * A marker event: when the event queue dispatches it, it notes whether other events are still
	 * queued and wakes up the threads waiting on it.
	 */
	public static class NotifyingEvent extends AWTEvent implements ActiveEvent {
		private static final long serialVersionUID = 1L;
		private boolean dispatched = false;
		private boolean qEmpty = false;

		public NotifyingEvent(Object source) {
			super(source, ActionEvent.ACTION_PERFORMED);
		}

		public synchronized boolean isDispatched() {
			return dispatched;
		}

		public synchronized boolean isEventQEmpty() {
			return qEmpty;
		}

		@Override
		public void dispatch() {
			EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
			synchronized (this) {
				qEmpty = q.peekEvent() == null;
				dispatched = true;
				notifyAll();
			}
		}
	}

	// ---------------------------------------------------------------- start

	/**
	 * Sets the system properties Swing reads once at its start: text anti-aliasing and the mac
	 * menu bar.
	 */
	public static void emplace_swing_system_properties() {
		System.setProperty("awt.useSystemAAFontSettings", System.getProperty("awt.useSystemAAFontSettings", "on"));
		System.setProperty("swing.aatext", "true");
		if (SystemUtil.is_mac()) {
			System.setProperty("apple.laf.useScreenMenuBar", "true");
			System.setProperty("apple.awt.application.appearance", "system");
		}
	}

	/**
	 * Runs once: the look and feel (FlatLaf unless one is set by "swing.defaultlaf") and the
	 * component addons of the registry for it.
	 */
	public static synchronized void swing_initialize() {
		if (initialized)
			return;
		initialized = true;
		emplace_swing_system_properties();
		if (is_awt_headless())
			return;
		try {
			if (System.getProperty("swing.defaultlaf") == null)
				UIManager.setLookAndFeel(new com.formdev.flatlaf.FlatLightLaf());
			Swing_laf_addon_registry.addon();
		} catch (Exception e) {
			Assert.debug(e);
		}
	}

	public static boolean is_awt_headless() {
		return GraphicsEnvironment.isHeadless();
	}

	// ---------------------------------------------------------------- threads

	/**
	 * Runs r now on the event dispatch thread; elsewhere queues it there and returns at once (the
	 * caller never waits for the EDT: it may hold a lock the EDT needs).
	 */
	public static void dispatch_to_edt(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		SwingUtilities.invokeLater(r);
	}

	public static void invoke_later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	/** Reports a call made off the event dispatch thread. */
	public static void check_edt_thread() {
		if (!SwingUtilities.isEventDispatchThread() && !is_awt_headless())
			Assert.debug(new IllegalStateException("Swing call outside of the event dispatch thread: "
					+ Thread.currentThread().getName()));
	}

	/**
	 * On the event dispatch thread: dispatches the events waiting in the queue (or pauses briefly
	 * when there are none), so a caller that loops there keeps the program responsive. Elsewhere it
	 * waits until the events queued so far are dispatched.
	 */
	public static void dispatch_pending_events(EventQueue queue) {
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(() -> {
				});
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (java.lang.reflect.InvocationTargetException e) {
			}
			return;
		}
		boolean any = false;
		try {
			while (queue.peekEvent() != null) {
				any = true;
				AWTEvent event = queue.getNextEvent();
				Object src = event.getSource();
				if (event instanceof ActiveEvent)
					((ActiveEvent) event).dispatch();
				else if (src instanceof Component)
					((Component) src).dispatchEvent(event);
				else if (src instanceof MenuComponent)
					((MenuComponent) src).dispatchEvent(event);
			}
			if (!any)
				Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ---------------------------------------------------------------- scaling

	/** True when the JDK scales for the screen itself (then the program draws in user pixels). */
	public static boolean is_jdk_managed_hidpi() {
		return UIScale.isSystemScalingEnabled();
	}

	public static float scale_factor() {
		return UIScale.getUserScaleFactor();
	}

	public static int scale(int value) {
		return UIScale.scale(value);
	}

	public static int scale(double value) {
		return Math.round(UIScale.scale((float) value));
	}

	public static int scaleFontSize(int size) {
		return scale(size);
	}

	/** Scales every pixel size written as "12px" in the text, e.g. to "24px" at twice the size. */
	public static String scale_px(String text) {
		return scale_regex_group("([0-9]+)px", text, "%spx");
	}

	/**
	 * Replaces each match of regex in value by format filled with the scaled number of the match's
	 * first group.
	 */
	public static String scale_regex_group(String regex, String value, String format) {
		if (value == null || value.isEmpty())
			return value;
		Matcher m = Pattern.compile(regex).matcher(value);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String replacement;
			try {
				replacement = String.format(format, scale(Integer.parseInt(m.group(1))));
			} catch (NumberFormatException e) {
				replacement = m.group();
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public static Swing_insets insets(int top, int left, int bottom, int right) {
		return new Swing_insets(top, left, bottom, right);
	}

	public static Dimension size(int width, int height) {
		return new Swing_dimension(width, height);
	}

	/** The rectangle with its size scaled, its location kept. */
	public static Rectangle size(Rectangle r) {
		return new Rectangle(r.x, r.y, scale(r.width), scale(r.height));
	}

	public static int default_hgap() {
		return scale(5);
	}

	public static int default_vgap() {
		return scale(5);
	}

	// ---------------------------------------------------------------- fonts, colors, painting

	/** The font with the fallbacks of the platform for glyphs it lacks. */
	public static Font update_font(Font font) {
		if (font == null)
			return null;
		Font f = StyleContext.getDefaultStyleContext().getFont(font.getFamily(), font.getStyle(), font.getSize());
		return font.getSize2D() != f.getSize2D() ? f.deriveFont(font.getSize2D()) : f;
	}

	public static Font label_font() {
		return Fonts.label();
	}

	public static Color label_disabled_foreground() {
		Color c = UIManager.getColor("Label.disabledForeground");
		return c != null ? c : Color.GRAY;
	}

	public static Color panel_background() {
		Color c = UIManager.getColor("Panel.background");
		return c != null ? c : new Color(238, 238, 238);
	}

	public static Color getRandomColor() {
		return new Color(random.nextInt(256), random.nextInt(256), random.nextInt(256));
	}

	/** A light color mixed from a random one and the given one (white without one). */
	public static Color getRandomPastelColor(Color mix) {
		int r = random.nextInt(256), g = random.nextInt(256), b = random.nextInt(256);
		Color m = mix != null ? mix : Color.WHITE;
		return new Color((r + m.getRed()) / 2, (g + m.getGreen()) / 2, (b + m.getBlue()) / 2);
	}

	public static void setup_text_anti_aliasing(Graphics g) {
		if (g instanceof Graphics2D) {
			Graphics2D g2 = (Graphics2D) g;
			Object hints = Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
			if (hints instanceof java.util.Map)
				g2.addRenderingHints((java.util.Map<?, ?>) hints);
			else
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}
	}

	public static void apply_rendering_hints(Graphics g) {
		if (g instanceof Graphics2D) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			setup_text_anti_aliasing(g2);
		}
	}

	/** Lets the label draw its text with the desktop's anti-aliasing. */
	public static void set_anti_aliasing_type(JComponent c) {
		c.putClientProperty(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		c.putClientProperty(RenderingHints.KEY_TEXT_LCD_CONTRAST, 140);
	}

	/** True when the text is HTML already: it starts with html or holds a tag. */
	public static boolean html_available(String text) {
		if (text == null)
			return false;
		String t = text.trim().toLowerCase();
		return t.startsWith("<html") || Pattern.compile("<[a-z][a-z0-9]*(\\s[^>]*)?/?>").matcher(t).find();
	}

	public static EditorKit html_editor_kit() {
		return new Swing_html_editor_kit();
	}

	/** Makes the editor pane look and behave as a label: not editable, no border, see-through. */
	public static void textComponentAsLabel(JEditorPane pane) {
		pane.setEditable(false);
		pane.setFocusable(false);
		pane.setOpaque(false);
		pane.setBorder(null);
		pane.setBackground(TRANSPARENT_COLOR);
		pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		pane.setFont(Fonts.label());
	}

	/** Tab and shift-tab move the focus out of the text area instead of inserting a tab. */
	public static void transferFocusPatch(JTextArea area) {
		area.setFocusTraversalKeys(java.awt.KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		area.setFocusTraversalKeys(java.awt.KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
	}

	public static void attachDialogBorder(JComponent c) {
		if (c != null)
			c.setBorder(BorderFactory.createEmptyBorder(scale(12), scale(12), scale(12), scale(12)));
	}

	/**
	 * Shows or hides a busy animation over the component: a component with a border layout gets a
	 * busy label in its center, every component a wait cursor.
	 */
	public static void setBusyAnimationVisible(JComponent c, boolean visible) {
		Swing_busy_label label = (Swing_busy_label) c.getClientProperty(BUSY_LABEL);
		if (visible) {
			c.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
			if (c.getLayout() instanceof java.awt.BorderLayout && label == null) {
				label = new Swing_busy_label();
				label.setHorizontalAlignment(JLabel.CENTER);
				c.putClientProperty(BUSY_LABEL + ".center",
						((java.awt.BorderLayout) c.getLayout()).getLayoutComponent(java.awt.BorderLayout.CENTER));
				c.putClientProperty(BUSY_LABEL, label);
				c.add(label, java.awt.BorderLayout.CENTER);
				label.setBusy(true);
				revalidate_component(c);
			}
		} else {
			c.setCursor(null);
			if (label != null) {
				label.setBusy(false);
				c.putClientProperty(BUSY_LABEL, null);
				c.remove(label);
				Component center = (Component) c.getClientProperty(BUSY_LABEL + ".center");
				c.putClientProperty(BUSY_LABEL + ".center", null);
				if (center != null && center.getParent() == c && c.getLayout() instanceof java.awt.BorderLayout)
					((java.awt.BorderLayout) c.getLayout()).addLayoutComponent(center, java.awt.BorderLayout.CENTER);
				revalidate_component(c);
			}
		}
	}

	// ---------------------------------------------------------------- layout

	public static GridBagConstraints makeGBC(int x) {
		return makeGBC(x, 0, GridBagConstraints.BOTH);
	}

	public static GridBagConstraints makeGBC(int x, int y, int fill) {
		return makeGBC(x, y, GridBagConstraints.CENTER, fill);
	}

	public static GridBagConstraints makeGBC(int x, int y, int anchor, int fill) {
		return makeGBC(x, y, anchor, fill, new Insets(0, 0, 0, 0));
	}

	public static GridBagConstraints makeGBC(int x, int y, int anchor, int fill, Insets insets) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = x;
		c.gridy = y;
		c.anchor = anchor;
		c.fill = fill;
		c.insets = insets;
		return c;
	}

	public static void revalidate_component(Component c) {
		if (c == null)
			return;
		c.invalidate();
		// lay out from the validate root, so the ancestors take the component's new size too
		Component root = c;
		while (root.getParent() != null && !(root instanceof Container k && k.isValidateRoot()))
			root = root.getParent();
		root.validate();
		c.repaint();
	}

	/** Lays the component out again and hands it on once it is laid out. */
	public static void revalidate_component(Container c, Consumer<Container> done) {
		revalidate_component(c);
		if (done != null)
			done.accept(c);
	}

	/** Takes the component out of its parent and returns it. */
	public static Component detach(Container c) {
		if (c != null && c.getParent() != null)
			c.getParent().remove(c);
		return c;
	}

	public static int count(Container c) {
		return c == null ? 0 : c.getComponentCount();
	}

	public static Component first_child(Container c) {
		return count(c) == 0 ? null : c.getComponent(0);
	}

	// ---------------------------------------------------------------- component tree

	/** The window holding the component; a popup menu leads on to the component that opened it. */
	public static Window window_ancestor(Component c) {
		return (Window) ancestor(c, x -> x instanceof Window);
	}

	/** The nearest overlay dialog holding the component, else its window. */
	public static Container window_or_overlay_ancestor(Component c) {
		return ancestor(c, x -> x instanceof Swing_overlay_dialog || x instanceof Window);
	}

	/** The nearest document canvas holding the component, else its window. */
	public static Container window_or_canvas_ancestor(Component c) {
		return ancestor(c, x -> x instanceof Managed_swing_canvas || x instanceof Window);
	}

	/**
	 * The component itself or its nearest parent that the test accepts; a popup menu leads on to
	 * the component that opened it.
	 */
	public static Container ancestor(Component c, Function<Container, Boolean> test) {
		Component p = c;
		while (p != null) {
			if (p instanceof Container && Boolean.TRUE.equals(test.apply((Container) p)))
				return (Container) p;
			if (p instanceof JPopupMenu && ((JPopupMenu) p).getInvoker() != null)
				p = ((JPopupMenu) p).getInvoker();
			else
				p = p.getParent();
		}
		return null;
	}

	/** The first component under the container (depth first) that the test accepts. */
	public static Component descendant(Container c, Predicate<Component> test) {
		if (c == null)
			return null;
		for (Component child : children(c)) {
			if (test.test(child))
				return child;
			if (child instanceof Container) {
				Component found = descendant((Container) child, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	public static Collection<? extends Component> descendants(Container c, Predicate<Component> test) {
		List<Component> result = new ArrayList<>();
		collect(c, test, result);
		return result;
	}

	private static void collect(Container c, Predicate<Component> test, List<Component> result) {
		if (c == null)
			return;
		for (Component child : children(c)) {
			if (test.test(child))
				result.add(child);
			if (child instanceof Container)
				collect((Container) child, test, result);
		}
	}

	/** The children, with the owned windows for a window. */
	private static List<Component> children(Container c) {
		List<Component> list = new ArrayList<>(List.of(c.getComponents()));
		if (c instanceof Window)
			list.addAll(List.of(((Window) c).getOwnedWindows()));
		return list;
	}

	/** All components of the class under the component, the component itself included. */
	@SuppressWarnings("unchecked")
	public static <T> List<T> components_by_class(Component c, Class<T> cls) {
		List<T> result = new ArrayList<>();
		if (c == null)
			return result;
		if (cls.isInstance(c))
			result.add((T) c);
		if (c instanceof Container)
			for (Component found : descendants((Container) c, cls::isInstance))
				result.add((T) found);
		return result;
	}

	public static <T> T find(Component c, Class<T> cls) {
		List<T> all = components_by_class(c, cls);
		return all.isEmpty() ? null : all.get(0);
	}

	public static Swing_table find_swing_table(JComponent c) {
		return find(c, Swing_table.class);
	}

	public static JRootPane root_pane(Window w) {
		if (w instanceof RootPaneContainer)
			return ((RootPaneContainer) w).getRootPane();
		return SwingUtilities.getRootPane(w);
	}

	public static boolean isParentWindowFocused(JComponent c) {
		Window w = window_ancestor(c);
		return w != null && w.isFocused();
	}

	/** A button that opens the popup menu under itself. */
	public static JButton getPopupButton(JPopupMenu menu) {
		JButton button = new JButton("\u25BE");
		button.addActionListener(e -> menu.show(button, 0, button.getHeight()));
		return button;
	}

	// ---------------------------------------------------------------- windows and screens

	public static Rectangle main_screen_bounds() {
		if (is_awt_headless())
			return new Rectangle(0, 0, 1280, 800);
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getDefaultConfiguration().getBounds();
	}

	/** The usable bounds (without task bar and menu bar) of the screen that holds the point. */
	private static Rectangle usable_bounds(int x, int y) {
		if (is_awt_headless())
			return main_screen_bounds();
		for (var device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
			GraphicsConfiguration gc = device.getDefaultConfiguration();
			if (gc.getBounds().contains(x, y))
				return usable(gc);
		}
		return usable(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration());
	}

	private static Rectangle usable(GraphicsConfiguration gc) {
		Rectangle b = new Rectangle(gc.getBounds());
		Insets in = Toolkit.getDefaultToolkit().getScreenInsets(gc);
		b.x += in.left;
		b.y += in.top;
		b.width -= in.left + in.right;
		b.height -= in.top + in.bottom;
		return b;
	}

	/** Shrinks and moves the rectangle in place so it lies on its screen. */
	public static void fit_to_screen(Rectangle r) {
		Rectangle screen = usable_bounds(r.x + r.width / 2, r.y + r.height / 2);
		r.width = Math.min(r.width, screen.width);
		r.height = Math.min(r.height, screen.height);
		if (r.x + r.width > screen.x + screen.width)
			r.x = screen.x + screen.width - r.width;
		if (r.y + r.height > screen.y + screen.height)
			r.y = screen.y + screen.height - r.height;
		r.x = Math.max(r.x, screen.x);
		r.y = Math.max(r.y, screen.y);
	}

	/** Centers the window over its owner, or on the screen without a visible owner. */
	public static void center(Window w) {
		Window owner = w.getOwner();
		if (owner != null && owner.isShowing())
			center(w, owner);
		else
			centerOnScreen(w);
	}

	public static void center(Window w, Component parent) {
		if (parent == null || !parent.isShowing()) {
			centerOnScreen(w);
			return;
		}
		w.setLocationRelativeTo(parent);
		Rectangle r = w.getBounds();
		fit_to_screen(r);
		w.setLocation(r.x, r.y);
	}

	public static void centerOnScreen(Window w) {
		Rectangle screen = usable_bounds(w.getX(), w.getY());
		w.setLocation(screen.x + (screen.width - w.getWidth()) / 2, screen.y + (screen.height - w.getHeight()) / 2);
	}

	// ---------------------------------------------------------------- full screen (mac)

	/**
	 * Lets the frame switch to the native full screen mode; only the mac has one, elsewhere this
	 * changes nothing.
	 */
	public static void fullscreen_enabled(Swing_frame frame, boolean enabled) {
		if (frame == null)
			throw new Fullscreen_exception("no frame for the full screen mode");
		if (SystemUtil.is_mac())
			frame.getRootPane().putClientProperty("apple.awt.fullscreenable", enabled);
	}

	/** Registers the listener for the frame's full screen changes. */
	@SuppressWarnings("unchecked")
	public static void add_fullscreen_listener(Swing_frame frame, FullScreenListener listener) {
		JRootPane root = frame.getRootPane();
		List<FullScreenListener> list = (List<FullScreenListener>) root.getClientProperty(FULLSCREEN_LISTENERS);
		if (list == null)
			root.putClientProperty(FULLSCREEN_LISTENERS, list = new ArrayList<>());
		if (!list.contains(listener))
			list.add(listener);
	}

	/** After a full screen change: the root pane takes the frame's new size. */
	public static void handle_fullscreen_resize(Swing_frame frame) {
		if (frame == null)
			return;
		JRootPane root = frame.getRootPane();
		Insets in = frame.getInsets();
		root.setBounds(in.left, in.top, frame.getWidth() - in.left - in.right, frame.getHeight() - in.top - in.bottom);
	}

	public static void update_root_pane(Swing_frame frame, JRootPane root) {
		if (root == null)
			return;
		root.revalidate();
		root.repaint();
		if (frame != null)
			frame.validate();
	}
}
