package ima.sync;

import de.zendavio.util.Assert;

import fad.app.impl.Application;
import fad.messaging.IMA_message;
import fad.messaging.IMA_msg_handler;
import fad.messaging.MessagingFactory;
import fad.messaging.config.MessagingConfiguration;
import fad.token.Token;
import fad.token.TokenManager;
import fad.token.TokenRequestException;
import fad.util.StringUtil;
import fad.xml.dom.Element;

import fusion.lang.Objects;
import fusion.lang.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.evvemex.crypt.EncryptionException;
import net.evvemex.crypt.GPGEncrypter;
import net.evvemex.crypt.HybridEncrypter;
import net.evvemex.crypt.String_encrypter;

/**
 * Holds a symmetric encrypter that is always built and a GPG hybrid encrypter that exists only
 * when the default encryption is GPG.
 */
public class CryptMgr {

	public static final String SES_ENCRYPTION = "SES";
	public static final String GPG_ENCRYPTION = "GPG";

	private static final String SYNC_ACTION_GET = "get";
	private static final String SYNC_ACTION_SET = "set";
	private static final String SYNC_ACTION_FORCE_SET = "force_set";

	private MessagingConfiguration configuration;
	private String defaultEncryption;
	private String_encrypter symmetricEncrypter;

	private HybridEncrypter asymmetricEncrypter;
	private HybridEncrypter.KeyPair asymmetricKeyPair;

	/**
	 * CONSTRUCTOR.
	 *
	 * Initializes the default encryption and the required encrypters.
	 *
	 * @param defaultEncryption
	 *            Default encryption to be used.
	 * @param symmetricKey
	 *            Symmetric key material to be used for symmetric encrypter.
	 * @param configuration
	 *            MessagingConfiguration for accessing the KEYStore server.
	 * @throws IOException
	 */
	public CryptMgr(String defaultEncryption, String symmetricKey, MessagingConfiguration configuration) throws IOException {
		this.configuration = configuration;
		this.defaultEncryption = defaultEncryption;

		// Check the default encryption mode param. It can not be empty or
		// ogher than valid ones.
		if (!SES_ENCRYPTION.equals(defaultEncryption) && !GPG_ENCRYPTION.equals(defaultEncryption)) {
			throw new IllegalArgumentException("defaultEncryption must be either SES or GPG.");
		}

		// The symmetric encrypter is built in GPG mode too, because it encrypts the private key
		// sent to the key server and decrypts it on the way back. The key text is base32-decoded
		// first.
		try {
			// Initialize the symmetric encrypter.
			this.symmetricEncrypter = new String_encrypter(SES_ENCRYPTION, StringUtil.base32_decode(symmetricKey));
		} catch (EncryptionException e) {
			throw new IOException("Creation of symmetric encrypter failed", e);
		}

		// Initialize the asymmetric encrypter and load/generate key material.
		if (GPG_ENCRYPTION.equals(defaultEncryption)) {
			// In SES mode this stays null, so every GPG request later fails with
			// EncryptionException.
			this.asymmetricEncrypter = new GPGEncrypter("ELG-E", 2048);
			try {
				// This performs key-server requests and writes local key files, so constructing in
				// GPG mode can block and touch the file system.
				this.asymmetricKeyPair = loadAsymmetricKeyPair(false);
			} catch (EncryptionException e) {
				throw new IOException("Getting asymmetric keys failed", e);
			}
		}
	}

	/**
	 * Encrypts the given data as String object and the requested encryption
	 * type.
	 *
	 * @param data
	 *            String data to be encrypted.
	 * @param toEncryption
	 *            Encryption type to encrypt data with, needs to be either "SES"
	 *            or "GPG".
	 * @throws EncryptionException,
	 *             IOException
	 */
	public String encrypt(String data, String toEncryption) throws EncryptionException, IOException {
		String encryptedData = null;

		if (GPG_ENCRYPTION.equals(toEncryption)) {
			// This explicit check turns a GPG request in SES mode into an EncryptionException
			// instead of a NullPointerException.
			if (this.asymmetricEncrypter == null) {
				throw new EncryptionException("Asymmetric encryption is not initialized.");
			}
			encryptedData = this.asymmetricEncrypter.encrypt(data, asymmetricKeyPair.getPublicKey());

		} else if (SES_ENCRYPTION.equals(toEncryption)) {
			encryptedData = this.symmetricEncrypter.encrypt(data);

		} else {
			// A null or unknown type ends here. The same rules apply to all four encrypt/decrypt
			// overloads.
			throw new IllegalArgumentException("Encrypting failed, encryption type must be either SES or GPG, but '" + toEncryption + "' passed.");

		}

		return encryptedData;
	}

