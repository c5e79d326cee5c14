/*
 * Makes sure a valid deeplink token is stored in the deeplink messaging configuration. When the
 * stored token is missing or expired, or its user is not valid, it requests a new one with the
 * login and password passed as action parameters. A failed request is reported and the action ends
 * with false.
 */
package inex.messaging.deeplink;

import fad.app.error.Error_support;
import fad.token.Token;

import inex.messaging.Inex_deeplink_messaging_configuration;
import inex.messaging.token.Inex_token_manager;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.evvemex.ida.gui.action.Managed_abstract_action;

public class Get_deeplink_token_action extends Managed_abstract_action {
    private Map<Object, Object> params;
    public Get_deeplink_token_action () { super ("cmd_get_deeplink_token_action"); }
    public Get_deeplink_token_action (String name) { super (name); }
    @Override
    protected boolean doExecute() throws Throwable
    {
        params = getParameters ();
        
        // Either value may be absent. Optional.get then throws inside the try below, and the error
        // is reported like any failed request.
        Optional<String> login_value = Optional.ofNullable ((String) params.get ("login"));
        Optional<String> password_value = Optional.ofNullable ((String) params.get ("password"));
        
        final Inex_token_manager inex_token_manager = new Inex_token_manager (new Inex_deeplink_messaging_configuration ());
        Token token = inex_token_manager.configuration ().getToken ();
        
        if ((token == null) || !token.isValid () || !inex_token_manager.configuration ().is_user_valid ()) {
            // The old token is cleared first, so a failed request leaves no token stored.
            inex_token_manager.configuration ().setToken (null);
            Map<Object, Object> parameters = new HashMap<Object, Object> ();
            parameters.putAll (getParameters ());
            try {
                token = inex_token_manager.request_deeplink_token (login_value.get (), password_value.get (), inex_token_manager.configuration ().getTokenType ());
                inex_token_manager.configuration ().setToken (token);
            }
            catch (final Throwable t) {
                Error_support.report (t);
                return false;
            }
        }
        return true;
    }
}
