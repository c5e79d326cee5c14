/*
 * Keeps a login and session token in the application's "KIMA" memento node, while getUser reports
 * the user from the sync preferences. setUser and setToken keep the stored login, token and expiry
 * consistent: a new or cleared login discards the token, and clearing the token also forgets the
 * login. getToken rebuilds a Token from the stored identifier and encoded expiry, and the token
 * type is fixed.
 */
package fad.messaging.config;

import fad.app.impl.Application;
import fad.swingXt.Memento;
import fad.token.Token;
import fad.util.Assert;

import fusion.lang.Strings;

import ima.controller.IMA_sync_preferences;

import java.text.ParseException;
import java.util.Date;

public class KIMAMessagingConfiguration extends IBSMessagingConfiguration
{
	/**
	 * The node is looked up again on each call, and every caller checks the result for null.
	 */
	private Memento memento() {
		return Application.getInstance().getMemento().getChild("KIMA", true);
	}

	@Override
        public String getUser()
        {
            // Reads the preferences, not the memento, so the login written by setUser is not read
            // back here; returns null when no preferences exist.
            final String path = "/*/Invedaweb/User/text()";
            IMA_sync_preferences ima = IMA_sync_preferences.ima_sync_preferences();
            if( ima != null )
               return ima.xpath_val(path);
            return null;
        }


        @Override
        public void setUser(String user)
        {
            Memento memento = memento();
            if (memento != null) {
                if (Strings.isEmpty(user)) {
                    memento.remove("login");
                    memento.remove("token");
                    memento.remove("expires");
                } else if (!user.equals(memento.getString("login"))) {
                    memento.putString("login", user);
                    memento.remove("token");
                    memento.remove("expires");
                }
            }
        }

	@Override
	public Token getToken() {
            Memento memento = memento();
            if (memento != null) {
                try {
                    String value = memento.getString("token");
                    if (Strings.isEmpty(value))
                        return null;
                    // A ParseException from decoding the expiry is reported through Assert.debug
                    // and leads to null.
                    Date expires = Token.decodeDate(memento.getString("expires"));
                    return new Token(value, expires);
                } catch (ParseException x) {
                    Assert.debug(x);
                }
            }
            return null;
	}

	@Override
	public void setToken(Token token) {
            Memento memento = memento();
            if (memento != null) {
                if (token == null) {
                    // Clearing the token also removes the login, so a later setUser with the same
                    // name stores it again instead of skipping it.
                    memento.remove("login");
                    memento.remove("token");
                    memento.remove("expires");
                } else {
                    String value = token.getIdentifier();
                    String expires = Token.encodeDate(token.getExpirationDate());
                    memento.putString("token", value);
                    memento.putString("expires", expires);
                }
            }
	}

	@Override
	public String getTokenType() {
		return "http://ws.vendor.example/service/2017/12/sc/kima";
	}

	@Override
	public void setTokenType(String type) {
		throw new UnsupportedOperationException("token type must not be changed");
	}
}
