/*
 * Loads XSL stylesheets from managed resources, files or URLs. Each constructor turns its source
 * into the URI that the base Stylesheet reads from, and picks the XSL_uri_resolver it uses. On
 * read, createInputStream opens that URI through the shared Managed_file_resolver, and passes the
 * stream through decrypt if the crypt flag was set at construction. A name can be given or taken
 * from the file name.
 */
package managed_data;

import fad.util.Assert;
import fad.util.BeanUtil;
import fad.util.SystemUtil;
import fad.xml.dom.Stylesheet;
import fad.xml.dom.XSL_uri_resolver;

import fusion.lang.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class Managed_stylesheet extends Stylesheet 
{
	private String name;
	/**
	 * Only the constructors that take a crypt argument set this; all others leave it false, so
	 * their content is read as is.
	 */
	private boolean crypt_explicit_enabled=false;

	public static final Managed_xsl_uri_resolver defaultResolver=Managed_xsl_uri_resolver.createDefaultResolver();
	
	public Managed_stylesheet(File file)
	{
		this(file,defaultResolver);
	}
	
	public Managed_stylesheet(String managed_resource)
	{
		this(managed_resource,false);
	}
		
	public Managed_stylesheet(String path,boolean crypt_enabled)
	{
		super();
	
		// Resolution or URI conversion failures are rethrown unchecked, so a bad path fails at
		// construction rather than on the first read.
		try{uri=Managed_file_resolver.getResolver().getResource(path).toURI();}
		catch (IOException | URISyntaxException e){throw new RuntimeException(e);}
				
		this.crypt_explicit_enabled=crypt_enabled;
		uriResolver=defaultResolver;
	}

	public Managed_stylesheet(String managed_resource, XSL_uri_resolver resolver)
	{
		this(managed_resource,resolver,false);
	}

	public Managed_stylesheet(String managed_resource, XSL_uri_resolver resolver,boolean crypt)
	{
		// Goes through the File constructor, so the resource is first resolved to a file and then
		// back to a URI from that file's path.
		this(Managed_file_resolver.getResolver().getFile(managed_resource));
		
		this.uriResolver=resolver;
		this.crypt_explicit_enabled=crypt;
	}

	public boolean isCrypt_explicit_enabled() 
	{
		return crypt_explicit_enabled;
	}

	@Override
	public Managed_xsl_uri_resolver create_uri_resolver(Object enforcedResolver)
	{
		Class resolver=Managed_xsl_uri_resolver.getDefaultResolver();
		
		// The resolver class comes from Managed_xsl_uri_resolver.getDefaultResolver(). A non-null
		// enforcedResolver is passed to its constructor; otherwise the no-argument constructor is
		// used.
		return enforcedResolver!=null?(Managed_xsl_uri_resolver) BeanUtil.instantiate(resolver,enforcedResolver):(Managed_xsl_uri_resolver) BeanUtil.instantiate(resolver);
	}

	public Managed_stylesheet(File managedFile, XSL_uri_resolver resolver)
	{
		super();
		
		try{this.uri=Managed_file_resolver.getResolver().getResource(managedFile.getPath()).toURI();}
		catch (Throwable t)
		{
			SystemUtil.logger.severe("Fehler beim laden:" + managedFile.getPath());
			throw new RuntimeException(t);
		}
		
		this.uriResolver=resolver;
	}
	
	public Managed_stylesheet(URL url, XSL_uri_resolver resolver) throws URISyntaxException 
	{
		this(url,resolver,false);
	}

	public Managed_stylesheet(URL url, XSL_uri_resolver resolver,boolean crypt_enabled) 
	{
		super(url,resolver);
		
		this.crypt_explicit_enabled=crypt_enabled;
	}
	
	public Managed_stylesheet(URL managed_url) 
	{
		super(managed_url,defaultResolver);
		
		this.uriResolver=defaultResolver;
	}
	
	public Managed_stylesheet(File file,String name) 
	{
		this(file);
		this.name=name;
		this.uriResolver=defaultResolver;
		
		if (Strings.isEmpty(name))
		{
			final String filename=file.getName();
			// Cuts at the first dot, so "Order_Form.v2.xsl" becomes "order-form" after lowercasing
			// and replacing underscores.
			final int dot=filename.indexOf(".");
			this.name=(dot<0?filename:filename.substring(0,dot)).toLowerCase().replace("_","-");
		}
	}
		
	@Override
	protected InputStream createInputStream() 
	{
		try 
		{
			URI uri=getURI();
			
			InputStream result=null;
			if (uri!=null) result=Managed_file_resolver.getResolver().getInputStream(uri.toURL());
			// The decrypt step wraps the stream only when crypt was set. Any exception here comes
			// out as a RuntimeException.
			return isCrypt_explicit_enabled()?Managed_file_resolver.getResolver().decrypt(result):result;
		}
		catch (Exception e) {throw new RuntimeException(e);}
	}

	@Override
	public String toString() 
	{
		try{return getSystemId();}
		catch (IOException e){Assert.debug(e);return super.toString();}
	}

	public String name() {return name;}
	public void name(String _name) {this.name=_name;}
	
}
