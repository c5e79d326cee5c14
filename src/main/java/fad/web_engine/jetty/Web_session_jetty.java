/*
 * Adapts the servlet HttpSession of a Web_request_jetty to the Web_session interface, with every
 * method passing straight through to that session. The session is taken once, in the constructor,
 * through getSession(), which creates one when the request has none.
 */
package fad.web_engine.jetty;

import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpSession;

import wt_kit.Web_session;

@SuppressWarnings("serial")
public class Web_session_jetty implements Web_session {

    private final Web_request_jetty http_request;
    private final HttpSession jetty_session;

    public Web_session_jetty(Web_request_jetty http_request) {
        this.http_request = http_request;
        this.jetty_session = http_request.servlet_request.getSession();
    }

    @Override
    public <T> T attribute(String key) {
        // Unchecked cast: a wrong T fails with ClassCastException where the caller uses the value,
        // not here.
        return (T) jetty_session.getAttribute(key);
    }

    @Override
    public Web_session attribute(String key, Object attribute) {
        jetty_session.setAttribute(key, attribute);
        return this;
    }

    @Override
    public Set<String> attribute_keys() {
        // A sorted copy, so changing it does not touch the session.
        Set<String> ret = new TreeSet<>();
        Enumeration<String> names = jetty_session.getAttributeNames();
        while (names.hasMoreElements())
            ret.add(names.nextElement());
        return ret;
    }

    @Override
    public Web_session remove_attribute(String key) {
        jetty_session.removeAttribute(key);
        return this;
    }

    @Override
    public long creation_time() {
        // Milliseconds since the epoch, as HttpSession reports them.
        return jetty_session.getCreationTime();
    }

    @Override
    public long last_access_time() {
        return jetty_session.getLastAccessedTime();
    }

    @Override
    public String id() {
        return jetty_session.getId();
    }

}
