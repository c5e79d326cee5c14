/*
 * Keeps the state of one product's update run: its status code, the list of available UpdateItems,
 * a generated information text, a background flag and the registered listeners. Updates arrive
 * either from the server, through checkForUpdates over the updateMessageHandler bean, or from a
 * local archive through addUpdateFile; both fill updateList and updateInformation. The status
 * decides which folders getUpdateDirectory and getProductDirectory return. prepareUpdater copies
 * the updater's libraries, configuration and platform launcher into that update directory.
 */
package net.evvemex.update;

import fad.app.impl.Application;
import fad.app.impl.Application_version;
import fad.lang.Resources;
import fad.messaging.IMA_message;
import fad.messaging.IMA_msg_handler;
import fad.messaging.MessagingFactory;
import fad.util.Assert;
import fad.util.SystemUtil;
import fad.util.io.Streams;
import fad.xml.dom.Document;
import fad.xml.dom.Element;
import fad.xml.dom.Node;
import fad.xml.dom.Stylesheet;

import fusion.lang.Files;
import fusion.lang.Strings;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.transform.TransformerException;

import galteza.io.ByteSource;
import galteza.io.ByteTarget;

public class Update_manager 
{		
	/**
	 * Status codes; UpdateDialog and the directory getters branch on them, and setStatus accepts
	 * any int.
	 */
	public static final int DOWNLOAD_STATUS = 0;
	public static final int INSTALL_STATUS  = 1;
	public static final int NEW_UPDATES_STATUS  = 2;
	public static final int REDOWNLOAD_STATUS  = 3;
	public static final int DOWNLOADING_STATUS = 4;
	public static final int DOWNLOADED_STATUS  = 5;
	
	private int status;
		
	protected String updateInformation;		 	
	protected UpdateItem[] updateList;	
	
	/**
	 * Raw list of UpdateListener; the fire methods cast each entry and call it in registration
	 * order.
	 */
	private final ArrayList listeners = new ArrayList();

	protected String productName;
	protected String displayProductName = null;
	protected String version;
	
	protected IMA_msg_handler soap  = null;
	
	private boolean background = false;
	
	public Update_manager(String productName, String displayProductName, String version, int status) 
	{		
		this.productName = productName;
		this.version     = version;
		this.status 	 = status;
		this.displayProductName = displayProductName;
		
		// Fetched once as the application's updateMessageHandler bean; checkForUpdates sends its
		// request through it.
		soap = (IMA_msg_handler)Application.getInstance().getBean("updateMessageHandler");
	}
	
	public String getVersion()
	{
		return version;
	}
	
	public String getProductName()
	{
		return productName;
	}
	
	public int getStatus()
	{		
		return status;
	}
	
	public void setStatus(int status)
	{		
		this.status = status;
	}
	
	public boolean is_in_background()
	{
		return background;
	}
	
	public void set_background(boolean background)
	{
		this.background = background;
	}
	
	public String getUpdateDirectory() 
	{
		File appData = Application.app_advisor().getUserData().getLocalAppData();
		
		// Install status uses the process's working directory; every other status uses the user's
		// local application data folder.
		if (getStatus()==INSTALL_STATUS)
			return new File(".").getAbsolutePath();
		
		return appData.getAbsolutePath();
	}
	
	public String getProductDirectory()
	{
		// Before installing (download, redownload or new updates) the product is the working
		// directory; otherwise it is the evvemex.product.dir system property, which is null if
		// unset.
		if (getStatus() == DOWNLOAD_STATUS || getStatus() == REDOWNLOAD_STATUS || getStatus() == NEW_UPDATES_STATUS )
			return new File(".").getAbsolutePath();
		return System.getProperty("evvemex.product.dir");
	}
	
	public String getProductLauncher()
	{
		return System.getProperty("evvemex.product.launcher");
	}
	
	public UpdateItem[] getUpdateItems()
	{
		// An empty list gives null rather than an empty array.
		if (updateList.length<=0) return null;
		return updateList;
	}
	
	protected String generateUpdateInformation(Node root) throws Exception
	{
		URL xslPath    = SystemUtil.getResource(Update_manager.class,"update.xsl");							
		Stylesheet sty = new Stylesheet(xslPath);
		
		// The whole owning document of root is transformed with the update.xsl resource, not only
		// the given node.
		Node transformed = root.getDocument().transform(sty);		
		return transformed.toXml(false);
	}
	
