/*
 * Fills in the user, password and encryption key from the sync preferences whenever the inherited
 * value is null or empty. The user falls back only while an app advisor exists and its user-data
 * document is non-null. The password falls back only while an advisor exists, and the key falls
 * back in every case. Because the inherited destination lookup calls getUser, a user taken from
 * the preferences also feeds its %holder substitution.
 */
package fad.messaging.config;

import fad.app.impl.Application;

import ima.controller.IMA_sync_preferences;

/**
 * Messaging configuration obtaining default values from the sync preferences.
 * @see Application#app_advisor()
 * @see IMA_sync_preferences#ima_sync_preferences()
 */
public class InvedawebMessagingConfiguration extends IBSMessagingConfiguration
{
	private boolean hasAppAdvisor ()
	{
		return  Application.app_advisor () != null;
	}

	@Override
	public String getUser ()
	{
		final String user = super.getUser ();
		// An empty string from the superclass counts as missing, just as null does.
		if ((user == null  ||  user.length () == 0) && hasAppAdvisor ())
		{
			if (Application.app_advisor ().getUserData ().getDocument() != null)
			{	final String path = "/*/Invedaweb/User/text()";
				return IMA_sync_preferences.ima_sync_preferences ().xpath_val (path);
			}
		}
		return user;
	}
	
	@Override
	public String getPassword ()
	{
		final String password = super.getPassword ();
		if (hasAppAdvisor () && (password == null  ||  password.length () == 0))
		{	final String path = "/*/Invedaweb/Password/text()";
			return IMA_sync_preferences.ima_sync_preferences ().xpath_val (path);
		}
		return password;
	}

	@Override
	public String getEncryptionKey ()
	{
		final String key = super.getEncryptionKey ();
		if (key == null  ||  key.length () == 0)
		{	final String path = "/*/Invedaweb/SyncKey/text()";
			return IMA_sync_preferences.ima_sync_preferences ().xpath_val (path);
		}
		return key;
	}
}
