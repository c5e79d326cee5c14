/*
 * Represents one update package by version, source URL, size and optional hash, and works out
 * where its .iuf file lives locally. getDownload wraps that file in a Download. execute unzips it
 * into the product's update folder and runs the Ant build.xml it contains. Equality and ordering
 * compare versions through the owning Update_manager.
 */
package net.evvemex.update;

import appKit.download.Download;

import fad.app.impl.Application;
import fad.util.Assert;
import fad.util.StringUtil;
import fad.util.io.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.Optional;

import galteza.text.Strings;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

import ixrerix.Xml;

public class UpdateItem implements Comparable<UpdateItem>
{
	private String version;
	private URL location;
	private File updateExecutionDir;
	private long size;
	private final Update_manager updateMgr;
	private Download download;
	private File updateRoot;
	private File updateFile;
	
	private UpdateItem(Update_manager updateMgr)
	{
		this.updateMgr = updateMgr;
	}

	/**
	 * Used for .iuf files already on disk: the version is the root element's version attribute in
	 * the metainf XML. On failure the error is logged and version or location stay null. Size
	 * stays 0 and hash empty.
	 */
	public UpdateItem(Update_manager updateMgr, String metainf, File file)
	{
		this(updateMgr);
		
		try
		{			
			location = file.toURL();
			version = Xml.load(Xml.xml_input_source(new StringReader(metainf)),Xml.DocumentType.TINY_TREE).getRootElement().attr_val("version");
		}
		catch (Exception e)
		{
			Assert.debug(e);
		}
	}
	
	/**
	 * Empty unless a non-empty hash is supplied; used to discard a matching leftover part file and
	 * passed to the Download.
	 */
	private Optional<String> hash = Optional.empty();

	public UpdateItem(Update_manager updateMgr, String version, URL location, int size, String hash)
	{
		this(updateMgr);
		this.version 	= version;
		this.location  	= location;
		this.size      	= size;
		this.hash      	= Optional.ofNullable(Strings.emptyToNull(hash));
	}	

	@Override
	public boolean equals(Object obj)
	{
		// Also equal to a String naming an equivalent version, as judged by versionCmp.
		if (obj instanceof UpdateItem)
		{
			return updateMgr.versionCmp(getVersion(), ((UpdateItem)obj).getVersion()) == 0;
		}
		return obj instanceof String && updateMgr.versionCmp(getVersion(), (String)obj) == 0;
	}
	
	@Override
	public int hashCode()
	{
		return version.hashCode();
	}

	public String getVersion()
	{
		return version;
	}
	
	public URL getLocation()
	{
		return location;
	}
	
	public void delete()
	{		
		try
		{
			// Only schedules removal at JVM exit; errors are logged.
			getUpdateFile().deleteOnExit();		
		}
		catch (Exception e)
		{
			Assert.debug(e);
		}
	}

	public void execute() 
			throws UpdateExecutionException, IOException
	{
		String updateRoot = getUpdateExecutionDirectory().getAbsolutePath();
		
		Assert.debug("unip " + updateRoot);
		Files.unzip(getUpdateFile(), getUpdateExecutionDirectory().getAbsolutePath());
		
		File antScript = new File(updateRoot, "build.xml");
		
		Assert.debug("buildfile: " + antScript.getAbsolutePath());
		
		Project p = new Project();
		p.setUserProperty("ant.file" , antScript.getAbsolutePath());
		p.init();
		ProjectHelper helper = ProjectHelper.getProjectHelper();
		p.addReference("ant.projecthelper", helper);		
		helper.parse(p, antScript);
		
		// In IDE mode the script is unpacked and parsed, but no target runs.
		if (Application.IDE_MODE)
		{
			return;
		}
		
		p.setProperty("product.dir", System.getProperty("evvemex.product.dir"));
		
		try
		{
			// Runs the script's default target; a BuildException surfaces as IOException.
			p.executeTarget(p.getDefaultTarget());
		}
		catch (BuildException e)
		{
			Assert.debug(e);
			throw new IOException(e);
		}
	}
	
	protected File getUpdateExecutionDirectory() 
	{
		// Cached after the first call. Example: product dir /opt/app, product ima and version 2.1
		// give /opt/app/update/ima/2.1, which is created if absent.
		if (updateExecutionDir != null) return updateExecutionDir;
		
		String productName 		= updateMgr.getProductName();
		String productDiretory	= System.getProperty("evvemex.product.dir");
		
		Assert.debug("update productName=%s",productName);			
		Assert.debug("update version=%s",version);			
		Assert.debug("evvemex.product.dir=%s",productDiretory);		
		
		productDiretory = new File(productDiretory, "update").getAbsolutePath();
		Assert.debug("updateDirectory=%s",productDiretory);		
		productDiretory = new File(productDiretory, productName).getAbsolutePath();
		productDiretory = new File(productDiretory, version).getAbsolutePath();
		Assert.debug("updateDirectory=%s",productDiretory);		
		
		updateExecutionDir = new File(productDiretory);
		updateExecutionDir.mkdirs();
		
		return updateExecutionDir;	
	}
	
	protected File getUpdateRoot()
	{
		// Same layout below getUpdateDirectory, which depends on the manager's status at the first
		// call; later calls return the cached folder.
		if (updateRoot != null) return updateRoot;
		
		String dir = updateMgr.getUpdateDirectory();		
		dir = Files.concat(dir, "update");
		dir = Files.concat(dir, updateMgr.getProductName());
		dir = Files.concat(dir, version);
		
		updateRoot = new File(dir);
		updateRoot.mkdirs();
		
		return updateRoot;
	}
	
	private File getUpdateFile()
	{
		if (updateFile != null) return updateFile;
		
		// A file: location is used as the update file itself; otherwise the file is update.iuf in
		// the update root.
		if (location!=null && location.getProtocol().equals("file"))
		{
			String path = location.getFile();
			updateFile = new File(path);
		}
		else
		{
			File updifi = getUpdateRoot();
			
			if (updifi != null)
			{
				try
				{
					File partFile = new File(updifi.getAbsolutePath(),"update.iuf.part");					
					// A leftover part file whose MD5 hex matches the expected hash is deleted.
					// With no hash, get() throws, the error is logged and the part file stays.
					if (partFile.exists() && StringUtil.encode_hex_string(Files.md5_digest(partFile)).equals(hash.get()) )
					{
						partFile.delete();
					}					
				}
				catch (Exception ex)
				{
					Assert.debug(ex);
				}				
				updateFile = new File( updifi.getAbsolutePath(), "update.iuf" );
			}
		}
		
		return updateFile;
	}

	public double getSize()
	{
		return size;
	}

	public Download getDownload() throws FileNotFoundException
	{
		// Null when there is no location, as for manual updates; otherwise the Download is created
		// once and reused.
		if (download != null) return download;
		
		File updifi = getUpdateFile();
		
		if (updifi != null && location!=null )
		{			
			download = new Download(location, updifi, size, true, hash);
			
			return download;
		}
		
		return null;
	}

	@Override
	public int compareTo(UpdateItem obj)
	{
		return updateMgr.versionCmp(getVersion(), obj.getVersion());
	}
}
