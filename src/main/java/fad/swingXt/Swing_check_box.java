package fad.swingXt;

import fad.swingXt.binding.Binding;
import fad.swingXt.binding.BindingContext;
import fad.swingXt.binding.BindingSupport;
import fad.swingXt.binding.DefaultBindingSupport;
import fad.swingXt.plaf.Swing_check_box_ui_addon;
import fad.swingXt.plaf.Swing_laf_addon_registry;

import java.awt.Graphics;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.plaf.ButtonUI;

/** 
 * extension of JCheckBox
 * 
 */
public class Swing_check_box extends JCheckBox implements BindingSupport {

	 /**
	  * Holds the last reported selection so "selected" fires only on an actual change; it starts
	  * as the selection at construction.
	  */
	 private boolean oldSelectedValue = isSelected();

	/** default constructor. applies default initialization, see {@link #init()} */
	public Swing_check_box() {
		init();
	}

	public Swing_check_box(Icon icon) {
		super(icon);
		init();
	}

	public Swing_check_box(Icon icon, boolean selected) {
		super(icon, selected);
		init();
	}

	public Swing_check_box(String text) {
		super(text);
		init();
	}

	public Swing_check_box(Action a) {
		super(a);
		init();
	}

	public Swing_check_box(String text, boolean selected) {
		super(text, selected);
		init();
	}

	public Swing_check_box(String text, Icon icon) {
		super(text, icon);
		init();
	}

	public Swing_check_box(String text, Icon icon, boolean selected) {
		super(text, icon, selected);
		init();
	}


	//
	// This is for JavaBean component. This id is used by UIDefaults to locate UI.
	//
	public static final String UI_CLASS_ID = "CheckBoxUI"; //$NON-NLS-1$;

	@Override
	public void updateUI() {
		// The UI comes from the addon registry, which the static block fills when the class loads,
		// before any constructor reaches this call.
		this.setUI((ButtonUI) Swing_laf_addon_registry.getUI(this));
	}

	/**
	 * 
	 * @return the UI as {@link ButtonUI}
	 */
	@Override
	public ButtonUI getUI() {
		return (ButtonUI) ui;
	}

	/**
	 * 
	 * @param ui
	 *            ButtonUI
	 */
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

	/**
	 * Default button initialization method which should be called only once.
	 * 
	 * Applies following:
	 * <ul>
	 * <li>sets icon text gap to {@link fad.swingXt.Swing#default_hgap()}
	 * <li>sets focus on
	 * <li>give keyboard focus
	 * <li>fires a "selected" property change when the selection changes so other components can listen and react to the state changes.
	 * </ul>
	 */
	private void init() {

		// label and other components should be to the right of check box
		setIconTextGap(Swing.default_hgap());

		setFocusable(true);

		setRequestFocusEnabled(true);

		// report selection changes as "selected" property change
		addItemListener(event -> {
			// The event carries the previous and current values, and the stored value is updated
			// even when nothing fired.
			if (isSelected() != oldSelectedValue) {
				firePropertyChange("selected", oldSelectedValue, isSelected());
			}
			oldSelectedValue = isSelected();
		});
	}

	/**
	 * Enables text anti-aliasing before painting.
	 * 
	 */
	@Override
	public void paint(Graphics g) {
		// Anti-aliasing is set before super.paint so the label text is drawn with it.
		Swing.setup_text_anti_aliasing(g);
		super.paint(g);
	}

	/**
	 * sets icon on the check box
	 */
	@Override
	public void setIcon(Icon icon) {
		super.setIcon(icon);
	}


	// ---------------------------- binding
	
	/** bind model to this component when notify's present in app */
	private final DefaultBindingSupport bindingSupport = new DefaultBindingSupport(this);

	static {
		Swing_laf_addon_registry.put_addon(new Swing_check_box_ui_addon());
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// The binding is active only while the box is displayable; it binds after joining the
		// hierarchy and unbinds after leaving it.
		getBindingSupport().bind();
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		getBindingSupport().unbind();
	}

	/**
	 * Returns the binding support of this check box.
	 * 
	 * @return BindingSupport
	 */
	private DefaultBindingSupport getBindingSupport() {
		return bindingSupport;
	}

	/**
	 * Binds to the given model at the given path (propety path) where the path specification is used to lookup the
	 * domain object that will be bound to this component
	 * 
	 * @param bindingPath String
	 * @param bindingModel Object
	 */
	@Override
	public void setBindingPath(String bindingPath, Object bindingModel) {
		getBindingSupport().setBindingPath(bindingPath, bindingModel);
	}

	/**
	 * Returns the path used to bind to a domain object property (see {@link #setBindingPath(String, Object)})
	 * 
	 * @return Reference to the binding path used to link this widget to a domain object property
	 */
	@Override
	public String getBindingPath() {
		return getBindingSupport().getBindingPath();
	}

	/**
	 * Gets the currently used BindingContext instance for this widget (may be null if no binding context is/was
	 * registered).
	 * 
	 * @return Reference to the current binding context used by this widget. May be null.
	 */
	@Override
	public BindingContext getBindingContext() {
		return getBindingSupport().getBindingContext();
	}

	/**
	 * Return the active binding instance that is used to control binding life-cycle of this widget (bind/unbind).
	 * 
	 * @return Reference to the binding definition
	 */
	@Override
	public Binding getBinding() {
		return getBindingSupport().getBinding();
	}

	/**
	 * Allows for explicit control over binding life-cycle, ie: unbinding this widget from its model.
	 */
	@Override
	public void unbind() {
		// An explicit unbind lasts only until the next addNotify, which binds again.
		getBindingSupport().unbind();
	}


}
