package inex.messaging;

import ixrerix.XmlDocument;

/**
 * An inex answer whose status is NOK (or missing). It keeps the answer, whose inex:Meldung
 * elements tell what went wrong.
 */
public class Inex_status_nok_exception extends Exception {

    private static final long serialVersionUID = 1L;

    private final transient XmlDocument response_dom;

    public Inex_status_nok_exception(XmlDocument response_dom) {
        super(message_of(response_dom));
        this.response_dom = response_dom;
    }

    public XmlDocument response_dom() {
        return response_dom;
    }

    /** Whether the server asks to log in anew (inex:ResetLogin is "true"). */
    public boolean get_reset_login() {
        if (response_dom == null) return false;
        return "true".equalsIgnoreCase(response_dom.xpath_text("//*[name()='inex:ResetLogin']").trim());
    }

    /** The texts of the answer's messages, one a line. */
    public String meldungen() {
        return message_of(response_dom);
    }

    private static String message_of(XmlDocument response_dom) {
        if (response_dom == null) return "inex status NOK";
        String text = response_dom.xpath_text("//*[name()='inex:Meldung']/*[name()='inex:Text']");
        return text == null || text.trim().isEmpty() ? "inex status NOK" : text.trim();
    }
}
