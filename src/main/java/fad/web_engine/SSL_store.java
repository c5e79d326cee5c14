/*
 * Holds the https settings of the web engine, fixed at construction: the key store and trust store
 * files with their passwords, and whether clients must show a certificate, each read back by its
 * getter.
 */
package fad.web_engine;

/**
 * Where the web engine finds its key store and trust store for https, and whether clients must
 * show a certificate.
 */
public class SSL_store {

	private final String keystore_file;
	private final String keystore_password;
	private final String trust_store_file;
	private final String trust_store_password;
	private final boolean needs_client_cert;

	/**
	 * Stores each argument as given, without checks; a null file or password is kept and returned
	 * by its getter.
	 */
	public SSL_store(final String keystore_file, final String keystore_password, final String trust_store_file,
			final String trust_store_password, final boolean needs_client_cert) {
		this.keystore_file = keystore_file;
		this.keystore_password = keystore_password;
		this.trust_store_file = trust_store_file;
		this.trust_store_password = trust_store_password;
		this.needs_client_cert = needs_client_cert;
	}

	public String keystoreFile() {
		return keystore_file;
	}

	public String keystorePassword() {
		return keystore_password;
	}

	public String trustStoreFile() {
		return trust_store_file;
	}

	public String trustStorePassword() {
		return trust_store_password;
	}

	public boolean needsClientCert() {
		return needs_client_cert;
	}
}