	public void prepareUpdater() throws Exception
	{
		String destdir = getUpdateDirectory();

		// Creates update/lib and update/config under the status-dependent update directory; the
		// local lib folder, if present, is copied into update/lib.
		new File(destdir, "update/lib").mkdirs();
		new File(destdir, "update/config").mkdirs();
		
		destdir = Files.concat(destdir, "update/lib");

		if (new File("lib").exists())
		{
			fad.util.io.Files.copyDirectory( new File("lib"), new File(destdir), true);
		} 
		
		URL url = Resources.getResource(Update_manager.class,"application.update.xml");
		
		File file = new File(getUpdateDirectory(), "update/config/app.xml");		
		if (file.exists()) file.delete();
		
		ByteSource.of(url).copyTo(ByteTarget.of(file));
		
		url = Resources.getResource(Update_manager.class,"version.properties");
		
		file = new File(getUpdateDirectory(), "update/config/version.properties");		
		if (file.exists()) file.delete();
		
		ByteSource.of(url).copyTo(ByteTarget.of(file));
				
		String updater;
		String vendor = Application.app_advisor().getVendor();
		
		// Launcher names are built from the vendor name passed through Strings.capitalize, plus
		// .exe or .sh.
		updater =  Strings.join( new String[] {Strings.capitalize(vendor), ".exe"} );			
		String updaterV4l =  Strings.join( new String[] {Strings.capitalize(vendor), ".sh"} );			
		
		// Windows copies the .exe launcher as updater64.exe together with updater64.ini. Elsewhere
		// a local updater.sh wins over the vendor .sh, and either one lands as update/updater.sh.
		// If neither exists, nothing is copied.
		if (SystemUtil.isWindowsOS())
		{
			fad.util.io.Files.copyFile(updater, Files.concat(getUpdateDirectory(), "update/updater64.exe"), true);			
			fad.util.io.Files.copyFile("updater64.ini", Files.concat(getUpdateDirectory(), "update/updater64.ini"), true);					
		}
		else if (fad.util.io.Files.fileExists("updater.sh"))
		{
			fad.util.io.Files.copyFile("updater.sh", Files.concat(getUpdateDirectory(), "update/updater.sh"), true);
		}
		else if (fad.util.io.Files.fileExists(updaterV4l) )
		{
			fad.util.io.Files.copyFile(updaterV4l, Files.concat(getUpdateDirectory(), "update/updater.sh"), true);
		}
		
		
		// Copied on any OS whenever the file exists.
		if (fad.util.io.Files.fileExists("nativelib64.dll"))
			fad.util.io.Files.copyFile("nativelib64.dll", Files.concat(getUpdateDirectory(), "update/nativelib64.dll"), true);
		
		
	}
	
