package net.evvemex.crypt;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of strings, bytes and streams (archives of exported data are written
 * through getEncryptingOutputStream and read back through getDecryptingInputStream).
 * <p>
 * The algorithm is a JCE transformation such as "AES/CBC/NoPadding", or "SES", the scheme of
 * this class: AES/CBC/PKCS5Padding with a fresh random IV written before the cipher text. A
 * transformation with an IV takes it from the property IV_PARAMETER_KEY, or else from the first
 * block of the data, as SES. Text (encrypt(String), decrypt(String)) is Base64, or hex when the
 * property ENCODING_KEY is "hex"; the plain text is UTF-8.
 * <p>
 * A key of 16, 24 or 32 bytes is the AES key itself; any other key is hashed (SHA-256) to one.
 * The encrypter made without arguments uses the key of the program, the same in every installation
 * (a customer exported in one is imported in another), or else the system property "net.evvemex.crypt.key".
 */
public class String_encrypter {

	public static final String SES = "SES";
	public static final String ENCODING_KEY = "ENCODING_KEY";
	public static final String IV_PARAMETER_KEY = "IV_PARAMETER_KEY";
	public static final String KEY_PROPERTY = "net.evvemex.crypt.key";
	private static final String PROGRAM_KEY = "IMA-Datei: Kundendaten der Makler / 5b3e-91d7-Wiesenweg";

	private static final String SES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int BLOCK = 16;

	private final String algorithm;
	/** The AES key; for the program's encrypter it is read on first use. */
	private byte[] key;
	private final Properties properties = new Properties();
	private final SecureRandom random = new SecureRandom();

	/**
	 * A decrypting stream: it reads the plain bytes of what encrypt(byte[]) made.
	 */
	public static class String_encryper_stream extends FilterInputStream {

		protected String_encryper_stream(InputStream decrypted) {
			super(decrypted);
		}
	}

	/** SES with the key of the program (read when it is first needed). */
	public String_encrypter() {
		this.algorithm = SES;
		this.key = null;
	}

	public String_encrypter(String algorithm, String key) {
		this(key.getBytes(StandardCharsets.UTF_8), algorithm);
	}

	public String_encrypter(String algorithm, byte[] key) throws EncryptionException {
		this(check(key), algorithm);
	}

	private String_encrypter(byte[] key, String algorithm) {
		this.algorithm = algorithm == null || algorithm.isEmpty() ? SES : algorithm;
		this.key = aes_key(key);
	}

	private static byte[] check(byte[] key) throws EncryptionException {
		if (key == null || key.length == 0) throw new EncryptionException("no key");
		return key;
	}

	public void putProperty(String name, String value) {
		properties.setProperty(name, value);
	}

	// -------------------------------------------------------------------------

	public String encrypt(String data) throws EncryptionException {
		return encode(encrypt(data.getBytes(StandardCharsets.UTF_8)));
	}

	public String decrypt(String data) throws EncryptionException {
		return new String(decrypt(decode(data)), StandardCharsets.UTF_8);
	}

	public byte[] encrypt(byte[] data) throws EncryptionException {
		try {
			Cipher cipher = Cipher.getInstance(transformation());
			byte[] iv = fixed_iv();
			if (needs_iv() && iv == null) {
				iv = new byte[BLOCK];
				random.nextBytes(iv);
				init(cipher, Cipher.ENCRYPT_MODE, iv);
				byte[] encrypted = cipher.doFinal(data);
				byte[] result = new byte[iv.length + encrypted.length];
				System.arraycopy(iv, 0, result, 0, iv.length);
				System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
				return result;
			}
			init(cipher, Cipher.ENCRYPT_MODE, iv);
			return cipher.doFinal(data);
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new EncryptionException("encrypting failed: " + e.getMessage(), e);
		}
	}

	public byte[] decrypt(byte[] data) throws EncryptionException {
		try {
			Cipher cipher = Cipher.getInstance(transformation());
			byte[] iv = fixed_iv();
			int offset = 0;
			if (needs_iv() && iv == null) {
				if (data.length < BLOCK) throw new EncryptionException("data too short");
				iv = java.util.Arrays.copyOf(data, BLOCK);
				offset = BLOCK;
			}
			init(cipher, Cipher.DECRYPT_MODE, iv);
			return cipher.doFinal(data, offset, data.length - offset);
		} catch (GeneralSecurityException | RuntimeException e) {
			// a wrong key shows as bad padding
			throw new EncryptionException("decrypting failed: " + e.getMessage(), e);
		}
	}

