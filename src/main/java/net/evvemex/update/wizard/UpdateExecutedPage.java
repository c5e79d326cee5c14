/*
 * Final wizard page shown after a successful update run, telling the user the process is done and
 * asking for a restart.
 */
package net.evvemex.update.wizard;

import fad.swingXt.Swing_panel;
import fad.swingXt.wizard.AbstractWizardPage;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class UpdateExecutedPage extends AbstractWizardPage
{
	public UpdateExecutedPage()
	{
		super("UPDATE_EXECUTED_PAGE");
		setTitle("Aktualisierungsvorgang abgeschlossen");
		setDescription("<html><p>Der Aktualisierungsvorgang wurde abgeschlossen. Klicken Sie auf \"Fertig\" und starten Sie die Anwendung neu.</p></html>");
	}
	
	protected JComponent create_component()
	{
		// The body repeats the description text in a label pinned to the top of the panel.
		JLabel label = new JLabel("<html><p>Der Aktualisierungsvorgang wurde abgeschlossen. Klicken Sie auf \"Fertig\" und starten Sie die Anwendung neu.</p></html>");
		JPanel panel = new Swing_panel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(label, BorderLayout.NORTH);
		
		return panel;
	}
}
