package net.evvemex.update.wizard;

import fad.swingXt.Swing_panel;
import fad.swingXt.wizard.AbstractWizardPage;
import fad.util.Assert;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.evvemex.update.Update_manager;

/**
 * Last page after the download: Finish is the only button allowed, with no next, previous or
 * cancel, unless preparing the updater fails, in which case only cancel is allowed.
 */
public class UpdateDownloadedPage extends AbstractWizardPage
{
	private JLabel label = new JLabel("<html><p>Klicken Sie auf \"Fertig\" um die Anwendung neu zu starten und den Aktualisierungsvorgang zu beginnen.</p></html>");
	private Update_manager updateMgr;
	private boolean prepared = false;
	
	public UpdateDownloadedPage(Update_manager updateMgr)
	{
		super("UPDATE_DOWNLOADED_PAGE");
		this.updateMgr = updateMgr;
		setTitle("Auswahl der Aktualisierungen abgeschlossen");
		setDescription("<html><p>Klicken Sie auf \"Fertig\" um die Anwendung neu zu starten und den Aktualisierungsvorgang zu beginnen.</p></html>");
	}
	
	protected JComponent create_component()
	{
		JPanel panel = new Swing_panel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(label, BorderLayout.NORTH);
		
		return panel;
	}
	
	/**
	 * The updater is prepared as soon as the page appears; if that fails the error is logged and
	 * shown, and the wizard is not marked finished.
	 */
	public void onShowPage()
	{
		try
		{
			updateMgr.prepareUpdater();
			prepared = true;
			getWizardContainer().updateButtons();
		}
		catch (Exception ex)
		{
			Assert.debug(ex);
			label.setText("<html><p>Die Aktualisierung konnte nicht vorbereitet werden.</p></html>");
			return;
		}
		
		((UpdateWizard)getWizard()).finished();
	}
	
	public boolean canNext()
	{
		return false;
	}
	
	public boolean canPrevious()
	{
		return false;
	}
	
	public boolean canFinish()
	{
		return prepared;
	}
	
	public boolean canCancel()
	{ 
		return !prepared;
	}
}