	/** A stream of the plain bytes of an encrypted stream (as encrypt(byte[]) makes it). */
	public String_encryper_stream getDecryptingInputStream(InputStream in) throws NoSuchAlgorithmException,
			InvalidAlgorithmParameterException, InvalidKeySpecException, InvalidKeyException, IOException {
		Cipher cipher = stream_cipher();
		byte[] iv = fixed_iv();
		if (needs_iv() && iv == null) {
			iv = new byte[BLOCK];
			new DataInputStream(in).readFully(iv);
		}
		init(cipher, Cipher.DECRYPT_MODE, iv);
		return new String_encryper_stream(new CipherInputStream(in, cipher));
	}

	/**
	 * A stream that encrypts what is written to it into the given stream, as encrypt(byte[]) does
	 * (for SES the random IV goes first). Closing it finishes the cipher and closes the target.
	 */
	public CipherOutputStream getEncryptingOutputStream(OutputStream out) throws NoSuchAlgorithmException,
			InvalidAlgorithmParameterException, InvalidKeySpecException, InvalidKeyException, IOException {
		Cipher cipher = stream_cipher();
		byte[] iv = fixed_iv();
		if (needs_iv() && iv == null) {
			iv = new byte[BLOCK];
			random.nextBytes(iv);
			out.write(iv);
		}
		init(cipher, Cipher.ENCRYPT_MODE, iv);
		return new CipherOutputStream(out, cipher);
	}

	// -------------------------------------------------------------------------

	/** The cipher of the streams: a missing padding counts as a missing algorithm. */
	private Cipher stream_cipher() throws NoSuchAlgorithmException {
		try {
			return Cipher.getInstance(transformation());
		} catch (javax.crypto.NoSuchPaddingException e) {
			throw new NoSuchAlgorithmException(e);
		}
	}

	private String transformation() {
		return SES.equals(algorithm) ? SES_TRANSFORMATION : algorithm;
	}

	private boolean needs_iv() {
		String t = transformation().toUpperCase();
		return !t.contains("/ECB") && t.contains("/");
	}

	private byte[] fixed_iv() {
		String iv = properties.getProperty(IV_PARAMETER_KEY);
		return iv == null ? null : iv.getBytes(StandardCharsets.UTF_8);
	}

	private void init(Cipher cipher, int mode, byte[] iv) throws InvalidKeyException, InvalidAlgorithmParameterException {
		String cipher_name = transformation().split("/")[0];
		SecretKeySpec spec = new SecretKeySpec(key(), cipher_name);
		if (iv != null && needs_iv()) {
			cipher.init(mode, spec, new IvParameterSpec(iv));
		} else {
			cipher.init(mode, spec);
		}
	}

	private String encode(byte[] data) {
		return "hex".equalsIgnoreCase(properties.getProperty(ENCODING_KEY)) ? HexFormat.of().formatHex(data) : Base64.getEncoder().encodeToString(data);
	}

	private byte[] decode(String data) throws EncryptionException {
		try {
			String text = data.trim();
			return "hex".equalsIgnoreCase(properties.getProperty(ENCODING_KEY)) ? HexFormat.of().parseHex(text) : Base64.getMimeDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			throw new EncryptionException("not encrypted text", e);
		}
	}

	private static byte[] aes_key(byte[] key) {
		if (key.length == 16 || key.length == 24 || key.length == 32) return key.clone();
		try {
			return MessageDigest.getInstance("SHA-256").digest(key);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private synchronized byte[] key() {
		if (key == null) key = aes_key(program_key());
		return key;
	}

	/** The key of the program, the same in every installation (files of one are read in another), unless the setting gives one. */
	private static byte[] program_key() {
		String property = System.getProperty(KEY_PROPERTY);
		return (property != null && !property.isEmpty() ? property : PROGRAM_KEY).getBytes(StandardCharsets.UTF_8);
	}
}
