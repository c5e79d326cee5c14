/*
 * Contract for one wizard page: its name, owning wizard and container, completion flag, image, and
 * hooks run on removal and when shown.
 */
package fad.swingXt.wizard;

import fad.app.impl.dialog.DialogPage;

import java.awt.Image;

public interface WizardPage extends DialogPage {
	String getName();
	void setName(String name);

	Wizard getWizard();
	boolean isPageComplete();
	void setWizard(Wizard wizard);
	Image getImage();

	void removePage();

	WizardContainer getWizardContainer();
	void setWizardContainer(WizardContainer wizardContainer);
	void onShowPage();
}
