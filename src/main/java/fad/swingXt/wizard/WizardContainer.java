/*
 * Defines the calls a wizard can make on its hosting container: refreshing buttons, title bar and
 * message, and showing pages.
 */
package fad.swingXt.wizard;

import fad.swingXt.task.OperationContext;

import javax.swing.JComponent;

public abstract interface WizardContainer extends OperationContext
{
	public abstract WizardPage getCurrentPage();

	public abstract void updateButtons();

	public abstract void updateTitleBar();

	public abstract Wizard getWizard();

	public abstract void updateMessage();

	public abstract JComponent getComponent();

	public abstract void showStartingPage();

	public abstract void showView(WizardPage page);
}
