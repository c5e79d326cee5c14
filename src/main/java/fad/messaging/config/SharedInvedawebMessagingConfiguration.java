/*
 * Overrides the user, key and token accessors and the password getter to work directly on the sync
 * preferences document, under its Invedaweb element. The token is kept as the Token element's
 * value, with its expiry in an expires attribute. setUser, setEncryptionKey and setToken update
 * the document and then store it, reporting a failed store through Assert.debug instead of
 * throwing. Without a preferences instance, the string getters return an empty string, getToken
 * returns null and those setters do nothing.
 */
package fad.messaging.config;

import fad.token.Token;
import fad.util.Assert;

import fusion.lang.Strings;

import ima.controller.IMA_sync_preferences;

import java.text.ParseException;
import java.util.Date;

import managed_data.File_line;

import ixrerix.XML_element;

/**
 * Messaging configuration reading its values from the sync preferences. Setters store the changed preferences.
 * @see IMA_sync_preferences#ima_sync_preferences()
 */
public class SharedInvedawebMessagingConfiguration extends InvedawebMessagingConfiguration
{
	@Override
	public String getUser ()
	{
		final IMA_sync_preferences pref = IMA_sync_preferences.ima_sync_preferences ();
		// Example: with no preferences this returns "", which is not null, so the inherited
		// destination lookup replaces %holder with an empty string.
		if (pref != null) return pref.xpath_val ("/*/Invedaweb/User/text()");
		return "";
	}

	@Override
	public void setUser (String user)
	{
		final IMA_sync_preferences pref = IMA_sync_preferences.ima_sync_preferences ();
		if (pref != null)
		{
			pref.set_value ("/*/Invedaweb/User", user);
			// A failed store is only reported, and the value set above is not undone here.
			try { pref.store (File_line.file_line ("SharedInvedawebMessagingConfiguration")); }
			catch (Exception x) { Assert.debug ("Storing token within preferences failed", x); }
		}
	}

	@Override
	@Deprecated
	public String getPassword ()
	{
		// setPassword is not overridden in this class, so this getter reads only what the
		// preferences hold.
		final IMA_sync_preferences pref = IMA_sync_preferences.ima_sync_preferences ();
		if (pref != null) return pref.xpath_val ("/*/Invedaweb/Password/text()");
		return "";
	}

	@Override
	public String getEncryptionKey()
	{
            final IMA_sync_preferences pref = IMA_sync_preferences.ima_sync_preferences ();
            if (pref != null)  return pref.xpath_val("/*/Invedaweb/SyncKey/text()");
            return "";
	}

	@Override
	public void setEncryptionKey(String key)
	{
            final IMA_sync_preferences pref = IMA_sync_preferences.ima_sync_preferences ();
            if (pref != null)
            {   pref.set_value("/*/Invedaweb/SyncKey", key);
                try { pref.store (File_line.file_line ("setEncryptionKey")); }
                catch (Exception x) { Assert.debug ("Storing token within preferences failed", x); }
            }
	}

	@Override
	public Token getToken() {
		final IMA_sync_preferences pref = IMA_sync_preferences.ima_sync_preferences();
		if (pref != null) {
			try {
				// The identifier is the element's value and the expiry is its expires attribute,
				// matching what setToken writes.
				String token = pref.xpath_val("/*/Invedaweb/Token");
				if (Strings.isEmpty(token))
					return null;
				// An unparsable expiry is reported through Assert.debug and yields null.
				Date expires = Token.decodeDate(pref.xpath_val("/*/Invedaweb/Token/@expires"));
				return new Token(token, expires);
			} catch (ParseException x) {
				Assert.debug(x);
			}
		}
		return null;
	}

	@Override
	public void setToken(Token token)
	{
		final IMA_sync_preferences pref = IMA_sync_preferences.ima_sync_preferences ();
		if (pref != null) {
			if (token == null) {
				// remove the token element and mark the preferences as changed
				XML_element elem = pref.xpath_elem("/*/Invedaweb/Token");
				((XML_element) elem.parent()).remove_child(elem);
				pref.setChanged();
			} else {
				String id = token.getIdentifier();
				String expires = Token.encodeDate(token.getExpirationDate());
				pref.set_value("/*/Invedaweb/Token", id);
				pref.set_value("/*/Invedaweb/Token/@expires", expires);
			}
			// Runs after either branch, so both clearing and setting the token are stored right
			// away.
			try { pref.store (File_line.file_line ("SharedInvedawebMessagingConfiguration")); }
			catch (Exception x) { Assert.debug ("Storing token within preferences failed", x); }
		}
	}

	@Override
	public String getTokenType() {
		// Differs from the KIMA variant's identifier, and setTokenType rejects any change.
		return "http://ws.vendor.example/service/2014/07/sc/sync";
	}

	@Override
	public void setTokenType(String type) {
		throw new UnsupportedOperationException("token type must not be changed");
	}
}
