/*
 * Defines what a wizard supplies to its container: the starting, next, previous and named pages,
 * and whether navigation, finishing, cancelling and help are possible. It also defines the
 * performClose, performFinish and performCancel actions that the container's commands invoke.
 * setWizardContainer gives the wizard a back-link to the container that displays it.
 */
package fad.swingXt.wizard;

import java.util.Iterator;

public abstract interface Wizard
{
	public abstract WizardPage getNextPage(WizardPage page);

	public abstract boolean isNextPageAvailable(WizardPage page);

	public abstract boolean isPreviousPageAvailable(WizardPage page);

	public abstract WizardPage getPage(String name);

	public abstract WizardPage getStartingPage();

	public abstract String getStartingPageName();

	public abstract String getNextPageName(String name);

	public abstract WizardPage getPreviousPage(WizardPage page);

	public abstract String getWindowTitle();

	public abstract Iterator<WizardPage> iterator();

	public abstract boolean isHelpAvailable();

	public abstract boolean needsNavigationButtons();

	public abstract boolean canFinish();

	public abstract boolean canCancel();

	public abstract boolean performClose();

	public abstract boolean performFinish();

	public abstract boolean performCancel();

	public abstract WizardPage getCurrentPage();

	public abstract WizardContainer getWizardContainer();

	public abstract void setWizardContainer(WizardContainer container);
}
