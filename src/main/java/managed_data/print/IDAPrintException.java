/*
 * Checked exception that ties a print failure to its managed document and print settings, and
 * supplies a user-facing message derived from its cause.
 */
package managed_data.print;

import fad.app.impl.dialog.Message;
import fad.app.impl.dialog.Message_supplier;

import managed_data.Managed_document;

public class IDAPrintException extends Exception implements Message_supplier {
    public enum ErrorCode {
        TECHNICAL_ERROR
    }
    //  Constructor
    //**************
    public IDAPrintException(Managed_document document, Printing print) {
        // Has no cause, so message() returns null for such an exception.
        this( document, print, ErrorCode.TECHNICAL_ERROR, null );
    }
    public IDAPrintException(Managed_document document, Printing print, Exception e) {
        // The error code stays null here, and only the cause-less constructor sets
        // TECHNICAL_ERROR.
        this( document, print, null, e );
    }
    public IDAPrintException(  Managed_document document, Printing print, ErrorCode errorCode, Exception e) {
        super( e );
        this.document = document;
        this.print = print;
        this.error = errorCode;
    }
    //  Getter / Setter
    //**************
    public ErrorCode getErrorCode() {
        return error;
    }
    /**
     * @return the document
     */
    public Managed_document getDocument() {
        return document;
    }
    /**
     * @return the print
     */
    public Printing getPrint() {
        return print;
    }
    /* (non-Javadoc)
     * @see fad.app.impl.dialog.Message_supplier#message()
     */
    @Override
    public Message message() {
    	// A cause that supplies its own Message takes precedence. Otherwise the cause's text is
    	// wrapped, and the result is null when there is no cause or the cause has no message.
    	if ( getCause() instanceof Message_supplier ) {
    		return ((Message_supplier) getCause()).message();
    	}
    	String msg_string = getCause() != null ? getCause().getMessage() : null;
    	if (msg_string != null) {
    		return new Message( msg_string );
    	}
    	return null;
    }
    //**************
    // Attributes
    //**************
    private Managed_document document;
    private ErrorCode error;
    private Printing print;
}