	/**
	 * Decrypts the given data as String object and the requested encryption
	 * type.
	 *
	 * @param data
	 *            String data to be decrypted.
	 * @param fromEncryption
	 *            Encryption type to decrypte data with, needs to be either
	 *            "SES" or "GPG".
	 * @throws EncryptionException,
	 *             IOException
	 */
	public String decrypt(String data, String fromEncryption) throws IOException, EncryptionException {
		String encryptedData = null;

		if (GPG_ENCRYPTION.equals(fromEncryption)) {
			if (this.asymmetricEncrypter == null) {
				throw new EncryptionException("Asymmetric encryption is not initialized.");
			}
			encryptedData = this.asymmetricEncrypter.decrypt(data, asymmetricKeyPair.getPrivateKey());

		} else if (SES_ENCRYPTION.equals(fromEncryption)) {
			encryptedData = this.symmetricEncrypter.decrypt(data);

		} else {
			throw new IllegalArgumentException(
					"Decryption failed, encryption type must be either SES or GPG, but '" + fromEncryption + "' passed.");

		}

		return encryptedData;
	}

	/**
	 * Encrypts the given data as byte arraxy and the requested encryption type.
	 *
	 * @param data
	 *            byte array data to be encrypted.
	 * @param toEncryption
	 *            Encryption type to encrypt data with, needs to be either "SES"
	 *            or "GPG".
	 * @throws EncryptionException,
	 *             IOException
	 */
	public byte[] encrypt(byte[] data, String toEncryption) throws IOException, EncryptionException {
		byte[] encryptedData = null;

		if (GPG_ENCRYPTION.equals(toEncryption)) {
			if (this.asymmetricEncrypter == null) {
				throw new EncryptionException("Asymmetric encryption is not initialized.");
			}
			encryptedData = this.asymmetricEncrypter.encrypt(data, asymmetricKeyPair.getPublicKey());

		} else if (SES_ENCRYPTION.equals(toEncryption)) {
			encryptedData = this.symmetricEncrypter.encrypt(data);

		} else {
			throw new IllegalArgumentException("Encrypting failed, encryption type must be either SES or GPG, but '" + toEncryption + "' passed.");

		}

		return encryptedData;
	}

	/**
	 * Decrypts the given data as byte arraxy and the requested encryption type.
	 *
	 * @param data
	 *            byte array data to be decrypted.
	 * @param fromEncryption
	 *            Encryption type to encrypt data with, needs to be either "SES"
	 *            or "GPG".
	 * @throws EncryptionException,
	 *             IOException
	 */
	public byte[] decrypt(byte[] data, String fromEncryption) throws IOException, EncryptionException {
		byte[] encryptedData = null;

		if (GPG_ENCRYPTION.equals(fromEncryption)) {
			if (this.asymmetricEncrypter == null) {
				throw new EncryptionException("Asymmetric encryption is not initialized.");
			}
			encryptedData = this.asymmetricEncrypter.decrypt(data, asymmetricKeyPair.getPrivateKey());

		} else if (SES_ENCRYPTION.equals(fromEncryption)) {
			encryptedData = this.symmetricEncrypter.decrypt(data);

		} else {
			throw new IllegalArgumentException(
					"Decryption failed, encryption type must be either SES or GPG, but '" + fromEncryption + "' passed.");

		}

		return encryptedData;
	}

	/**
	 * Getter method for default encryption type.
	 */
	public String getDefaultEncryption() {
		return this.defaultEncryption;
	}

