/*
 * Exception for sync-archive failures that can carry a Type category alongside its message.
 */
package ima.sync.archive;

public class SyncArchiveException extends java.lang.Exception {

	@SuppressWarnings("serial")
	public static enum Type {
		UNKNOWN_ERROR, LOCKED, INVALID_KEY, INVALID_CREDENTIALS, SPACE_EXCEEDED, INTERNAL_ERROR
	}

	private Type type = null;

	/**
	 * The message is the type's name, for example "LOCKED". A type with a String cause gives
	 * "LOCKED: <cause>".
	 */
	public SyncArchiveException(Type t) {
		super(t.name());
		this.type = t;
	}

	public SyncArchiveException(Type t, Throwable cause) {
		super(t.name(), cause);
		this.type = t;
	}

	public SyncArchiveException(Type t, String cause) {
		this(t.name() + ": " + cause);
		this.type = t;
	}

	public SyncArchiveException(String message) {
		super(message);
	}

	public SyncArchiveException(Throwable cause) {
		super(cause);
	}

	public SyncArchiveException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Null when the exception was built without a Type.
	 */
	public Type getType() {
		return type;
	}
}
