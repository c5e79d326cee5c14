/*
 * Lays out a swappable content area with a button bar docked on one side; the bar, its padding and
 * its separator are built lazily, and the bar pane stays hidden until the first button arrives.
 * Every addButton overload ends in the three-argument version, which places the button, indexes it
 * by action command and routes its clicks to fireActionPerformed. That method calls the
 * buttonPressed hook, then re-issues the event from this panel to the registered ActionListeners.
 * A chosen default button is bound to the root pane as soon as one is reachable.
 */
package fad.swingXt.dialog;

import fad.swingXt.Swing;
import fad.swingXt.Swing_button;
import fad.swingXt.Swing_insets;
import fad.swingXt.Swing_panel;
import fad.swingXt.widget.ButtonBarPanel_modern;
import fad.util.Assert;
import fad.util.SystemUtil;

import info.clearthought.layout.TableLayout;

import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public class ButtonAreaPanel extends Swing_panel
		implements HierarchyListener, ButtonAreaContainer {

	/**
	 * Straight copies of SwingConstants values; the layout code only compares location against
	 * NORTH, SOUTH, EAST and WEST.
	 */
	public static final int LEFT = SwingConstants.LEFT;
	public static final int RIGHT = SwingConstants.RIGHT;
	public static final int TOP = SwingConstants.TOP;
	public static final int BOTTOM = SwingConstants.BOTTOM;
	public static final int NORTH = SwingConstants.NORTH;
	public static final int SOUTH = SwingConstants.SOUTH;
	public static final int EAST = SwingConstants.EAST;
	public static final int WEST = SwingConstants.WEST;

	private ButtonBarPanel_modern buttonBar;
	private JComponent contentArea;
	private JPanel buttonBarPane;
	private int alignment = 4;
	/**
	 * 0 for a horizontal bar, 1 for a vertical one; the bar reads it only when constructed, so
	 * createUI sets it before first calling getButtonBarPane.
	 */
	private int bOrientation = 0;
	private int location = SOUTH;
	private JButton defaultButton = null;

	/**
	 * Action command to button, used by getButton and getButtonCount; a later button with the same
	 * command replaces the earlier entry here, though both stay in the bar.
	 */
	private final HashMap buttons = new HashMap();
	private JSeparator separator;

	private ActionEvent lastActionEvent = null;

	/**
	 * Assigned inside getButtonBarPane, which createUI always calls, so
	 * setButtonBarSeparatorVisible can use it after construction.
	 */
	private TableLayout tableLayout;

	/**
	 * 
	 * Construct a default button area pane. The button bar is placed at the
	 * bottom.
	 * 
	 */
	public ButtonAreaPanel() {
		this(SOUTH, 4);
	}

	/**
	 * 
	 * Construct button area pane with position and alignment.
	 * 
	 * @param location
	 *            the button area position.
	 * @param alignment
	 *            the button bar alignment.
	 */
	public ButtonAreaPanel(int location, int alignment) {
		// No insets and no gaps, and hidemode 2 lets the hidden button bar pane shrink to zero
		// size until a button is added.
		setLayout(new MigLayout("novisualpadding, ins 0, gap 0, hidemode 2"));
		this.location = location;
		this.alignment = alignment;
		createUI();
	}

	public void addGap(int width) {
		getButtonBar().addGap(width);
	}

	public void addGap() {
		getButtonBar().addGap();
	}

	public void addUnrelatedGap() {
		getButtonBar().addUnrelatedGap();
	}

	public void addNotify() {
		super.addNotify();
		// A root pane may only now be reachable, so a default button chosen before attachment is
		// bound here.
		registerDefaultButton();
	}

	public void addFiller() {
		getButtonBar().addFiller();
	}

	protected JSeparator getSeparator() {
		if (separator == null) {
			separator = new JSeparator(JSeparator.HORIZONTAL);
		}
		return separator;
	}

	public JButton addButton(String id, String name, boolean isDefault, boolean isFixed) {
		Swing_button button = new Swing_button();
		button.setText(name);
		button.setActionCommand(id);
		// The id becomes the action command, which is both the lookup key for getButton and the
		// command carried by events this panel fires.
		return (JButton) addButton(button, isDefault, isFixed);
	}

	public int getButtonCount() {
		return buttons.size();
	}

	public void removeAllButtons() {
		getButtonBar().removeAllButtons();
	}

	public AbstractButton addButton(AbstractButton button, boolean isFixed) {
		return addButton(button, false, isFixed);
	}

	public JButton addButton(String command, String label, boolean isDefault) {
		JButton button = new JButton(label);
		button.setActionCommand(command);
		return (JButton) addButton(button, isDefault, false);
	}

	public AbstractButton addButton(AbstractButton button, boolean isDefault,
			boolean isFixed) {
		getButtonBarPane().setVisible(true);

		if (isFixed) {
			getButtonBar().addFixed(button);
		} else {
			getButtonBar().add(button);
		}

		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fireActionPerformed(e);
			}
		});
		buttons.put(button.getActionCommand(), button);

		// Only a JButton can be a root pane default, so isDefault has no effect for other button
		// kinds.
		if (isDefault && button instanceof JButton) {
			registerDefaultButton((JButton) button);
		}

		if (buttons.size() > 0) {
			this.revalidate();
		}
		return button;
	}

	public void registerDefaultButton(JButton button) {
		defaultButton = button;
		registerDefaultButton();
	}

	public void registerDefaultButton() {
		// Does nothing until a default button is set and this panel sits under a root pane;
		// addNotify retries after attachment.
		if (defaultButton == null)
			return;

		JRootPane rootpane = SwingUtilities.getRootPane(this);
		if (rootpane == null)
			return;
		rootpane.setDefaultButton(defaultButton);
	}

	public AbstractButton getButton(String command) {
		return (AbstractButton) buttons.get(command);
	}

	public void addActionListener(ActionListener l) {
		listenerList.add(ActionListener.class, l);
	}

	public void removeActionListener(ActionListener l) {
		listenerList.remove(ActionListener.class, l);
	}

	public ActionListener[] getActionListeners() {
		return getListeners(ActionListener.class);
	}

	private void _setContentPane(Container contentPane) {
		// Passing the current content is a no-op; the argument must be a JComponent or the cast
		// below throws.
		if (contentArea == contentPane)
			return;

		// remove old content area
		if (contentArea != null)
			content_panel_wrapper.remove(contentArea);

		contentArea = (JComponent) contentPane;
		content_panel_wrapper.add(contentArea, "dock center");

		Swing.revalidate_component(contentPane);
	}

	public void setContentPane(Container contentPane) {
		_setContentPane(contentPane);
	}

	public Container getContentPane() {
		return contentArea;
	}

	protected ButtonBarPanel_modern getButtonBar() {
		if (buttonBar != null)
			return buttonBar;

		// create button bar
		buttonBar = new ButtonBarPanel_modern(bOrientation, alignment);

		int top = 0;
		int bottom = 0;
		int left = 0;
		int right = 0;
		// Padding depends on the bar's side, e.g. SOUTH on a Mac gives top 11, left 5, bottom 15,
		// right 5, elsewhere bottom 11; any other location value gets none.
		switch (location) {
		case NORTH:
			top = 11;
			bottom = 11;
			break;
		case SOUTH:
			top = 11;
			left = 5;
			right = 5;
			if (SystemUtil.is_mac()) {
				bottom = 15;
			} else {
				bottom = 11;
			}
			break;
		case EAST:
			left = 11;
			break;
		case WEST:
			right = 11;
			break;
		}
		buttonBar.setBorder(new EmptyBorder(Swing_insets.create(new Insets(
				top, left, bottom, right))));

		return buttonBar;
	}

	protected JPanel getButtonBarPane() {
		if (buttonBarPane != null)
			return buttonBarPane;

		double[][] size = {
				{ TableLayout.FILL },
				{ TableLayout.PREFERRED, TableLayout.FILL,
						TableLayout.PREFERRED } };

		buttonBarPane = (new Swing_panel(tableLayout = new TableLayout(size)));
		buttonBarPane.add(getButtonBar(), "0, 1");

		// Side bars get no separator; SOUTH puts it in row 0 above the bar and every other
		// location in row 2 below.
		if (location != WEST && location != EAST) {
			separator = getSeparator();
			separator.setMinimumSize(separator.getPreferredSize());
			separator.setMaximumSize(separator.getPreferredSize());
			if (location == SOUTH) {
				buttonBarPane.add(separator, "0, 0");
			} else
				buttonBarPane.add(separator, "0, 2");
		}
		return buttonBarPane;
	}

	Swing_panel content_panel_wrapper;

	private void createUI() {

		MigLayout inner_layout = new MigLayout(
				"novisualpadding, fill, ins 0, hidemode 2", "[grow]", "[grow]");
		content_panel_wrapper = new Swing_panel(inner_layout);

		addHierarchyListener(this);

		content_panel_wrapper.setOpaque(false);

		this.setOpaque(true);
		this.setBackground(Swing.panel_background());
		/* layout the dialog */
		add(content_panel_wrapper, "dock center");
		setContentPane(createContentPanel());

		// vertical button bar for side locations, horizontal otherwise
		if (location == WEST || location == EAST) {
			bOrientation = 1;
		} else {
			bOrientation = 0;
		}

		// Kept hidden until addButton shows it, so a panel without buttons shows no bar or
		// separator.
		getButtonBarPane().setVisible(false);

		if (location == NORTH) {
			add(getButtonBarPane(), "dock north");
		} else if (location == SOUTH) {
			add(getButtonBarPane(), "dock south");
		} else if (location == EAST) {
			add(getButtonBarPane(), "dock east");
		} else if (location == WEST) {
			add(getButtonBarPane(), "dock west");
		}

	}

	private JComponent createContentPanel() {
		return new Swing_panel();
	}

	public void hierarchyChanged(HierarchyEvent e) {
		if ((e.getChangeFlags() & ~HierarchyEvent.ANCESTOR_MOVED
				& ~HierarchyEvent.ANCESTOR_RESIZED) == 0)
			return;
	}

	/**
	 * Empty hook called with the button's own event before any listener is notified; overriding it
	 * lets a subclass react first.
	 */
	protected void buttonPressed(ActionEvent ev) {
	}

	/**
	 * Returns the lastActionEvent.
	 * 
	 * @return ActionEvent
	 */
	public ActionEvent getLastActionEvent() {
		return lastActionEvent;
	}

	/**
	 * Sets the lastActionEvent.
	 * 
	 * @param lastActionEvent
	 *            The lastActionEvent to set
	 */
	public void setLastActionEvent(ActionEvent lastActionEvent) {
		this.lastActionEvent = lastActionEvent;
	}

	public void fireActionPerformed(ActionEvent ev) {

		// Swing listener lists alternate class and listener entries; the instanceof test skips the
		// class entries.
		Object[] listeners = listenerList.getListenerList();
		String command = ev.getActionCommand();

		buttonPressed(ev);

		// Rebuilt with this panel as source, keeping the command and modifiers, so listeners see
		// the panel rather than the button.
		ev = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command,
				ev.getModifiers());

		setLastActionEvent(ev);

		// Walking from the end notifies the most recently added listener first.
		int i = listeners.length - 1;
		while (i >= 0) {
			// A throwing listener is reported through Assert.debug and the remaining listeners are
			// still called.
			try {
				if (listeners[i] instanceof ActionListener)
					((ActionListener) listeners[i]).actionPerformed(ev);
			} catch (Throwable ex) {
				Assert.debug(ex);
			}
			i--;
		}
	}

	public AbstractButton addButton(AbstractButton button) {
		return addButton(button, false);
	}

	/**
	 * Sets the separator's row to its preferred height or to 0; the row index matches where
	 * getButtonBarPane put the separator.
	 */
	public void setButtonBarSeparatorVisible(boolean visible) {
		if (location == SOUTH) {
			tableLayout.setRow(0, visible ? TableLayout.PREFERRED : 0);
		} else
			tableLayout.setRow(2, visible ? TableLayout.PREFERRED : 0);
	}
}
