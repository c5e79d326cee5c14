/*
 * Keeps a title, its color and font, and one content container for a UI that draws the title line.
 * Each title setter fires a property change named after its property, so the UI can follow it. The
 * UI comes from the UIManager when "INTitledPanelUI" is registered and is an INTitledPanelUI;
 * otherwise the basic UI is used. The content sits in the center of a BorderLayout.
 */
package fad.swingXt;

import fad.swingXt.plaf.Swing_laf_addon_registry;
import fad.swingXt.plaf.INTitledPanelAddon;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.UIManager;

import fad.swingXt.plaf.INTitledPanelUI;
import fad.swingXt.plaf.basic.BasicINTitledPanelUI;

/**
 * A panel with a title line (drawn by its UI, "INTitledPanelUI") above its content container.
 */
public class INTitledPanel extends JComponent {

	private static final long serialVersionUID = 1L;
	public static final String UI_CLASS_ID = "INTitledPanelUI";

	static {
		// registers the titled panel ui addon to the ui addon registry
		Swing_laf_addon_registry.put_addon(new INTitledPanelAddon());
	}

	private String title;
	private Color titleForeground;
	private Font titleFont;
	private Container contentContainer;

	public INTitledPanel() {
		this("");
	}

	public INTitledPanel(String title) {
		this.title = title;
		// JComponent installs no UI by itself, so the constructor has to call updateUI.
		updateUI();
	}

	@Override
	public String getUIClassID() {
		return UI_CLASS_ID;
	}

	@Override
	public void updateUI() {
		// With no UIManager entry, getUI is not called and the basic UI is set; an entry whose UI
		// is of another type also falls back to the basic UI.
		javax.swing.plaf.ComponentUI ui = UIManager.get(UI_CLASS_ID) != null ? UIManager.getUI(this) : null;
		setUI(ui instanceof INTitledPanelUI ? ui : new BasicINTitledPanelUI());
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		String old = this.title;
		this.title = title;
		firePropertyChange("title", old, title);
	}

	public Color getTitleForeground() {
		return titleForeground;
	}

	public void setTitleForeground(Color color) {
		Color old = titleForeground;
		titleForeground = color;
		firePropertyChange("titleForeground", old, color);
	}

	public Font getTitleFont() {
		return titleFont;
	}

	public void setTitleFont(Font font) {
		Font old = titleFont;
		titleFont = font;
		firePropertyChange("titleFont", old, font);
	}

	public Container getContentContainer() {
		return contentContainer;
	}

	/** The container that fills the panel below its title. */
	public void setContentContainer(Container content) {
		// The old content is removed first, so only one container sits in the center; null just
		// removes it.
		if (contentContainer != null)
			remove(contentContainer);
		contentContainer = content;
		// Any other layout is replaced here, so that the CENTER constraint applies.
		if (!(getLayout() instanceof BorderLayout))
			setLayout(new BorderLayout());
		if (content != null)
			add(content, BorderLayout.CENTER);
		revalidate();
	}
}
