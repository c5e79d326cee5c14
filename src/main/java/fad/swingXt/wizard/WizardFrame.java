package fad.swingXt.wizard;

import fad.app.IApplicationPage;
import fad.app.IPageDescriptor;
import fad.app.impl.Default_application_window;
import fad.app.page.SingleViewPageDescriptor;

import java.util.List;

import javax.swing.Action;

/**
 * This is a class represent a single wizard in a single windowed mode. It is equivalent to a
 * wizard dialog, but does not require a dialog to be used.
 *
 */
public class WizardFrame extends Default_application_window {
	protected WizardContainer wizardContainer;
	private SingleViewPageDescriptor pageDescriptor;
	private Wizard wizard;

	public WizardFrame() {
	}

	public WizardFrame(Wizard wizard) {
		setWizard(wizard);
	}

	protected List<Action> getActionList() {
		return null;
	}

	/**
	 * Only acts while wizardContainer is null; once a container is assigned, later calls are
	 * ignored and the first wizard and descriptor stay in place.
	 */
	protected void setWizard(Wizard wizard) {
		if (wizardContainer == null) {
			pageDescriptor = new SingleViewPageDescriptor();
			this.wizard = wizard;

			setPageDescriptor(pageDescriptor);
		}
	}

	@Override
	protected IApplicationPage createPage(IPageDescriptor pageDesc) {
		// Builds a new container around the current wizard each time the base window asks for a
		// page.
		DefaultWizardContainer container = new DefaultWizardContainer(getWizard());
		container.setDescriptor(getPageDescriptor());

		return container;
	}

	protected Wizard getWizard() {
		return wizard;
	}

	/**
	 * Shows the wizard.
	 */
	@Override
	public void show() {
		// Needs setWizard to have run first, because pageDescriptor is null otherwise. The
		// starting page is set before showPage so the container is built around it.
		pageDescriptor.setViewDescriptor(getWizard().getStartingPage());
		super.showPage();
	}
}
