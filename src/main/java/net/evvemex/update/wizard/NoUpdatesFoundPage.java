/*
 * Wizard page telling the user that no newer program versions were found; the title carries the
 * message and the body is an empty panel.
 */
package net.evvemex.update.wizard;

import fad.swingXt.Swing_panel;
import fad.swingXt.wizard.AbstractWizardPage;

import javax.swing.JComponent;

class NoUpdatesFoundPage extends AbstractWizardPage
{
	public NoUpdatesFoundPage()
	{
		super("NO_UPDATES_FOUND_PAGE");
		setTitle("Es wurden keine neuen Programmversionen gefunden.");
		setDescription("<html><br></html>");
	}
	
	protected JComponent create_component()
	{
		return new Swing_panel();
	}
}
