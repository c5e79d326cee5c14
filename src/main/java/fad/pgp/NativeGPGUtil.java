package fad.pgp;

import de.zendavio.util.Assert;

import name.neuhalfen.projects.crypto.bouncycastle.openpgp.BouncyGPG;
import name.neuhalfen.projects.crypto.bouncycastle.openpgp.keys.callbacks.KeyringConfigCallbacks;
import name.neuhalfen.projects.crypto.bouncycastle.openpgp.keys.keyrings.InMemoryKeyring;
import name.neuhalfen.projects.crypto.bouncycastle.openpgp.keys.keyrings.KeyringConfigs;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;

import net.evvemex.crypt.GPGEncrypter;
import net.evvemex.crypt.HybridEncrypter;

import org.apache.tools.ant.filters.StringInputStream;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.util.io.Streams;

public class NativeGPGUtil implements IGPGUtil {

	public static final Charset ISO_8859_15 = Charset.forName("ISO-8859-15");

    static {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        }
    }

	public static final boolean asciiArmored = true;
	public static final boolean integrityCheck = true;
	public static final Integer compressedData = CompressionAlgorithmTags.ZLIB;

	public String errorString;

	/**
	 * Default empty passphrase, used where no passphrase is provided.
	 */
	public static final String PASSPHRASE = "";

	private final SecureRandom secureRandom;

    @Override
	public String encrypt(String payload, String publicKey, String encoding) {
		return encrypt(payload, publicKey, encoding, StandardCharsets.UTF_8);
	}

	public String encrypt(String payload, String publicKey, String encoding, Charset charset) {
		try {
			PGPPublicKey pgpPublicKey = PGPCore.readPublicKey(publicKey);
			byte[] result;
			if (charset == null) {
				result = encrypt(payload.getBytes(), pgpPublicKey);
			} else {
				result = encrypt(payload.getBytes(charset), pgpPublicKey);
			}
			return new String(result);
		} catch (Exception e) {
			Assert.debug(e);
			return null;
		}
	}

	/**
	 * Encrypt given text and return encrypted text as string
	 *
	 * @param payload
	 *            Text to encrypt
	 * @param pKey
	 *            Public key
	 * @return String with encrypted text
	 */
	public static String encrypt(String payload, HybridEncrypter.Key pKey) {
		return encrypt(payload, pKey, StandardCharsets.UTF_8);
	}

	/**
	 * Encrypt given text and return encrypted text as string
	 *
	 * @param payload
	 *            Text to encrypt
	 * @param pKey
	 *            Public key
	 * @param charset
	 *            Optional charset
	 * @return String with encrypted text
	 */
	public static String encrypt(String payload, HybridEncrypter.Key pKey, Charset charset) {
		try {
			PGPPublicKey publicKey = PGPCore.readPublicKey(((GPGEncrypter.GPGKey) pKey).getKeyData());
			byte[] result;
			if (charset == null) {
				result = encrypt(payload.getBytes(), publicKey);
			} else {
				result = encrypt(payload.getBytes(charset), publicKey);
			}
			return new String(result);
		} catch (Exception e) {
			Assert.debug(e);
			return null;
		}
	}

	/**
	 * Encrypt given byte[] and return encrypted byte[] result
	 *
	 * @param payload
	 *            Byte array to encrypt
	 * @param pKey
	 *            Public key
	 * @return Byte array with encrypted byte array
	 */
	public static byte[] encrypt(byte[] payload, HybridEncrypter.Key pKey) {
		try {
			PGPPublicKey publicKey = PGPCore.readPublicKey(((GPGEncrypter.GPGKey) pKey).getKeyData());
			return encrypt(payload, publicKey);
		} catch (Exception e) {
			Assert.debug(e);
			return null;
		}
	}

	/**
	 * Encrypt given byte[] and return encrypted byte[] result
	 *
	 * @param payload
	 *            Byte array to encrypt
	 * @param publicKey
	 *            Public key
	 * @return Byte array with encrypted byte array
	 */
	public static byte[] encrypt(byte[] payload, PGPPublicKey publicKey) {
		try {
			ByteArrayInputStream dataInputStream = new ByteArrayInputStream(payload);
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			PGPCore.encryptFile(result, dataInputStream, publicKey, compressedData,
					SymmetricKeyAlgorithmTags.CAST5, asciiArmored, integrityCheck);
			result.close();
			return result.toByteArray();
		} catch (Exception e) {
			Assert.debug(e);
			return null;
		}
	}

    @Override
	public String decrypt(String content, String publicKey, String secretKey, String passphrase) {
		return decrypt(content, publicKey, secretKey, passphrase, null);
	}

	/**
	 * Decrypt given text with the given secret key and return the decrypted
	 * text.
	 * <p>
	 * If a charset is specified the decrypted bytes will be
	 * converted to a String using the given charset.
	 *
	 * @param content
	 *            Content to decrypt.
	 * @param publicKey
	 *            Public key.
	 * @param secretKey
	 *            Secret key.
	 * @param passphrase
	 *            Keys passphrase.
	 * @param charset
	 *            Optional charset.
	 * @return Decrypted String.
	 */
	public String decrypt(String content, String publicKey, String secretKey, String passphrase, Charset charset) {
		try {
			ByteArrayInputStream inputFile = new ByteArrayInputStream(content.getBytes());
			StringInputStream secInputStream = new StringInputStream(secretKey);
			ByteArrayOutputStream destination = new ByteArrayOutputStream();
			PGPCore.decryptFile(inputFile, destination, secInputStream, passphrase.toCharArray());
			inputFile.close();
			destination.close();
			byte[] result = destination.toByteArray();
			if (charset == null) {
				return new String(result);
			} else {
				return new String(result, charset);
			}
		} catch (Exception e) {
			Assert.debug(e);
			return null;
		}
	}

	/**
	 * Decrypt given text with given secret keys and return decrypted text.
	 *
	 * @param payload
	 *            Text to decrypt.
	 * @param sKey
	 *            Secret key.
	 * @return Decrypted String.
	 */
	public static String decrypt(String payload, HybridEncrypter.Key sKey) {
		byte[] result = decrypt(payload.getBytes(), sKey, PASSPHRASE);
		return result != null ? new String(result) : null;
	}

	/**
	 * Decrypt given text with given secret keys and return decrypted text.
	 *
	 * @param payload
	 *            Text to decrypt.
	 * @param sKey
	 *            Secret key.
	 * @param passphrase
	 *            Keys passphrase.
	 * @param charset
	 *            Optional charset.
	 * @return String with decrypted text.
	 */
	public static String decrypt(String payload, HybridEncrypter.Key sKey, String passphrase, Charset charset) {
		byte[] result = decrypt(payload.getBytes(), sKey, passphrase);
		if (result == null) {
			return null;
		} else if (charset == null) {
			return new String(result);
		} else {
			return new String(result, charset);
		}
	}

	/**
	 * Decrypt given byte array with given secret keys and return decrypted byte
	 * array.
	 *
	 * @param payload
	 *            byte array
	 * @param sKey
	 *            Secret key.
	 * @return Byte array
	 */
	public static byte[] decrypt(byte[] payload, HybridEncrypter.Key sKey) {
		return decrypt(payload, sKey, PASSPHRASE);
	}

	/**
	 * Decrypt given byte array with given secret key and return decrypted byte
	 * array.
	 *
	 * @param pay
	 *            byte array.
	 * @param sKey
	 *            Secret key.
	 * @param passphrase
	 *            Keys passphrase.
	 * @return Byte array
	 */
	public static byte[] decrypt(byte[] pay, HybridEncrypter.Key sKey, String passphrase) {
		try {
			ByteArrayInputStream inputFile = new ByteArrayInputStream(pay);
			String pK = ((GPGEncrypter.GPGKey) sKey).getKeyData();
			StringInputStream secInputStream = new StringInputStream(pK);
			ByteArrayOutputStream destinationFile = new ByteArrayOutputStream();
			PGPCore.decryptFile(inputFile, destinationFile, secInputStream, passphrase.toCharArray());
			inputFile.close();
			destinationFile.close();
			return destinationFile.toByteArray();
		} catch (Exception e) {
			Assert.debug(e);
			return null;
		}
	}

    @Override
	public String[] generateKeys(String userID, String password) {
		KeysGenerator.GPGKeyPair keys = KeysGenerator.generateGPGKeyPair(userID, password, "");
		return new String[] {keys.publicKey(), keys.secretKey()};
	}

    @Override
	public String[] generateKeys(String userID, String password, String comment) {
		KeysGenerator.GPGKeyPair keys = KeysGenerator.generateGPGKeyPair(userID, password, comment != null ? comment : "");
		return new String[] {keys.publicKey(), keys.secretKey()};
	}

	public static void main(String args[]) throws PGPException, IOException {


		char[] pw = { 'h', 'e', 'l', 'l', 'o' };

		PGPKeyRingGenerator krgen = KeysGenerator.generateKeyRing("sample-user <keys@mail.example>", PASSPHRASE.toCharArray());

		// Generate public key ring, dump to file.
		PGPPublicKeyRing pkr = krgen.generatePublicKeyRing();
		BufferedOutputStream pubout = createTempBufferedOutputStream();
		ArmoredOutputStream aos = new ArmoredOutputStream(pubout);
		pkr.encode(aos);
		aos.close();

		// Generate private key, dump to file.
		PGPSecretKeyRing skr = krgen.generateSecretKeyRing();
		BufferedOutputStream secout = createTempBufferedOutputStream();
		skr.encode(secout);
		secout.close();
	}

	public NativeGPGUtil() {
		this.secureRandom = new SecureRandom();
	}

	public NativeGPGUtil(SecureRandom secureRandom) {
		this.secureRandom = secureRandom;
	}

	public static final BufferedOutputStream createTempBufferedOutputStream() throws IOException {
		File file = File.createTempFile("gpg", ".asc");
		file.deleteOnExit();
		FileOutputStream fos = new FileOutputStream(file);
		return new BufferedOutputStream(fos);
	}


	@Override
	public String sign(String helloWorld, String publicKey, String secretKey, String passphrase) throws IOException, PGPException {
		return PGPCore.sign(helloWorld, PGPCore.readPublicKey(publicKey), PGPCore.readSecretKey(secretKey),
				passphrase, compressedData, asciiArmored);
	}

	@Override
	public String sign_and_encrypt(String payload,
								   String recipientPublicKey,
								   String recipientUid,
								   String publicKey, String secretKey,
								   String passphrase)
			throws IOException, PGPException, NoSuchAlgorithmException, SignatureException, NoSuchProviderException {

		InMemoryKeyring keyring = keyring(passphrase, publicKey, secretKey, recipientPublicKey);
		String signUserId = keyring.getSecretKeyRings().getKeyRings().next()
				.getSecretKey().getUserIDs().next();

		ByteArrayOutputStream plainOut = new ByteArrayOutputStream();
		try (BufferedOutputStream outputStream = new BufferedOutputStream(plainOut);
			 OutputStream encryptedOut = BouncyGPG
					 .encryptToStream()
					 .withConfig(keyring)
					 .selectUidByAnyUidPart()
					 .withStrongAlgorithms()
					 .toRecipient(recipientUid)
					 .andSignWith(signUserId)
					 .armorAsciiOutput()
					 .andWriteTo(outputStream);
			 ByteArrayInputStream testIn = new ByteArrayInputStream(payload.getBytes(StandardCharsets.UTF_8));) {

			Streams.pipeAll(testIn, encryptedOut);
		}

		plainOut.close();
		return plainOut.toString(StandardCharsets.UTF_8.name());
	}

	public String sign_and_encrypt(String payload,
								   String recipientPublicKey,
								   String recipientUid,
								   String publicKey, String secretKey,
								   String passphrase,
								   String signUserId)
			throws IOException, PGPException, NoSuchAlgorithmException, SignatureException, NoSuchProviderException {

		InMemoryKeyring keyring = keyring(passphrase, publicKey, secretKey, recipientPublicKey);

		ByteArrayOutputStream plainOut = new ByteArrayOutputStream();
		try (BufferedOutputStream outputStream = new BufferedOutputStream(plainOut);
			 OutputStream encryptedOut = BouncyGPG
					 .encryptToStream()
					 .withConfig(keyring)
					 .selectUidByAnyUidPart()
					 .withStrongAlgorithms()
					 .toRecipient(recipientUid)
					 .andSignWith(signUserId)
					 .armorAsciiOutput()
					 .andWriteTo(outputStream);
			 ByteArrayInputStream testIn = new ByteArrayInputStream(payload.getBytes(StandardCharsets.UTF_8));) {

			Streams.pipeAll(testIn, encryptedOut);
		}

		plainOut.close();
		return plainOut.toString(StandardCharsets.UTF_8.name());
	}

	@Override
	public void verify(String message, String pubKey) throws IOException, PGPException {
		if (PGPCore.verify(message, pubKey))
			System.out.println("Signeture is good!");
		else {
			System.out.println(" ------------------- Signeture is not good! ------------------- ");
			throw new PGPException("Signature is not good");
		}
	}

	@Override
	public String decrypt_and_verify(String payload, String publicKey, String secretKey, String passphrase, String senderPublicKey)
			throws IOException, PGPException, NoSuchProviderException {
		return decrypt_and_verify(payload, publicKey, secretKey, passphrase, senderPublicKey, StandardCharsets.UTF_8);
	}

	public String decrypt_and_verify(String payload, String publicKey, String secretKey, String passphrase, String senderPublicKey, Charset charset)
			throws IOException, PGPException, NoSuchProviderException {
		InMemoryKeyring keyring = keyring(passphrase, publicKey, secretKey, senderPublicKey);

		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try (BufferedOutputStream outputStream = new BufferedOutputStream(text);
			 ByteArrayInputStream encIn = new ByteArrayInputStream(payload.getBytes(StandardCharsets.UTF_8));
			 InputStream decryptedIn = BouncyGPG
					 .decryptAndVerifyStream()
					 .withConfig(keyring)
					 .selectUidByAnyUidPart()
					 .andValidateSomeoneSigned()
					 .fromEncryptedInputStream(encIn)) {

			Streams.pipeAll(decryptedIn, outputStream);
		}

		text.close();
		if (charset == null) {
			return text.toString();
		} else {
			return text.toString(charset.name());
		}
	}

	public String decrypt_and_verify(String payload, String publicKey, String secretKey, String passphrase, String senderPublicKey, String senderUid)
			throws IOException, PGPException, NoSuchProviderException {
		return decrypt_and_verify(payload, publicKey, secretKey, passphrase, senderPublicKey, senderUid, ISO_8859_15);
	}

	public String decrypt_and_verify(String payload, String publicKey, String secretKey, String passphrase, String senderPublicKey, String senderUid, Charset charset)
			throws IOException, PGPException, NoSuchProviderException {
		InMemoryKeyring keyring = keyring(passphrase, publicKey, secretKey, senderPublicKey);

		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try (BufferedOutputStream outputStream = new BufferedOutputStream(text);
			 InputStream decryptedIn = BouncyGPG
					 .decryptAndVerifyStream()
					 .withConfig(keyring)
					 .selectUidByAnyUidPart()
					 .andRequireSignatureFromAllKeys(senderUid)
					 .fromEncryptedInputStream(new ByteArrayInputStream(payload.getBytes(StandardCharsets.UTF_8)))) {

			Streams.pipeAll(decryptedIn, outputStream);
		}

		text.close();
		if (charset == null) {
			return text.toString();
		} else {
			return text.toString(charset.name());
		}
	}

	/**
	 * Create a {@link InMemoryKeyring}. It is held in memory only, so no persistence of keyrings is possible after
	 * the system shut down.
	 * @param password  possible password to read the key rings, can be empty
	 * @param keypair   with public and secret key
	 * @param publicKeys to add to the keyring
	 * @return keyring with all given keys in memory or an exception
	 * @throws IOException
	 * @throws PGPException
	 */
	private InMemoryKeyring keyring(String password, KeysGenerator.GPGKeyPair keypair, String... publicKeys) throws IOException, PGPException {
		InMemoryKeyring keyring = KeyringConfigs.forGpgExportedKeys(
				password != null ? KeyringConfigCallbacks.withPassword(password) : KeyringConfigCallbacks.withUnprotectedKeys());
		keyring.addSecretKey(keypair.secretKey().getBytes(StandardCharsets.UTF_8));
		keyring.addPublicKey(keypair.publicKey().getBytes(StandardCharsets.UTF_8));
		for (String publicKey : publicKeys)
			keyring.addPublicKey(publicKey.getBytes(StandardCharsets.UTF_8));
		return keyring;
	}

	private InMemoryKeyring keyring(String password, String publicKey, String secretKey, String... publicKeys) throws IOException, PGPException {
		InMemoryKeyring keyring = KeyringConfigs.forGpgExportedKeys(
				password != null ? KeyringConfigCallbacks.withPassword(password) : KeyringConfigCallbacks.withUnprotectedKeys());
		keyring.addSecretKey(secretKey.getBytes(StandardCharsets.UTF_8));
		keyring.addPublicKey(publicKey.getBytes(StandardCharsets.UTF_8));
		for (String pubKey : publicKeys)
			keyring.addPublicKey(pubKey.getBytes(StandardCharsets.UTF_8));
		return keyring;
	}

	private InMemoryKeyring keyring(String password, String publicKey, String secretKey) throws IOException, PGPException {
		InMemoryKeyring keyring = KeyringConfigs.forGpgExportedKeys(
				password != null ? KeyringConfigCallbacks.withPassword(password) : KeyringConfigCallbacks.withUnprotectedKeys());
		keyring.addSecretKey(secretKey.getBytes(StandardCharsets.UTF_8));
		keyring.addPublicKey(publicKey.getBytes(StandardCharsets.UTF_8));
		return keyring;
	}

}
