/*
 * Frame window that hosts an UpdateWizard driven by the given update manager.
 */
package net.evvemex.update;

import fad.swingXt.wizard.WizardFrame;

import net.evvemex.update.wizard.UpdateWizard;

public class UpdateFrame extends WizardFrame 
{
	public UpdateFrame(Update_manager update_manager)
	{
		setWizard(new UpdateWizard(update_manager, this));
	}
}
