package inex.messaging.token;

import fad.messaging.config.AbstractMessagingConfiguration;
import fad.token.Token;
import fad.token.TokenManager;

import inex.messaging.Inex_message_handler;
import inex.messaging.Inex_messaging_configuration;

import java.io.IOException;
import java.text.ParseException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;

import ixrerix.XmlDocument;

/**
 * Gets the tokens of an inex configuration: the stored one while it is valid and belongs to the
 * configured user, else a new one from the inex token service (a request signed with the user's
 * key pair), which is then stored.
 */
public class Inex_token_manager {

    private final Inex_messaging_configuration configuration;

    public Inex_token_manager(Inex_messaging_configuration configuration) {
        this.configuration = configuration;
    }

    public Inex_messaging_configuration configuration() {
        return configuration;
    }

    public Token getToken() throws Exception {
        Token token = configuration.getToken();
        if (token != null && token.getExpirationDate() != null && token.isValid() && configuration.is_user_valid())
            return token;

        Inex_message_handler handler = configuration.create_token_message_handler();
        handler.token_manager(this);
        String request = handler.inex_token_request_message(configuration.getUser());
        XmlDocument response = handler.inex_token_message(request);

        token = token_of(response);
        configuration.setToken(token);
        return token;
    }

    /**
     * A token of the given type for login and password, from the token server (as TokenManager
     * asks for it).
     */
    public Token request_deeplink_token(String login, String password, String token_type) throws IOException {
        AbstractMessagingConfiguration request = new AbstractMessagingConfiguration();
        request.setUser(login);
        request.setPassword(password);
        request.setTokenType(token_type);
        return new TokenManager(request).getToken();
    }

    /** The token of an answer: its inex:Identifier, valid until its inex:Expires. */
    static Token token_of(XmlDocument response) throws IOException {
        String identifier = response.xpath_text("//*[local-name()='Identifier']").trim();
        if (identifier.isEmpty())
            throw new IOException("no token in the answer of the inex token service");
        String expires = response.xpath_text("//*[local-name()='Expires']").trim();
        return new Token(identifier, parse_date(expires));
    }

    private static Date parse_date(String text) throws IOException {
        try {
            return Token.decodeDate(text);
        } catch (ParseException e) {
            try {
                return Date.from(OffsetDateTime.parse(text).toInstant());
            } catch (DateTimeParseException e2) {
                throw new IOException("no expiry date in the answer of the inex token service: " + text, e2);
            }
        }
    }
}
