/*
 * Shows an HTML summary of the versions about to be installed and opens links in it through the
 * native launch service. In download status the summary comes straight from getInfo(). Otherwise
 * it is built from the metainf.xml entries of local iuf archives that are newer than the installed
 * version, merged into one updates document and passed to getInfo(xml). The description text
 * depends on the operating system.
 */
package net.evvemex.update.wizard;

import fad.swingXt.Swing_panel;
import fad.swingXt.wizard.AbstractWizardPage;
import fad.util.Assert;
import fad.util.SystemUtil;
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
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;

import net.evvemex.idif.NativeServiceManager;
import net.evvemex.update.UpdateItem;
import net.evvemex.update.Update_manager;

class UpdateConfirmationMacOSPage extends AbstractWizardPage
{
	private final JEditorPane infoPane = new JEditorPane();
	private JScrollPane scrollPane;
	private final Update_manager updateMgr;

	public UpdateConfirmationMacOSPage(Update_manager updateMgr)
	{
		super("UPDATE_CONFIRMATION_PAGE");
		this.updateMgr = updateMgr;
		setTitle("Informationen über die zu installierenden Versionen");
		infoPane.addHyperlinkListener(new HyperlinkListener()
		{
			public void hyperlinkUpdate(HyperlinkEvent e)
			{
				// Only clicks open the link; hover events are ignored.
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
				{
					NativeServiceManager.getServiceManager().getLaunchService().open(e.getURL().toString());
				}
			}
		});
	}
	
	public String getDescription()
	{
		final String postfix;
		if (SystemUtil.is_windows())
			postfix = " Drücken Sie \"Weiter\" um fortzufahren.";
		else
			postfix = " Die neuen Versionen können über den eingeblendeten Link heruntergeladen werden";
		
		return "<html>Im folgenden finden Sie Informationen über die zu " +
			"installierenden Programmversionen." + postfix + 
			"</html>";
	}
	
	public void onShowPage()
	{
		super.onShowPage();
		
		try
		{
			// A fresh document replaces the previous one every time the page is shown. Because
			// create_component sets text/html, the kit yields an HTML document.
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
					
				// Scans updateDirectory/update/productName/; only files with the extension iuf, in
				// any letter case, are opened as zip archives.
				Iterator it = Files.listFiles(new File(path)).iterator();
				String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-15\"?>" +
								"<updates>";
								
				while(it.hasNext())
				{
					File file = (File) it.next();
					if (Files.getExtension(file).equalsIgnoreCase("iuf"))
					{
						ZipFile zip = null;
						try
						{
							zip = new ZipFile(file, ZipFile.OPEN_READ);
							ZipEntry ze = zip.getEntry("metainf.xml");
							
							if (ze != null)
							{
								String innerXml = Streams.toString(zip.getInputStream(ze));
								UpdateItem item = new UpdateItem(updateMgr, innerXml, file);
								
								// Keeps an entry only if its version compares strictly greater
								// than the installed one. The first XML declaration is stripped,
								// so '<?xml version="1.0"?><update/>' becomes '<update/>' and fits
								// under the single updates root.
								if (updateMgr.versionCmp(item.getVersion(), updateMgr.getVersion()) > 0)
									xml += innerXml.replaceFirst("<\\?xml[^<]*?>", "");
							}
						}						
						catch(Exception ex)
						{
							// A broken archive or entry is logged and skipped, so the remaining
							// files still contribute.
							Assert.debug(ex);
						}
						finally
						{
							if (zip != null)
								try { zip.close(); } catch (Exception e) { Assert.debug(e); }
						}					
					}
				}
				
				// With no qualifying archive, getInfo receives an empty updates element.
				xml = xml + "</updates>";
				infoPane.setText(updateMgr.getInfo(xml));
			}
			
			infoPane.setCaretPosition(0);
			
		}
		catch (Exception ex)
		{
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
