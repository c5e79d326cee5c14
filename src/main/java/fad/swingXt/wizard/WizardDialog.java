/*
 * Opens a wizard in an application dialog. setWizard stores the wizard and installs a single-view
 * page descriptor. showPage points that descriptor at the wizard's starting page before the base
 * dialog shows it, and createPage builds a DefaultWizardContainer for the wizard with that
 * descriptor.
 */
package fad.swingXt.wizard;

import fad.app.IApplicationPage;
import fad.app.IApplicationWindow;
import fad.app.IPageDescriptor;
import fad.app.impl.dialog.Application_dialog;
import fad.app.page.SingleViewPageDescriptor;

public class WizardDialog extends Application_dialog {
	protected WizardContainer wizardContainer;
	private SingleViewPageDescriptor pageDescriptor;
	private Wizard wizard;

	public WizardDialog() {
	}

	public WizardDialog(Wizard wizard) {
		this.setWizard(wizard);
	}

	public WizardDialog(IApplicationWindow appWindow) {
		super(appWindow);
	}

	/**
	 * Takes effect only while wizardContainer is null; otherwise the wizard and descriptor stay
	 * unchanged.
	 */
	protected void setWizard(Wizard wizard) {
		if (this.wizardContainer == null) {
			this.pageDescriptor = new SingleViewPageDescriptor();
			this.wizard = wizard;
			this.setPageDescriptor(this.pageDescriptor);
		}
	}

	@Override
	protected IApplicationPage createPage(IPageDescriptor descr) {
		DefaultWizardContainer container = new DefaultWizardContainer(this.getWizard());
		container.setDescriptor(this.getPageDescriptor());
		return container;
	}

	protected Wizard getWizard() {
		return this.wizard;
	}

	@Override
	public void show() {
		this.showPage();
	}

	@Override
	public void showPage() {
		// Requires a wizard to have been set, since both the descriptor and the wizard are used
		// here.
		this.pageDescriptor.setViewDescriptor(this.getWizard().getStartingPage());
		super.showPage();
	}

}
