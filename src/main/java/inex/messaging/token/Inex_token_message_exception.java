package inex.messaging.token;

import ixrerix.XML_element;

/**
 * The inex token service answered a token request with an inex:Error.
 */
public class Inex_token_message_exception extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final transient XML_element error;

    public Inex_token_message_exception(XML_element error) {
        super(error == null ? "inex token request failed" : "inex token request failed: " + error.text().trim());
        this.error = error;
    }

    public XML_element error() {
        return error;
    }
}
