/*
 * Configures INEX messaging for deeplink tokens and keeps the login and the token with its expiry
 * in the "INEXDeeplink" child memento. The expected user comes from the sync preferences when they
 * are activated, otherwise from the license login when the vendor is "invers", otherwise it is
 * empty. The constructor and is_user_valid both derive the user this way, so a stored user stays
 * valid until either source changes. Storing a different non-empty login removes the stored token,
 * so a token always belongs to the current login.
 */
package inex.messaging;

import fad.app.impl.Application;
import fad.swingXt.Memento;
import fad.token.Token;
import fad.util.Assert;

import fusion.lang.Strings;

import ima.controller.IMA_sync_preferences;
import ima.license.IMA_license;

import java.text.ParseException;
import java.util.Date;

import net.evvemex.ima.InexMessageHandlers;

public class Inex_deeplink_messaging_configuration extends Inex_messaging_configuration {

    /**
     * This in-memory user takes precedence over the stored login in getUser.
     */
    String user;

    public	Inex_deeplink_messaging_configuration ()
    {
    	String initial_user = "";
    	if (IMA_sync_preferences.ima_sync_preferences().is_activated()) {
    		initial_user= IMA_sync_preferences.ima_sync_preferences().user();
    	} else if (Application.getInstance().getVendor().equals("invers")) {
	    	initial_user = IMA_license.ima_license().login();
        }

    	// An empty initial user is kept in memory only, because setUser writes nothing to the
    	// memento for an empty value.
    	setUser(initial_user);
    } // end of Inex_deeplink_messaging_configuration()

    @Override
    public Inex_message_handler	create_token_message_handler ()
    {
        return InexMessageHandlers.createLiveDeeplinkInexTokenMessageHandler();
    } // end of create_token_message_handler()


    @Override
    public Memento memento () {
        return Application.getInstance().getMemento().getChild("INEXDeeplink", true);
    } // end of memento()

    @Override
    public Token getToken() {
    	if (memento() != null) {
    		try {
		    	String token_string = memento().getString("token");
	    		// A missing or empty token means no token, and the expiry is then not read at all.
	    		if (Strings.isEmpty(token_string))
		    		return null;
		    	Date date = Token.decodeDate(memento().getString("expires"));
		    	return new Token(token_string, date);
	        } catch (ParseException e) {
	            Assert.debug(e);
	        	return null;
	        }
       } else
    	   return null;
    } // end of getToken()

    @Override
    public void setToken(Token token) {
    	if (memento() != null) {
        	// Removing both keys makes later getToken calls return null.
        	if (token == null) {
        		memento().remove("token");
        		memento().remove("expires");
        	} else {
	    		String identifier = token.getIdentifier();
	    		String expires = Token.encodeDate(token.getExpirationDate());
		    	memento().putString("token", identifier);
		    	memento().putString("expires", expires);
	    	}
    	}
    } // end of setToken()
    
    @Override
    public boolean is_user_valid() {
    	String expected_user = "";
    	if (IMA_sync_preferences.ima_sync_preferences().is_activated()) {
    		expected_user = IMA_sync_preferences.ima_sync_preferences().user();
    	} else if (Application.getInstance().getVendor().equals("invers")) {
	    	expected_user = IMA_license.ima_license().login();
        }
    	// If getUser returns null, the comparison is false and the user counts as invalid.
    	return expected_user.equals(getUser());
    } // end of is_user_valid()

    @Override
    public String getUser () {
	    if (user != null)
		    return user;
	    if (memento() != null) {
		    String login = memento().getString("login");
		    if (!Strings.isEmpty(login))
		        return login;
		}
		return null;
    } // end of getUser()


    @Override
    public void setUser (String user)
    {
        this.user = user;
        // Only a non-empty login that differs from the stored one is written. Stored "a" and new
        // "b" writes "b" and drops the token, while setting "a" again keeps the existing token.
        if (memento() != null && !user.isEmpty() && !user.equals(memento().getString("login"))) {
            memento().putString("login", user);
            memento().remove("token");
            memento().remove("expires");
        }
    } // end of setUser()


    @Override
    public String	getTokenType ()
    {
        return "http://inex.evvemex.net/token/app";
    } // end of getTokenType()

} // end of Inex_deeplink_messaging_configuration
