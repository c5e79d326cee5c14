/*
 * Implements the hybrid encrypter over OpenPGP. generateKeys asks KeysGenerator for an armored
 * public and secret key ring. encrypt and decrypt hand the bytes and the ring text to
 * NativeGPGUtil, and their String forms convert between UTF-8 plain text and ASCII cipher text.
 * Keys travel as GPGKey, which holds the ring text unchanged: serializeKey writes that text, and
 * the deserialize methods parse it with Bouncy Castle only to confirm a key ring exists and to
 * take its first user ID as the recipient. Every key argument must be a GPGKey, as gpg_key checks.
 */
package net.evvemex.crypt;

import fad.pgp.KeysGenerator;
import fad.pgp.NativeGPGUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;

/**
 * OpenPGP as a HybridEncrypter: keys are armored key rings (with an empty passphrase) made by
 * KeysGenerator, data is encrypted and decrypted by NativeGPGUtil. A key is written as its
 * armored key ring; reading it back takes the recipient from the ring's first user ID.
 */
public class GPGEncrypter extends HybridEncrypter {

	/** An armored public or secret key ring and the user it belongs to. */
	public static class GPGKey implements HybridEncrypter.Key {

		private final String recipient;
		/**
		 * The armored key ring text as KeysGenerator or a deserialize method produced it;
		 * NativeGPGUtil receives it as is.
		 */
		private final String keyData;

		public GPGKey(String recipient, String keyData) {
			this.recipient = recipient;
			this.keyData = keyData;
		}

		public String getRecipient() {
			return recipient;
		}

		public String getKeyData() {
			return keyData;
		}
	}

	/**
	 * Passed unchanged to KeysGenerator; its prefix also picks the signing algorithm in
	 * generateKeys.
	 */
	private final String algorithm;
	private final int keySize;

	/**
	 * @param algorithm the encryption key's algorithm, as KeysGenerator names it ("ELG-E",
	 *            "RSA_ENCRYPT")
	 * @param keySize bits
	 */
	public GPGEncrypter(String algorithm, int keySize) {
		this.algorithm = algorithm;
		this.keySize = keySize;
	}

	@Override
	public KeyPair generateKeys(String userName) throws EncryptionException {
		try {
			// ElGamal encrypts under a DSA signing key; RSA signs with RSA
			String signing = algorithm.toUpperCase().startsWith("RSA") ? "RSA_GENERAL" : "DSA";
			String[] keys = KeysGenerator.generateKeyPair(userName, algorithm, keySize, signing);
			// keys[0] is taken as the public ring and keys[1] as the secret ring; both keys name
			// userName as recipient.
			return new KeyPair(new GPGKey(userName, keys[0]), new GPGKey(userName, keys[1]));
		} catch (RuntimeException e) {
			throw new EncryptionException("generating keys failed: " + e.getMessage(), e);
		}
	}

	@Override
	public String encrypt(String data, Key publicKey) throws EncryptionException {
		// The cipher bytes are read as US-ASCII, so the text form keeps them intact only when the
		// output is ASCII, such as armor.
		return new String(encrypt(data.getBytes(StandardCharsets.UTF_8), publicKey), StandardCharsets.US_ASCII);
	}

	@Override
	public byte[] encrypt(byte[] data, Key publicKey) throws EncryptionException {
		byte[] result = NativeGPGUtil.encrypt(data, gpg_key(publicKey));
		// NativeGPGUtil signals failure by returning null rather than throwing, so the null check
		// is the only error path.
		if (result == null) throw new EncryptionException("encrypting failed");
		return result;
	}

	@Override
	public String decrypt(String data, Key privateKey) throws EncryptionException {
		return new String(decrypt(data.getBytes(StandardCharsets.US_ASCII), privateKey), StandardCharsets.UTF_8);
	}

	@Override
	public byte[] decrypt(byte[] data, Key privateKey) throws EncryptionException {
		byte[] result = NativeGPGUtil.decrypt(data, gpg_key(privateKey));
		if (result == null) throw new EncryptionException("decrypting failed: not encrypted for this key");
		return result;
	}

	@Override
	public void serializeKey(Key key, OutputStream out) throws IOException, EncryptionException {
		// The stream is flushed but left open for the caller to close.
		out.write(gpg_key(key).getKeyData().getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	@Override
	public Key deserializePublicKey(InputStream in) throws IOException, EncryptionException {
		String data = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
		try {
			PGPPublicKeyRingCollection rings = new PGPPublicKeyRingCollection(
					PGPUtil.getDecoderStream(new ByteArrayInputStream(data.getBytes(StandardCharsets.US_ASCII))), new BcKeyFingerprintCalculator());
			Iterator<PGPPublicKeyRing> it = rings.getKeyRings();
			// EncryptionException is neither a PGPException nor a RuntimeException, so it passes
			// through the catch below with its own message.
			if (!it.hasNext()) throw new EncryptionException("no public key");
			return new GPGKey(user_id(it.next().getPublicKey()), data);
		} catch (PGPException | RuntimeException e) {
			throw new EncryptionException("no public key: " + e.getMessage(), e);
		}
	}

	@Override
	public Key deserializePrivateKey(InputStream in) throws IOException, EncryptionException {
		String data = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
		try {
			PGPSecretKeyRingCollection rings = new PGPSecretKeyRingCollection(
					PGPUtil.getDecoderStream(new ByteArrayInputStream(data.getBytes(StandardCharsets.US_ASCII))), new BcKeyFingerprintCalculator());
			Iterator<PGPSecretKeyRing> it = rings.getKeyRings();
			if (!it.hasNext()) throw new EncryptionException("no private key");
			// The recipient comes from the public part of the first secret ring's master key.
			return new GPGKey(user_id(it.next().getPublicKey()), data);
		} catch (PGPException | RuntimeException e) {
			throw new EncryptionException("no private key: " + e.getMessage(), e);
		}
	}

	private static String user_id(PGPPublicKey key) {
		Iterator<String> ids = key.getUserIDs();
		// A key with no user ID gives an empty recipient rather than failing.
		return ids.hasNext() ? ids.next() : "";
	}

	private static GPGKey gpg_key(Key key) throws EncryptionException {
		// A null key fails here too, since instanceof is false for null, giving the message "not a
		// GPG key: null".
		if (!(key instanceof GPGKey)) throw new EncryptionException("not a GPG key: " + key);
		return (GPGKey) key;
	}
}
