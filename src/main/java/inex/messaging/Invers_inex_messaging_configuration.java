/*
 * Keeps the inex token of the licensed user in the application memento child "INEX", under the
 * keys "login", "token" and "expires". getUser falls back to the license login when the base
 * configuration holds no user. setToken writes that user beside the token, and is_user_valid
 * compares the two, so a token stored for another login doesn't count as valid. getToken rebuilds
 * the Token from the stored identifier and encoded expiry date, and returns null when nothing
 * usable is stored.
 */
package inex.messaging;

import fad.app.impl.Application;
import fad.swingXt.Memento;
import fad.token.Token;
import fad.util.Assert;

import fusion.lang.Strings;

import ima.license.IMA_license;

import java.text.ParseException;
import java.util.Date;

import net.evvemex.ima.InexMessageHandlers;

/**
 * The inex configuration of the licensed user: its login is the login of the license; its token
 * (for the token and depot services) is kept in the memento "INEX".
 */
public class Invers_inex_messaging_configuration extends Inex_messaging_configuration {

    @Override
    public Inex_message_handler create_token_message_handler() {
        return InexMessageHandlers.createLiveInversInexTokenMessageHandler();
    }

    @Override
    public Memento memento() {
        return Application.getInstance().getMemento().getChild("INEX", true);
    }

    @Override
    public String getUser() {
        String user = super.getUser();
        // A user set on the configuration itself comes first; only an empty one falls back to the
        // license login.
        if (!Strings.isEmpty(user)) return user;
        return IMA_license.ima_license().login();
    }

    @Override
    public boolean is_user_valid() {
        // the token belongs to the login it was requested for
        Memento memento = memento();
        String user = getUser();
        return memento != null && user != null && user.equals(memento.getString("login"));
    }

    @Override
    public Token getToken() {
        Memento memento = memento();
        if (memento == null) return null;
        try {
            String identifier = memento.getString("token");
            if (Strings.isEmpty(identifier)) return null;
            // An expiry text that can't be decoded ends in the catch below and gives null, as if
            // no token were stored.
            Date expires = Token.decodeDate(memento.getString("expires"));
            return new Token(identifier, expires);
        } catch (ParseException e) {
            Assert.debug(e);
            return null;
        }
    }

    @Override
    public void setToken(Token token) {
        Memento memento = memento();
        if (memento == null) return;
        if (token == null) {
            // Only token and expires are removed; login stays, and getToken then returns null
            // because the identifier is empty.
            memento.remove("token");
            memento.remove("expires");
        } else {
            // The login is stored with the token so is_user_valid can later tell whether the token
            // was requested for the current user.
            memento.putString("login", getUser());
            memento.putString("token", token.getIdentifier());
            memento.putString("expires", Token.encodeDate(token.getExpirationDate()));
        }
    }

    @Override
    public String getTokenType() {
        return "http://inex.evvemex.net/token/invers";
    }
}