	/**
	 * Manipulates the user name configured for sync (everything up to and
	 * including the last '@' will be removed).
	 */
	private String getSyncUserName() {
		// A null user name makes lastIndexOf throw NullPointerException.
		String syncUserName = this.configuration.getUser();

		// For example, "a@b@c" becomes "c", and a name without '@' is returned unchanged.
		int idx = syncUserName.lastIndexOf('@');
		if (idx > -1) {
			syncUserName = syncUserName.substring(idx + 1);
		}

		return syncUserName;
	}

	/**
	 * Loads the asymmetric key pair from the server. If not found on server, a
	 * new key pair is generated and stored on server. The key pair is finally
	 * written to the local KEYStore files.
	 *
	 * @param retried this is the one retry after a token failure.
	 * @return KeyPair containing public and private key.
	 * @throws IOException,
	 *             EncryptionException
	 */
	private HybridEncrypter.KeyPair loadAsymmetricKeyPair(boolean retried) throws IOException, EncryptionException {
		HybridEncrypter.KeyPair keyPair = null;

		try {
			String syncUserName = getSyncUserName();
			// The name is empty when the configured user is empty or ends with '@'.
			if (Strings.isEmpty(syncUserName)) {
				throw new IOException("Validating sync keys failed, supplied sync user name was empty.");
			}

			File dirListing = Application.app_advisor().getUserData().getLocalAppData();
			// Both files are overwritten on every successful load.
			File publicKeyFile = new File(dirListing, "gpg_sync_key.pkr");
			File privateKeyFile = new File(dirListing, "gpg_sync_key.skr");

			// =========== START: load/generate & sync asymmetric keys

			if (keyPair == null) {
				// Get the keys from server (or generate a new pair).
				Element syncKeyExchangeResponse = requestSyncKeyExchangeRequest(SYNC_ACTION_GET);

				// A missing status makes the switch throw NullPointerException.
				String statusCode = syncKeyExchangeResponse.queryValue("status");
				switch (statusCode) {
				case "STATUS_OK":
					// If key pair was found in KEYStore, deserialise it and
					// return it.
					String publicKeyAsBase64 = syncKeyExchangeResponse.queryValue("keys/public");
					String privateKeyAsBase64 = syncKeyExchangeResponse.queryValue("keys/private");
					// The private key arrives encrypted with the symmetric key, so every client
					// sharing this pair needs the same symmetric key.
					keyPair = deserializeAsymmetricKeyPair(publicKeyAsBase64, privateKeyAsBase64);
					break;

				case "STATUS_NOT_FOUND":
					/*
					 * If no key pair was found in KEYStore. Generate a new key
					 * pair and store it on KEYStore.
					 */

					// Generate and store keys!
					keyPair = this.asymmetricEncrypter.generateKeys(syncUserName);

					// Send the key pair to the server.
					syncKeyExchangeResponse = requestSyncKeyExchangeRequest(SYNC_ACTION_SET, keyPair);
					String syncKeyExchangeStatusCode = syncKeyExchangeResponse.queryValue("status");
					switch (syncKeyExchangeStatusCode) {
					case "STATUS_OK":
						// Key pair was stored to server.
						break;

					// invalid or missing token in HTTP request.
					case "TOKEN_EMPTY":
					case "TOKEN_EXPIRED":
					case "TOKEN_INVALID":
						// Caught at the end of this method, which clears the token and retries.
						throw new TokenRequestException("New token needed", syncKeyExchangeStatusCode);

					default:
						throw new IOException(
								"Synchronizing the keys to SyncKeyExchange server failed, returned status: " + syncKeyExchangeStatusCode);
					}

					break;

				// invalid or missing token in HTTP request.
				case "TOKEN_EMPTY":
				case "TOKEN_EXPIRED":
				case "TOKEN_INVALID":
					throw new TokenRequestException("New token needed", statusCode);

				default:
					throw new IOException("Retrieving keys from SyncKeyExchange server failed, returned status: " + statusCode);
				}

				// Store keys finally locally in KEYStore.
				try (FileOutputStream publicStream = new FileOutputStream(publicKeyFile)) {
					this.asymmetricEncrypter.serializeKey(keyPair.getPublicKey(), publicStream);
				}
				try (FileOutputStream privateStream = new FileOutputStream(privateKeyFile)) {
					this.asymmetricEncrypter.serializeKey(keyPair.getPrivateKey(), privateStream);
				}
			}
			// =========== END: load/generate & sync asymmetric keys
		} catch (TokenRequestException e) {
			// Other token codes are rethrown. A matching failure clears the token and retries once,
			// and a repeat failure is rethrown.
			if (!retried
					&& ("TOKEN_EMPTY".equals(e.getCode()) || "TOKEN_EXPIRED".equals(e.getCode()) || "TOKEN_INVALID".equals(e.getCode()))) {
				// Token has expired or is invalid, request a new one.
				this.configuration.setToken(null);

				// Retry loading/generating keys.
				keyPair = loadAsymmetricKeyPair(true);
			} else {
				throw e;
			}
		}

		return keyPair;
	}

