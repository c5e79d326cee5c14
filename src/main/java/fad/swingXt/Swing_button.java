package fad.swingXt;

import fad.swingXt.action.Swing_action;
import fad.swingXt.decorator.Paint_delegate;
import fad.swingXt.decorator.Paint_delegate_support;
import fad.swingXt.plaf.Swing_button_laf_addon;
import fad.swingXt.plaf.Swing_laf_addon_registry;
import fad.util.SystemUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.CellRendererPane;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * 
 * Swing_button is similar to JButton but lets its background and foreground painting be delegated to {@link Paint_delegate}s.
 * 
 * 
 * Tool bar buttons get a margin of 5,7,5,7 automatically.
 * 
 */
public class Swing_button extends JButton implements Paint_delegate_support {

	/**
	 * Handles foreground content painting of button. 
	 * 
	 */
	private final ForegroundButtonAdapter foregroundButtonAdapter = new ForegroundButtonAdapter();

	/**
	 * Handles background content painting of button. 
	 * 
	 */
	private final BackgroundButtonAdapter backgroundButtonAdapter = new BackgroundButtonAdapter();

	/**
	 * Delegate responsible from painting background content of button. This can be changed to customize the look of button.
	 * 
	 */
	private Paint_delegate<? extends Swing_button> backgroundPaintDelegate = backgroundButtonAdapter;

	/**
	 * Delegate responsible from painting foreground content of button. This can be changed to customize the look of button.
	 * 
	 */
	private Paint_delegate<? extends Swing_button> foregroundPaintDelegate = foregroundButtonAdapter;

	/**
	 *  color used with text when mouse moves over the component and button is enabled.
	 *  
	 */
	private Color rolloverForeground;

	/**
	 *  color used as background when mouse moves over the component and button is enabled. 
	 * 
	 */
	private Color rolloverBackground;

	/**
	 *  This is for JavaBean component. This id is used by UIDefaults to locate UI.
	 */
	public static final String UI_CLASS_ID = "ButtonUI"; //$NON-NLS-1$;

	/** This is for capturing events from JButton and relaying them to ForegroundButtonAdapter and BackgroundButtonAdapter **/
	private EventHandler eventHandler;

	static {
		// adds look and feel specific behavior (code) for Swing_button.
		Swing_laf_addon_registry.put_addon(new Swing_button_laf_addon());
	}

	/**
	 * Create button without text or icon.
	 * 
	 */
	public Swing_button() {
		// Every constructor must call init() exactly once; a second call would register the event
		// handler twice and run each listener twice.
		init();
	}

	/**
	 * Set icon and do not set focus painting when icon is set.
	 */
	@Override
	public void setIcon(Icon icon) {
		// Focus painting is turned off on any setIcon call, even with a null icon, and removing
		// the icon later does not turn it back on.
		setFocusPainted(false);
		super.setIcon(icon);
	}

	@Override
	protected void configurePropertiesFromAction(Action a) {
		super.configurePropertiesFromAction(a);
		if (a instanceof Swing_action) {
			Swing_action action = (Swing_action) a;
			action.getFace();
		}
	}

	/**
	 * Create button by accepting action
	 * 
	 * @param action
	 *            Action
	 */
	public Swing_button(Action action) {
		super(action);
		init();
	}

	/**
	 * Create button by accepting icon
	 * 
	 * @param icon
	 *            Icon
	 */
	public Swing_button(Icon icon) {
		super(icon);
		init();
	}

	/**
	 * Create button by accepting text and icon
	 * 
	 * @param text
	 *            String
	 * @param icon
	 *            Icon
	 */
	public Swing_button(String text, Icon icon) {
		super(text, icon);
		init();
	}

	/**
	 * Create button by accepting text
	 * 
	 * @param text
	 *            String
	 */
	public Swing_button(String text) {
		super(text);
		init();
	}

	/**
	 * This method should only be called once
	 */
	private void init() {

		setRequestFocusEnabled(true);

		setFocusable(true);

		// This listener mirrors client properties onto both adapters and applies the tool bar and
		// filter field margins.
		addPropertyChangeListener(getEventHandler());

		// This listener drives the rollover state and the hand cursor.
		addMouseListener(getEventHandler());

	}

