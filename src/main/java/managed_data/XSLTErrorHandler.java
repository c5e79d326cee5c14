/*
 * Logs XSLT failures reported as error events. When Error_support.check finds an XSLException for
 * the event's throwable, one severe log entry combines that exception's message, a line number and
 * message taken from its cause, and a stack trace. Events without such an exception produce no
 * output here.
 */
package managed_data;

import fad.app.error.ErrorEvent;
import fad.app.error.Error_listener;
import fad.app.error.Error_support;
import fad.util.StackTracePrinter;
import fad.util.SystemUtil;
import fad.xml.dom.XSLException;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXParseException;

public class XSLTErrorHandler implements Error_listener {

    @Override
    public void error_occurred(ErrorEvent ev) {

        Throwable cause, e = ev.getThrowable();
        XSLException xsle;
        if ((xsle = Error_support.check(e, XSLException.class)) != null) {

            String msg = "XSLT Error\n" + xsle.getMessage();

            if ((cause = xsle.getCause()) != null) {
                // These defaults remain when the cause is none of the three types below, giving
                // "Linenumber: -1" and "<unknown error>".
                int line = -1;
                String message = "<unknown error>";
                // The configuration exception is tested before its superclass
                // TransformerException. Both branches read the line from the locator, which may be
                // null.
                if (cause instanceof TransformerConfigurationException) {
                    TransformerConfigurationException tce = (TransformerConfigurationException) cause;
                    message = tce.getMessage();
                    SourceLocator sl = tce.getLocator();
                    if (sl != null) {
                        line = sl.getLineNumber();
                    }
                } else if (cause instanceof SAXParseException) {
                    line = ((SAXParseException) cause).getLineNumber();
                    message = ((SAXParseException) cause).getMessage();
                } else if (cause instanceof TransformerException) {
                    TransformerException te = (TransformerException) cause;
                    message = te.getMessage();
                    SourceLocator sl = te.getLocator();
                    if (sl != null) {
                        line = sl.getLineNumber();
                    }
                }
                msg += "Linenumber: " + line + "<br/>";
                msg += message + "<br/><br/>";
            }

            // The stack trace is printed for the event's throwable, not for the cause.
            msg += "<b>Java Stack Trace</b><br/>";
            msg += "<code>" + new StackTracePrinter(e).toString() + "</code>";
            SystemUtil.logger.severe(msg);

        }
    }
}