	/**
	 * Validates key usage rights for given key type (recipient name) against
	 * supplied sync user name.
	 *
	 * @param syncUserName
	 *            Name of sync user.
	 * @param publicKey
	 *            Public key to be inspected.
	 * @param privateKey
	 *            Private key to be inspected.
	 * @return Keypair denoting a valid key pair or null, if not valid or usable
	 *         for current syncml user.
	 * @throws IOException,
	 *             EncryptionException
	 */
	private HybridEncrypter.KeyPair validateLocalKeys(String syncUserName, HybridEncrypter.Key publicKey, HybridEncrypter.Key privateKey)
			throws IOException, EncryptionException {
		HybridEncrypter.KeyPair validKeyPair = null;

		String udXName = ((GPGEncrypter.GPGKey) publicKey).getRecipient();

		// If key is old version is was created with old key rights (syncUser).
		// In this case it is always considered valid.
		if ("syncUser".equals(udXName)) {
			Assert.debug("WARNING: You are using an old version of GPG key pair.");

			validKeyPair = new HybridEncrypter.KeyPair(publicKey, privateKey);

		} else if (syncUserName.equals(udXName)) {
			// If key is of new version it will be tested against the current
			// user's ID (if they are different one of the keys is of for
			// another user, so it is invalid).
			validKeyPair = new HybridEncrypter.KeyPair(publicKey, privateKey);
		}

		return validKeyPair;
	}

	/**
	 * Convenience method for get only SyncKeyExchangeRequests.
	 *
	 * @param action
	 *            Action to be performed at sync server.
	 * @return Response element of sync server.
	 * @throws IOException
	 */
	private Element requestSyncKeyExchangeRequest(String action) throws IOException {
		return requestSyncKeyExchangeRequest(action, null);
	}