	@Override
	public void setBorder(Border border) {
		super.setBorder(border);
	}

	@Override
	public Component add(Component comp) {
		return super.add(comp);
	}

	@Override
	public Component add(Component comp, int index) {
		return super.add(comp, index);
	}

	@Override
	public Component add(String name, Component comp) {
		return super.add(name, comp);
	}

	@Override
	public void setFont(Font font) {
		// The font is compared by identity, so only the exact Font instance from UIManager is
		// skipped; an equal copy is still applied.
		if (SystemUtil.is_mac() && UIManager.get("IconButton.font") == font && getIcon() == null) {
			// on Mac the IconButton.font is ignored for buttons without an icon
			return;
		}
		super.setFont(font);
	}

	@Override
	public void addNotify() {
		super.addNotify();
	}

	@Override
	public void setText(String text) {
		// Text is stored trimmed, so "  OK " becomes "OK" and whitespace-only text becomes empty;
		// null passes through.
		super.setText(text != null ? text.trim() : null);
	}

	/**
	 * Sets the background color used when mouse moves over button; enables roll over support when not null.
	 * 
	 * @param rolloverBackground
	 *            Color
	 */
	public void setRolloverBackground(Color rolloverBackground) {
		// The old value is read first so listeners get both values. Rollover follows whichever
		// setter ran last, so clearing this color disables rollover even while a foreground color
		// is set.
		Color oldValue = this.rolloverBackground;
		this.rolloverBackground = rolloverBackground;
		firePropertyChange("rolloverBackground", oldValue, rolloverBackground); //$NON-NLS-1$
		setRolloverEnabled(rolloverBackground != null);
	}

	/**
	 * Sets the text color used when mouse moves over button; enables roll over support when not null.
	 * 
	 * @param rolloverForeground
	 *            Color
	 */
	public void setRolloverForeground(Color rolloverForeground) {
		// Rollover follows whichever setter ran last, so clearing this color disables rollover
		// even while a background color is set.
		Color oldValue = getRolloverForeground();
		this.rolloverForeground = rolloverForeground;
		firePropertyChange("rolloverForeground", oldValue, rolloverForeground); //$NON-NLS-1$
		setRolloverEnabled(rolloverForeground != null);
	}
	/**
	 * See {@link #setRolloverForeground(Color)}
	 * 
	 * @return Color
	 */
	public Color getRolloverForeground() {
		return rolloverForeground;
	}

	@Override
	public Dimension getPreferredSize() {
		// A size set with setPreferredSize wins, and buttons using the default delegates keep the
		// standard JButton sizing.
		if (!isPreferredSizeSet() && is_painter_given()) {
			boolean has_cellPaneRenderer = true;
			for (Component component : getComponents()) {
				has_cellPaneRenderer &= component instanceof CellRendererPane;
			}
			if (has_cellPaneRenderer) {
				// Text, icon and insets are read through the foreground adapter, which forwards
				// them from this button.
				return BasicGraphicsUtils.getPreferredButtonSize(foregroundButtonAdapter, getIconTextGap());
			}
			return super.getPreferredSize();
		}
		return super.getPreferredSize();
	}

