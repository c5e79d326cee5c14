/*
 * Managed_exception for a failed document resolve; only documentUri enters the message and e
 * becomes the cause.
 */
package managed_data;

public class XSL_resolve_error extends Managed_exception {

    public XSL_resolve_error(String namespaceUri, String documentUri, Throwable e) {

        super(String.format("error resolve document(%s)", documentUri), e);
    }

}
