/*
 * Wizard pane that shows its pages with no title area and no button-bar separator. createUI puts
 * the button area container into a border layout and gives it the panel from createContentPane.
 * That panel uses MigLayout to dock the page container in the center, the left navigation
 * component to the west and the title area container to the north. createNavContainer gives the
 * navigation scroll pane a fixed width.
 */
package net.evvemex.ida.gui;

import fad.swingXt.Swing_panel;
import fad.swingXt.dialog.DefaultTitleAreaContainer;
import fad.swingXt.dialog.TitleAreaContainer;
import fad.swingXt.fuml.elm.Wizard_node;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

public class IDAExtWizardPane extends Managed_wizard_pane {

	private DefaultTitleAreaContainer titleAreaContainer;

	public IDAExtWizardPane(Wizard_node.IDAWizardModel wizardModel) {

		super(wizardModel);
		setTitleAreaVisible(false);
	}

	@Override
	protected void createUI() {

		setBorder(null);

		setLayout(new BorderLayout(0, 0));

		getButtonAreaContainer().setButtonBarSeparatorVisible(false);
		getButtonAreaContainer().setContentPane(this.createContentPane());

		this.add((JComponent) this.getButtonAreaContainer());
	}

	@Override
	public AbstractButton addButton(AbstractButton btn) {

		return super.addButton(btn);
	}

	@Override
	protected JScrollPane createNavContainer() {

		JScrollPane trigger = super.createNavContainer();
		// The matte border set here is replaced by null on the next line, so the viewport has no
		// border and only the 179-pixel minimum and preferred width take effect.
		trigger.setViewportBorder(new MatteBorder(0, 0, 0, 1, UIManager.getColor("controlShadow").darker()));
		trigger.setViewportBorder(null);
		trigger.setMinimumSize(new Dimension(179, 0));
		trigger.setPreferredSize(new Dimension(179, 0));

		return trigger;
	}

	@Override
	protected TitleAreaContainer getTitleAreaContainer() {

		// Creates the title area container on the first call and returns that same instance
		// afterwards, so createContentPane and any later caller share one container.
		if (titleAreaContainer != null) {
			return titleAreaContainer;
		} else {

			titleAreaContainer = new DefaultTitleAreaContainer();

			return titleAreaContainer;
		}
	}

	@Override
	protected JComponent createContentPane() {

		pagesMenu = new JPopupMenu();

		Swing_panel container = new Swing_panel(new MigLayout(
				"hidemode 2, novisualpadding, ins 0"));

		container.add(getPageContainer(), "dock center");
		container.add(getLeftComponent(), "dock west, width pref:pref:pref");
		container.add((Component) getTitleAreaContainer(), "dock north");

		return container;
	}

}
