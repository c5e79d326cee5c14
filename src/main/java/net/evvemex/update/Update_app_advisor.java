/*
 * Application advisor for the standalone updater. It loads the application version from
 * version.properties at initialization. After startup it opens the update dialog on the Swing
 * event thread in install status. The preferences and about overrides only delegate, and no
 * embedded web engine is provided.
 */
package net.evvemex.update;

import fad.app.impl.Application;
import fad.app.impl.Application_advisor;
import fad.app.impl.Application_launcher;
import fad.app.impl.Application_version;
import fad.swingXt.Swing;
import fad.util.Assert;

import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import wt_kit.Web_engine;

public class Update_app_advisor extends Application_advisor 
{
	@Override
	public void preferences() throws Throwable
	{
		super.preferences();
	}
	
	@Override
	public void about(Window window)
	{
		super.about(window);
	}
	
	
	@Override
	protected void initialize(Application_launcher launcher) 
	{
		super.initialize(launcher);
		
		// An IOException while reading version.properties is rethrown unchecked, which stops
		// initialization.
		try(InputStream is = launcher.find_resource_by_filename_as_stream("version.properties"))
		{
				
			Properties props = new Properties();
			props.load(is);
				
			setVersion(new Application_version(props));
		}
		catch(IOException ex)
		{
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	protected void on_startup(Application_launcher launcher)
	{
		super.on_startup(launcher);
		Assert.debug("Update_app_advisor::onPreStartup()");		
	}
	
	@Override
	protected void onPostStartup(Application_launcher launcher)
	{
		super.onPostStartup(launcher);
		Assert.debug("Update_app_advisor::onPostStartup()");
		
		String version  = getVersion().version_string();
		
		Assert.debug("IMA_app_advisor.onPostStartup() version=%s ", version);
		Assert.debug("evvemex.product.dir=%s",System.getProperty("evvemex.product.dir"));
		
		Swing.dispatch_to_edt(()->
		{
			// INSTALL_STATUS makes the manager use the working directory as its update directory.
			Update_manager update_manager = new Update_manager("ima", Application.app_advisor().application_title(), version, Update_manager.INSTALL_STATUS);
			new UpdateDialog(update_manager).show();				
		});
	}	

	@Override
	public Web_engine embedded_web_engine()
	{
		return null;
	}
}
