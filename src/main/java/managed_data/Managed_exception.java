/*
 * Checked exception of the managed-data layer that carries an optional error code, the documents
 * involved and a map of extra properties. Constructors without a code leave getErrorCode() null,
 * and constructors without documents leave the document array null.
 */
package managed_data;

import java.util.HashMap;
import java.util.Map;

public class Managed_exception extends Exception {

	private Map<String, Object> properties = new HashMap<>();
	private ErrorCode code;
	private Managed_document[] document;

	public Managed_exception(String msg) {
		super(msg);
	}

	public Managed_exception(String msg, Object... args) {
		super(String.format(msg, args));
	}

	public Managed_exception(Throwable t) {
		super(t);
	}

	/**
	 * The template is used as the message unchanged, not formatted as in the Object...
	 * constructor.
	 */
	public Managed_exception(String template, Managed_document... doc) {
		super(template);
		this.document = doc;
	}

	public Managed_exception(ErrorCode code, String template, Managed_document... doc) {
		super(template);
		this.code = code;
		this.document = doc;
	}

	public enum ErrorCode {
		STORE_ERROR, INCOMPLETE_DOCUMENT, DELETE_RESTRICTED, INSTANTIATION_ERROR, PREVENT_SAVE, REFRESH_ERROR,
		CONFIG_NOT_FOUND

	}

	public Managed_exception(ErrorCode code, Managed_document... doc) {
		super(code.toString());
		this.code = code;
		this.document = doc;
	}

	public Managed_exception(ErrorCode code, String template) {
		super(template);
		this.code = code;
	}

	public Managed_exception(ErrorCode code, Exception ex) {
		super(ex);
		this.code = code;
	}

	public Managed_exception(ErrorCode code, Exception ex, Managed_document... doc) {
		super(ex);
		this.code = code;
		this.document = doc;
	}

	public ErrorCode getErrorCode() {
		return this.code;
	}

	/**
	 * Returns the first document; when no documents were given, the array is null or empty and
	 * this throws.
	 */
	public Managed_document getDocument() {
		return document[0];
	}

	public Managed_document[] getDocuments() { return document; }

	public void putProperty(String key, Object value) {
		properties.put(key, value);
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}
}