	private boolean is_painter_given() {
		// This is an identity check, so any delegate other than the built-in adapters counts as
		// custom.
		return foregroundPaintDelegate != foregroundButtonAdapter || backgroundPaintDelegate != backgroundButtonAdapter;
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Anti-aliasing is applied before both branches, so custom and standard painting both get
		// it.
		Swing.setup_text_anti_aliasing(g);
		if (is_painter_given()) {
			// Delegates paint on a copy so their transform, clip or color changes stay off the
			// caller's Graphics; the copy is disposed even if a delegate throws.
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				// The background goes first so the foreground text and icon are drawn over it.
				fad.swingXt.graphics.Graphics.paintBackground(this, g2);
				fad.swingXt.graphics.Graphics.paintForeground(this, g2);
			} finally {
				g2.dispose();
			}
		} else {
			super.paintComponent(g);
		}
	}

	@Override
	public void reshape(int x, int y, int w, int h) {
		super.reshape(x, y, w, h);
	}

	@Override
	public void setLocation(Point p) {
		super.setLocation(p);
	}

	@Override
	public void setBounds(Rectangle r) {
		super.setBounds(r);
	}

	@Override
	public void setPreferredSize(Dimension preferredSize) {
		super.setPreferredSize(preferredSize);
	}

	/**
	 * Javabean accessor
	 * 
	 * @return Paint_delegate
	 */
	@Override
	public Paint_delegate background_paint_delegate() {
		return backgroundPaintDelegate;
	}

	/**
	 * Javabean accessor
	 * 
	 * @return Paint_delegate
	 */
	@Override
	public Paint_delegate foreground_paint_delegate() {
		return foregroundPaintDelegate;
	}

	/**
	 * Javabean mutator; null restores the default delegate. Will fire property change.
	 * 
	 * @param backgroundPaintDelegate
	 *            Paint_delegate
	 */
	@Override
	public void setBackgroundPaintDelegate(Paint_delegate backgroundPaintDelegate) {
		// Null is replaced by the built-in adapter, so the event's new value is never null and
		// is_painter_given can become false again.
		Paint_delegate oldValue = background_paint_delegate();
		this.backgroundPaintDelegate = backgroundPaintDelegate;
		if (this.backgroundPaintDelegate == null) {
			this.backgroundPaintDelegate = backgroundButtonAdapter;
		}
		firePropertyChange("backgroundPaintDelegate", oldValue, background_paint_delegate()); //$NON-NLS-1$
		repaint();
	}

	/**
	 * Javabean mutator. Will fire property change.
	 * 
	 * @param foregroundPaintDelegate
	 *            Paint_delegate
	 */
	@Override
	public void setForegroundPaintDelegate(Paint_delegate foregroundPaintDelegate) {
		Paint_delegate oldValue = foreground_paint_delegate();
		this.foregroundPaintDelegate = foregroundPaintDelegate;
		firePropertyChange("foregroundPaintDelegate", oldValue, foreground_paint_delegate()); //$NON-NLS-1$
		repaint();
	}

	@Override
	public void setMargin(Insets margin) {
		super.setMargin(margin);
	}

	@Override
	public void setModel(ButtonModel model) {
		// The change listener moves from the old model to the new one; both checks are needed
		// because the model is null during JButton construction and setModel(null) is accepted.
		ButtonModel oldModel = getModel();
		if (oldModel != null) {
			oldModel.removeChangeListener(getEventHandler());
		}
		super.setModel(model);
		if (model != null) {
			model.addChangeListener(getEventHandler());
		}
	}

	private EventHandler getEventHandler() {
		// Created lazily because the JButton constructor calls setModel before init(). The field
		// has no initializer, so the instance created then is kept.
		if (eventHandler == null) {
			eventHandler = new EventHandler();
		}
		return eventHandler;
	}


	/**
	 * Paints only text and icon. Border and fill are switched off by the setters and also by the
	 * getters, so the outer button's settings cannot turn them back on.
	 */
	private final class ForegroundButtonAdapter extends ButtonAdapter {
		public ForegroundButtonAdapter() {
			super();
			// not painted here; the background button adapter does the painting
			setBorderPainted(false);
			setContentAreaFilled(false);
		}

		@Override
		public boolean isContentAreaFilled() {
			// not painted here; the background button adapter does the painting
			return false;
		}

		@Override
		public boolean isBorderPainted() {
			return false;
		}
	}

	/**
	 * Paints only fill and border: all icons are null, there is no mnemonic, focus is not painted
	 * and the text is a single space in the label font.
	 */
	private final class BackgroundButtonAdapter extends ButtonAdapter {

		private BackgroundButtonAdapter() {
			super();
		}

		@Override
		public Font getFont() {
			return Swing.label_font();
		}

		// Paint a space string to indicate there is some content is available
		@Override
		public String getText() {
			return " ";
		}

		@Override
		public Icon getIcon() {
			return null;
		}

		@Override
		public Icon getDisabledIcon() {
			return null;
		}

		@Override
		public Icon getDisabledSelectedIcon() {
			return null;
		}

		@Override
		public int getDisplayedMnemonicIndex() {
			// no mnemonic
			return -1;
		}

		@Override
		public int getMnemonic() {
			return -1;
		}

		@Override
		public Icon getPressedIcon() {
			return null;
		}

		@Override
		public Icon getRolloverIcon() {
			return null;
		}

		@Override
		public Icon getRolloverSelectedIcon() {
			return null;
		}

		@Override
		public Icon getSelectedIcon() {
			return null;
		}

		@Override
		public boolean isFocusPainted() {
			return false;
		}
	}

	/** Ability to delegate looks to the passed out component based on state of this button */
	private class ButtonAdapter extends JButton implements Paint_delegate<Swing_button> {

		@Override
		public Dimension getMinimumSize() {
			// Sizes are forwarded too, so the adapter lays out exactly like the outer button.
			return Swing_button.this.getMinimumSize();
		}

		@Override
		public Dimension getMaximumSize() {
			return Swing_button.this.getMaximumSize();
		}

		@Override
		public Dimension getPreferredSize() {
			return Swing_button.this.getPreferredSize();
		}

		@Override
		public ButtonUI getUI() {
			return Swing_button.this.getUI();
		}

		@Override
		public Insets getInsets() {
			return Swing_button.this.getInsets();
		}

		@Override
		public Border getBorder() {
			return Swing_button.this.getBorder();
		}

		@Override
		public boolean isDefaultButton() {
			return Swing_button.this.isDefaultButton();
		}

		@Override
		public Icon getDisabledIcon() {
			return Swing_button.this.getDisabledIcon();
		}

		@Override
		public Icon getDisabledSelectedIcon() {
			return Swing_button.this.getDisabledSelectedIcon();
		}

		@Override
		public int getDisplayedMnemonicIndex() {
			return Swing_button.this.getDisplayedMnemonicIndex();
		}

		@Override
		public int getHorizontalAlignment() {
			return Swing_button.this.getHorizontalAlignment();
		}

		@Override
		public int getHorizontalTextPosition() {
			return Swing_button.this.getHorizontalTextPosition();
		}

		@Override
		public Icon getIcon() {
			return Swing_button.this.getIcon();
		}

		@Override
		public int getIconTextGap() {
			return Swing_button.this.getIconTextGap();
		}

		@Override
		public Insets getMargin() {
			return Swing_button.this.getMargin();
		}

		@Override
		public int getMnemonic() {
			return Swing_button.this.getMnemonic();
		}

		@Override
		public ButtonModel getModel() {
			return Swing_button.this.getModel();
		}

		@Override
		public Icon getPressedIcon() {
			return Swing_button.this.getPressedIcon();
		}

		@Override
		public Icon getRolloverIcon() {
			return Swing_button.this.getRolloverIcon();
		}

		@Override
		public Icon getRolloverSelectedIcon() {
			return Swing_button.this.getRolloverSelectedIcon();
		}

		@Override
		public Icon getSelectedIcon() {
			return Swing_button.this.getSelectedIcon();
		}

		@Override
		public String getText() {
			return Swing_button.this.getText();
		}

		@Override
		public int getVerticalAlignment() {
			return Swing_button.this.getVerticalAlignment();
		}

		@Override
		public int getVerticalTextPosition() {
			return Swing_button.this.getVerticalTextPosition();
		}

		@Override
		public boolean isBorderPainted() {
			return Swing_button.this.isBorderPainted();
		}

		@Override
		public boolean isContentAreaFilled() {
			return Swing_button.this.isContentAreaFilled();
		}

		@Override
		public boolean hasFocus() {
			return Swing_button.this.hasFocus();
		}

		@Override
		public boolean isFocusPainted() {
			return Swing_button.this.isFocusPainted();
		}

		@Override
		public boolean isRolloverEnabled() {
			return Swing_button.this.isRolloverEnabled();
		}

		@Override
		public boolean isSelected() {
			return Swing_button.this.isSelected();
		}

		@Override
		public Font getFont() {
			return Swing_button.this.getFont();
		}

		@Override
		public FontMetrics getFontMetrics(Font font) {
			return Swing_button.this.getFontMetrics(font);
		}

		@Override
		public Color getForeground() {
			return Swing_button.this.getForeground();
		}

		/** get cell render pane needed to paint this renderer, adding it to the given container if needed */
		private CellRendererPane getCellRendererPane(Component c, Container parentContainer) {
			// The pane is created and added to the button on first use. Container.add moves an
			// existing pane that belongs to another container, so the pane stays a child of the
			// button.
			Container parent = c.getParent();
			if (parent instanceof CellRendererPane) {
				if (parent.getParent() != parentContainer) {
					parentContainer.add(parent);
				}
			} else {
				parent = new CellRendererPane();
				parent.add(c);
				parentContainer.add(parent);
			}
			return (CellRendererPane) parent;
		}

		@Override
		public void paint(Graphics2D g2d, Swing_button button, int width, int height) {
			// The adapter is painted into the button's full bounds starting at 0,0, without
			// validation.
			getCellRendererPane(this, button).paintComponent(g2d, this, button, 0, 0, width, height, false);
		}
	}

	/**
	 * Internal class for capturing {@link Swing_button} events and updating {@link #backgroundButtonAdapter} and {@link #foregroundButtonAdapter}
	 * to have the same state as {@link Swing_button}'s.
	 * 
	 * {@link EventHandler} is needed because Button paint responsibility (Background and Foreground View) have been delegated to these adapters.
	 * 
	 */
	private class EventHandler implements ChangeListener, MouseListener, PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Only names that hold a client property on this button are copied, so both adapters'
			// UIs see the same client properties.
			if (getClientProperty(evt.getPropertyName()) != null) {
				foregroundButtonAdapter.putClientProperty(evt.getPropertyName(), evt.getNewValue());
				backgroundButtonAdapter.putClientProperty(evt.getPropertyName(), evt.getNewValue());
			}
			// This runs on every property change, including the "margin" change fired by setMargin
			// below. The second pass sets equal insets, which fires no event, so it does not loop.
			String buttonType = (String) getClientProperty("JButton.buttonType"); //$NON-NLS-1$

			Boolean isFilterFieldButton = (Boolean) getClientProperty("is_filterfield_button"); //$NON-NLS-1$
			// Tool bar buttons get 5,7,5,7 unless flagged as filter field buttons. Filter field
			// buttons get 5,3,5,3 whatever their button type. All other buttons keep their margin.
			if ("toolBarButton".equalsIgnoreCase(buttonType) && (isFilterFieldButton == null || !isFilterFieldButton)) { //$NON-NLS-1$

				setMargin(new Insets(5, 7, 5, 7));

			} else if (isFilterFieldButton != null && isFilterFieldButton) {
				Insets margins = new Insets(5, 3, 5, 3);
				setMargin(margins);
			}
		}

		@Override
		public void stateChanged(ChangeEvent e) {
		}

		@Override
		public void mouseClicked(MouseEvent e) {
		}

		@Override
		public void mousePressed(MouseEvent e) {
		}

		@Override
		public void mouseReleased(MouseEvent e) {
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			// Only active when the last rollover color set was non-null; the hand cursor shows
			// while hovering.
			if (isRolloverEnabled()) {
				getModel().setRollover(true);
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				repaint();
			}
		}

		@Override
		public void mouseExited(MouseEvent e) {
			if (isRolloverEnabled()) {
				getModel().setRollover(false);
				setCursor(Cursor.getDefaultCursor());
				repaint();
			}
		}
	}

	@Override
	protected void setUI(ComponentUI ui) {
		super.setUI(ui);
		updateUI();
	}

	@Override
	public void updateUI() {
		// The UI comes from the addon registry. The adapter null checks are needed because the
		// JButton constructor calls updateUI before this class's fields are initialized.
		this.setUI((ButtonUI) Swing_laf_addon_registry.getUI(this));
		if (foregroundButtonAdapter != null) {
			foregroundButtonAdapter.updateUI();
		}
		if (backgroundButtonAdapter != null) {
			backgroundButtonAdapter.updateUI();
		}
	}

	/**
	 * 
	 * @return the UI as {@link ButtonUI}
	 */
	@Override
	public ButtonUI getUI() {
		return (ButtonUI) ui;
	}

	@Override
	public void setUI(ButtonUI ui) {
		super.setUI(ui);
	}

	/**
	 * 
	 * @return String
	 */
	@Override
	public String getUIClassID() {
		return UI_CLASS_ID;
	}

}