	/**
	 * Synchronously sends a HTTP request and returns the IMA_messageResponse
	 * element to the caller.
	 *
	 * The content of the request depends on input parameters only. The action
	 * may be "get", "set" and "force_set". In case of "set" and "force_set" a
	 * non null key pair needs to be provided, which is sent to the server. In
	 * case of "get" the request is simply for retrieving possibly existing
	 * public and private keys.
	 */
	private Element requestSyncKeyExchangeRequest(String action, HybridEncrypter.KeyPair keyPair) throws IOException {
		Element syncKeyExchangeResponse = null;

		try {
			IMA_msg_handler messageHandler = IMA_sync_mgr.sync_message_handler();
			MessagingConfiguration messageConfig = (MessagingConfiguration) Objects.cast(messageHandler.getConfiguration());

			// Only "get", "set" and "force_set" add an action element. For the two set actions, a
			// null keyPair throws NullPointerException while serializing.
			IMA_message request = MessagingFactory.createMessage("", "", "SyncKeyExchangeRequest");
			if (SYNC_ACTION_GET.equals(action)) {
				Element actionElement = request.appendBodyElement("action");
				actionElement.appendText(action);

			} else if (SYNC_ACTION_SET.equals(action) || SYNC_ACTION_FORCE_SET.equals(action)) {
				Element actionElement = request.appendBodyElement("action");
				actionElement.appendText(action);

				// Get key material as text.
				String[] keys = serializeAsymmetricKeyPair(keyPair);

				// Create keys element.
				Element keysElement = request.appendBodyElement("keys");
				Element publicElement = new Element("public");
				Element privateElement = new Element("private");

				// The private element is added before the public one. keys[0] is public and
				// keys[1] is private, in the order serializeAsymmetricKeyPair returns them.
				keysElement.appendChild(privateElement);
				keysElement.appendChild(publicElement);
				// Add public and private key data as text nodes.
				publicElement.appendText(keys[0]);
				privateElement.appendText(keys[1]);
			}

			// Add authentication.
			Token token = new TokenManager(messageConfig).getToken();

			// The server receives the token identifier as the "token" attribute of the cred
			// element.
			Element credElement = new Element("cred");
			request.appendBodyElement(credElement);

			// Add token as attribute to existing token element.
			credElement.setAttributeValue("token", token.getIdentifier());

			// send HTTP request and get response.
			IMA_message responseMessage = messageHandler.message(request);

			syncKeyExchangeResponse = responseMessage.queryElement("/response");
		} catch (EncryptionException e) {
			throw new IOException(e);
		}

		return syncKeyExchangeResponse;
	}

	/**
	 * Serializes public and private key pair to a base64 encoded representation
	 * in usable for serialization in XML documents.
	 *
	 * The method encrypts the private key.
	 *
	 * @param keyPair
	 *            Key pair to be serialized.
	 * @return The given key pair as BASE64 text.
	 * @throws IOException,
	 *             EncryptionException
	 */
	private String[] serializeAsymmetricKeyPair(HybridEncrypter.KeyPair keyPair) throws IOException, EncryptionException {

		// Serialize the key pair binaries to base64 encoded string.
		ByteArrayOutputStream targetContent = new ByteArrayOutputStream();

		// The public key is sent as plain base64, while the private key is symmetric-encrypted
		// before base64. The buffer is reset so the private key bytes do not follow the public
		// ones.
		this.asymmetricEncrypter.serializeKey(keyPair.getPublicKey(), targetContent);
		String publicKeyAsBase64 = StringUtil.base64_encode(targetContent.toByteArray());

		targetContent.reset();
		this.asymmetricEncrypter.serializeKey(keyPair.getPrivateKey(), targetContent);
		targetContent.close();

		byte[] privateKeyData = targetContent.toByteArray();
		privateKeyData = this.symmetricEncrypter.encrypt(privateKeyData);
		String privateKeyAsBase64 = StringUtil.base64_encode(privateKeyData);

		String[] result = { publicKeyAsBase64, privateKeyAsBase64 };

		return result;
	}

	/**
	 * Deserializes public and private key given as base64 encoded String data.
	 *
	 * The method decrypts the private key.
	 *
	 * @param publicKeyAsBase64
	 *            Public key as BASE64 text.
	 * @param privateKeyAsBase64
	 *            Private key as BASE64 text.
	 * @return The given key pair as generic key pair object.
	 * @throws IOException,
	 *             EncryptionException
	 */
	private HybridEncrypter.KeyPair deserializeAsymmetricKeyPair(String publicKeyAsBase64, String privateKeyAsBase64) throws IOException, EncryptionException {
		byte[] publicKeyData = StringUtil.base64_decode(publicKeyAsBase64);
		byte[] privateKeyData = StringUtil.base64_decode(privateKeyAsBase64);

		// The decryption must happen before parsing. A different symmetric key fails here rather
		// than in deserializePrivateKey.
		privateKeyData = this.symmetricEncrypter.decrypt(privateKeyData);

		HybridEncrypter.Key publicKey = this.asymmetricEncrypter.deserializePublicKey(new ByteArrayInputStream(publicKeyData));
		HybridEncrypter.Key privateKey = this.asymmetricEncrypter.deserializePrivateKey(new ByteArrayInputStream(privateKeyData));

		return new HybridEncrypter.KeyPair(publicKey, privateKey);
	}

}
