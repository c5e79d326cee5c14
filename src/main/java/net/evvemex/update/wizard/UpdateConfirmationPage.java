/*
 * Shows an HTML summary of the versions about to be installed and lets the user go on to the
 * download page or go back. In download status the summary comes from getInfo(). Otherwise it is
 * built from the metainf.xml entries of local iuf archives newer than the installed version,
 * merged into one updates document. Finish is never offered here; cancel always is.
 */
package net.evvemex.update.wizard;

import fad.swingXt.Swing_panel;
import fad.swingXt.wizard.AbstractWizardPage;
import fad.util.Assert;
import fad.util.io.Files;
import fad.util.io.Streams;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.Document;

import net.evvemex.update.UpdateItem;
import net.evvemex.update.Update_manager;

class UpdateConfirmationPage extends AbstractWizardPage
{
	private JEditorPane infoPane = new JEditorPane();
	private JScrollPane scrollPane;
	private Update_manager updateMgr;

	public UpdateConfirmationPage(Update_manager updateMgr)
	{
		super("UPDATE_CONFIRMATION_PAGE");
		this.updateMgr = updateMgr;
		setTitle("Informationen über die zu installierenden Versionen");
	}
	
	public boolean canCancel()
	{ 
		return true; 
	}
	
	public String getDescription()
	{
		return "<html>Im folgenden finden Sie Informationen über die zu " +
			"installierenden Programmversionen. Drücken Sie \"Weiter\" um " +
			"fortzufahren.</html>";	
	}
	
	public boolean canFinish()
	{
		return false;
	}
	
	public String getNextPage()
	{
		return "DOWNLOAD_UPDATES_PAGE";
	}
	
	/**
	 * Going back returns to the update choice for manual updates and to the installation type
	 * choice otherwise.
	 */
	public String getPreviousPage()
	{
		getWizard();
		
		if (updateMgr.isManualUpdate())
			return "CHOOSE_UPDATE_PAGE";
		else	
			return "CHOOSE_INSTALLATION_TYPE_PAGE";
	}
	
	public void onShowPage()
	{
		super.onShowPage();
		
		try
		{
			// Replacing the document every time the page is shown drops the previous summary
			// before the new text is set.
			Document doc = infoPane.getEditorKit().createDefaultDocument();
			infoPane.setDocument(doc);
			
			if (updateMgr.getStatus() == Update_manager.DOWNLOAD_STATUS)
			{
				infoPane.setText(updateMgr.getInfo());									
			}
			else
			{
				String path = updateMgr.getUpdateDirectory() + "/update/" + 
					updateMgr.getProductName() + "/";
					
				Iterator it = Files.listFiles(new File(path)).iterator();
				String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-15\"?>" +
								"<updates>";
								
				while(it.hasNext())
				{
					File file = (File) it.next();
					if (Files.getExtension(file).equalsIgnoreCase("iuf"))
					{
						try
						{
							ZipFile zip = new ZipFile(file, ZipFile.OPEN_READ);
							try
							{
							ZipEntry ze = zip.getEntry("metainf.xml");
							
							if (ze != null)
							{
								String innerXml = Streams.toString(zip.getInputStream(ze));
								UpdateItem item = new UpdateItem(updateMgr, innerXml, file);
								
								// Only strictly newer versions are kept, and the entry's XML
								// declaration is removed before it is appended under the updates
								// root.
								if (updateMgr.versionCmp(item.getVersion(), updateMgr.getVersion()) > 0)
									xml += innerXml.replaceFirst("<\\?xml[^<]*?>", "");
							}
							}
							finally
							{
								// The inner finally closes the archive even when reading fails; if
								// close itself throws, the outer catch only logs it.
								zip.close();
							}
						}						
						catch(Exception ex)
						{
							Assert.debug(ex);
						}					
					}
				}
				
				xml = xml + "</updates>";
				infoPane.setText(updateMgr.getInfo(xml));
			}
			
			infoPane.setCaretPosition(0);
			
		}
		catch (Exception ex)
		{
			// Any other failure is only logged, leaving the pane with whatever was set so far.
			Assert.debug(ex);
		}
	}
	
	protected JComponent create_component()
	{
		infoPane.setContentType("text/html");
		infoPane.setEditable(false);
			
		scrollPane = new JScrollPane(infoPane);
		
		JPanel panel = new Swing_panel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(scrollPane, BorderLayout.CENTER);
		
		return panel;
	}
}