	public boolean isValidUpdateFile(File file)
	{
		// Valid means a regular file that opens as a zip and has a metainf.xml entry; any
		// exception counts as invalid.
		if (!file.exists() || !file.isFile())
			return false;

		try {
			ZipFile zip  = new ZipFile(file, ZipFile.OPEN_READ);
			try {
				if (zip.getEntry("metainf.xml") == null ) return false;
			} finally {
				zip.close();
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}
	
	public void addUpdateFile(File file) throws Exception
	{
		if (!isValidUpdateFile(file))
			throw new InvalidUpdateException(InvalidUpdateException.INVALID_UPDATE_FILE);

		ZipFile zip = new ZipFile(file);
		URL url = file.toURL();
		String update;
		try {
			// The whole metainf.xml entry is read into memory before the zip is closed.
			InputStream input = zip.getInputStream(zip.getEntry("metainf.xml"));
			byte buffer[] = new byte[2048];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(out, 2048);

			int count;
			while ((count = input.read(buffer, 0, 2048)) != -1) {
				bos.write(buffer,0,count);
			}

			bos.close();
			out.close();
			input.close();

			update = out.toString();
		} finally {
			zip.close();
		}
		Document doc = new Document(update);

		String version = getNodeValue(doc, "/update/@version");
		String hash = getNodeValue(doc, "/update/@hash");
		String require_version = getNodeValue(doc, "/update/@requires");

		long len = file.length();

		// The required version must compare equal to the running version, not merely lower or
		// higher.
		if (versionCmp(getVersion(), require_version)!=0)
			throw new InvalidUpdateException(InvalidUpdateException.INVALID_UPDATE_VERSION, require_version);


		UpdateItem item = new UpdateItem(this,version,url,(int)len,hash);
		// Replaces any earlier list with this single item, which isManualUpdate then detects by
		// its file URL.
		updateList = new UpdateItem[]{item};		

		// The archive is also copied into the item's update root.
		fad.util.io.Files.copyFileToDirectory(url.getFile(), item.getUpdateRoot().getAbsolutePath(),true);

		updateInformation = generateUpdateInformation(doc);
	}

	private String getNodeValue(Node root, String xpath) throws TransformerException
	{				
		return root.queryValue(xpath);
	}

	public String getInfo() throws Exception
	{
		return getInfo(null);
	}
	
	public boolean new_updates_downloaded()
	{
		// Looks in <update dir>/update/<product>; returns true as soon as one .iuf there holds a
		// version newer than the running one.
		String updateDir = Files.concat(Files.concat(getUpdateDirectory(),"update/"), getProductName()); 			

		if (!new File(updateDir).exists())
			return false;			
		
		for(File f : fad.util.io.Files.listFiles( new File(updateDir) ) )
		{
			if (fad.util.io.Files.getExtension(f).equalsIgnoreCase("iuf"))
			{
				try
				{
					ZipFile zip = new ZipFile(f,ZipFile.OPEN_READ);
					try {

					ZipEntry entry = zip.getEntry("metainf.xml");
					// continue still runs the finally block, so skipped archives are closed too.
					if (entry == null ) continue;

					InputStream input = zip.getInputStream(entry);

					String metainf = Streams.toString(input);
					input.close();
					
					UpdateItem item = new UpdateItem(this, metainf, f);
					
					if (versionCmp(item.getVersion(), getVersion()) > 0)
					{						
						return true;
					}
					} finally {
						zip.close();
					}
				}
				catch (Exception e)
				{
					// Unreadable archives are logged and skipped.
					Assert.debug(e);
				}
			}
		}
		return false;
	}
	
	public String getInfo(String info) throws Exception
	{
		// With no argument the cached text is returned; with an argument it is always regenerated
		// from that XML.
		if (updateInformation == null && info == null) throw new Exception("No Update Informations available");
		
		if (updateInformation == null || info != null)
		{
			updateInformation = generateUpdateInformation((new Document(info)).getRootElement());
			// Drops a leading XML declaration and keeps only the text before any further one; for
			// example '<?xml version="1.0"?><p>a</p>' becomes '<p>a</p>'.
			String strings[] = updateInformation.replaceFirst("^<\\?xml[^<]*?>", "").split("<\\?xml[^<]*?>");
			if (strings.length>0)
				updateInformation = strings[0];
		}
		
		return updateInformation;
	}
	
	public boolean isManualUpdate()
	{
		// True only for a single item loaded from a local file: URL, as addUpdateFile creates.
		return (updateList.length == 1 && updateList[0].getLocation() != null && updateList[0].getLocation().getProtocol().equals("file"));
	}
		
	public double getTotalSizeInBytes()
	{
		double size = 0;
		
		for (int c=0;c<updateList.length;c++)
			size = size + updateList[c].getSize();
		
		return size;		
	}

	public boolean checkForUpdates() throws Exception
	{
		// Sends a CheckVersion request with the product name, version and display name, plus the
		// ima.update.beta and ima.update.manual system properties, each defaulting to false.
		IMA_message msg = MessagingFactory.createMessage("","","CheckVersion");
		
		Element product = msg.appendBodyElement("product");		
		product.setAttributeValue("version",this.version);    				    				
		product.setAttributeValue("name",this.productName);    				    				
		product.setAttributeValue("displayable_product",this.displayProductName);    				    				
		product.setAttributeValue("beta", System.getProperty("ima.update.beta","false"));
		product.setAttributeValue("manual", System.getProperty("ima.update.manual","false"));			
		
							
		IMA_message answer = soap.message(msg);
		
		// A null answer, or one with no update elements, returns false and leaves the previous
		// list and text untouched.
		if (answer==null)
			return false;
							    				
		List updates = answer.getNodeList("/message/body/update");
				
		if (updates.isEmpty()) return false;
		
		updateInformation = generateUpdateInformation(answer.getRootNode());
				
		updateList = new UpdateItem[updates.size()];
		URL url=null;
		for (int i=0;i<updates.size();i++)
		{				
			Element eUpdate = (Element)updates.get(i);
			String version  = eUpdate.getAttributeValue("version");
			String location = eUpdate.getAttributeValue("location");
			String strSize  = eUpdate.getAttributeValue("size");
			String hash     = eUpdate.getAttributeValue("hash");
			// A size that is not an integer string throws NumberFormatException after
			// updateInformation was replaced and with updateList partly filled.
			int sizeInbytes = (Integer.valueOf(strSize)).intValue();

			if (location.equals("file://manual"))
			{
				url = null;
			}
			else
			{	
				url =  new URL(location);
			}				
			UpdateItem item = new UpdateItem(this,version,url,sizeInbytes,hash);							
			updateList[i] = item;									
		}
		
		return true;
	}
	
	public boolean update_needs_manual_download()
	{
		// True if any item has no download location; false when no list was ever loaded.
		if ( updateList == null) return false;
		for (UpdateItem item : updateList)
		{
			if ( item.getLocation()==null ) return true;
		}
		return false;
	}
	
	public void deleteUpdateFiles( String version )
	{
		// Removes <update dir>/update/<product>/<version>; an IOException is only logged.
		String updateDir = Files.concat(Files.concat(Files.concat(getUpdateDirectory(),"update/"), getProductName()), version);				
		try {
			fad.util.io.Files.delete_directory(updateDir);
		} catch (IOException e) {
			Assert.debug(e);
		}
	}
	
	/**
	 * Update Listener Management
	 */
	public void addUpdateListener(UpdateListener listener)
	{
		listeners.add(listener);
	}
	
	public void removeUpdateListener(UpdateListener listener)
	{
		listeners.remove(listener);
	}
	
	public void fireUpdateCanceled()
	{
		for(int i=0; i<listeners.size(); i++)
		{
			((UpdateListener)listeners.get(i)).canceled();
		}
	}
	
	public void fireUpdateFinished()
	{
		for(int i=0; i<listeners.size(); i++)
		{
			((UpdateListener)listeners.get(i)).finished();
		}
	}

	public int versionCmp(String v1, String v2)
	{
		// Delegates to Application_version; UpdateItem uses this for equality and ordering.
		return Application_version.versionCmp(v1, v2);
	}
}
