package net.evvemex.crypt;

/**
 * Encrypting or decrypting failed: no usable key, a wrong key, or data that isn't what the
 * cipher made.
 */
public class EncryptionException extends Exception {

	private static final long serialVersionUID = 1L;

	public EncryptionException(String message) {
		super(message);
	}

	public EncryptionException(String message, Throwable cause) {
		super(message, cause);
	}
}
