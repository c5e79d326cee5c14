package net.evvemex.crypt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Public-key (hybrid) encryption: a key pair per user, data encrypted to the public key and
 * decrypted with the private one, and keys written to and read from streams.
 */
public abstract class HybridEncrypter {

	/** A public or private key of the encrypter that made it. */
	public interface Key {
	}

	public static class KeyPair {

		private final Key publicKey;
		private final Key privateKey;

		public KeyPair(Key publicKey, Key privateKey) {
			this.publicKey = publicKey;
			this.privateKey = privateKey;
		}

		public Key getPublicKey() {
			return publicKey;
		}

		public Key getPrivateKey() {
			return privateKey;
		}
	}

	public abstract KeyPair generateKeys(String userName) throws EncryptionException;

	public abstract String encrypt(String data, Key publicKey) throws EncryptionException;

	public abstract byte[] encrypt(byte[] data, Key publicKey) throws EncryptionException;

	public abstract String decrypt(String data, Key privateKey) throws EncryptionException;

	public abstract byte[] decrypt(byte[] data, Key privateKey) throws EncryptionException;

	public abstract void serializeKey(Key key, OutputStream out) throws IOException, EncryptionException;

	public abstract Key deserializePublicKey(InputStream in) throws IOException, EncryptionException;

	public abstract Key deserializePrivateKey(InputStream in) throws IOException, EncryptionException;
}
