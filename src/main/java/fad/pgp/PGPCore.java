/*
 * Runs OpenPGP operations through the BouncyCastle library as static methods. readPublicKey and
 * readSecretKey pick keys out of armored or binary key rings, findPrivateKey unlocks a secret key
 * with its passphrase, encryptFile seals a stream for one public key, and decryptFile finds the
 * matching secret key and unpacks the literal data. sign writes a one-pass signature, the literal
 * data and the signature, in that order, inside a compressed packet, and verify reads exactly that
 * sequence back. encryptFile, sign and verify hold the whole payload in memory; no method keeps
 * state between calls.
 */
package fad.pgp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;
import org.bouncycastle.util.io.Streams;

/**
 * The OpenPGP operations of NativeGPGUtil on BouncyCastle: reading keys from (armored) key rings,
 * encrypting to a public key, decrypting with a secret key ring, and signing and verifying
 * signed messages.
 */
public final class PGPCore {

	private PGPCore() {}

	/** The first encryption key of an (armored) public key ring. */
	public static PGPPublicKey readPublicKey(String keyRing) throws IOException, PGPException {
		// The decoder stream accepts armored and binary rings alike; the string is read as UTF-8
		// bytes.
		try (InputStream in = PGPUtil.getDecoderStream(new ByteArrayInputStream(keyRing.getBytes(StandardCharsets.UTF_8)))) {
			PGPPublicKeyRingCollection rings = new PGPPublicKeyRingCollection(in, new BcKeyFingerprintCalculator());
			// Rings and keys are searched in order, and the first key flagged for encryption wins,
			// whether master key or subkey.
			for (Iterator<PGPPublicKeyRing> r = rings.getKeyRings(); r.hasNext();) {
				for (Iterator<PGPPublicKey> k = r.next().getPublicKeys(); k.hasNext();) {
					PGPPublicKey key = k.next();
					if (key.isEncryptionKey()) return key;
				}
			}
		}
		// Also reached for a key ring without any ring in it; the input stream has been closed by
		// then.
		throw new PGPException("no encryption key in key ring");
	}

	/** The first signing key of an (armored) secret key ring. */
	public static PGPSecretKey readSecretKey(String keyRing) throws IOException, PGPException {
		try (InputStream in = PGPUtil.getDecoderStream(new ByteArrayInputStream(keyRing.getBytes(StandardCharsets.UTF_8)))) {
			PGPSecretKeyRingCollection rings = new PGPSecretKeyRingCollection(in, new BcKeyFingerprintCalculator());
			for (Iterator<PGPSecretKeyRing> r = rings.getKeyRings(); r.hasNext();) {
				for (Iterator<PGPSecretKey> k = r.next().getSecretKeys(); k.hasNext();) {
					PGPSecretKey key = k.next();
					// The first key flagged for signing wins, searched in the same order as the
					// public rings.
					if (key.isSigningKey()) return key;
				}
			}
		}
		throw new PGPException("no signing key in secret key ring");
	}

	/** Unlocks a secret key with its passphrase; a wrong passphrase fails with PGPException. */
	public static PGPPrivateKey findPrivateKey(PGPSecretKey secretKey, char[] passphrase) throws PGPException {
		if (secretKey == null) return null;
		// The passphrase decrypts the key material; the digest provider is needed to derive the
		// key from it.
		return secretKey.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(passphrase));
	}

	/**
	 * Encrypts the input for the public key: compressed literal data in an encrypted packet,
	 * ASCII-armored when asked.
	 */
	public static void encryptFile(OutputStream out, InputStream in, PGPPublicKey encKey, Integer compression,
			int symmetricAlgorithm, boolean armor, boolean withIntegrityCheck) throws IOException, PGPException {
		// The whole input is read first because the literal packet header below needs the length
		// up front.
		byte[] data = Streams.readAll(in);

		ByteArrayOutputStream literal = new ByteArrayOutputStream();
		// Null compression means no compression; otherwise the integer is passed on as the
		// algorithm tag.
		PGPCompressedDataGenerator compressor = new PGPCompressedDataGenerator(compression == null ? PGPCompressedData.UNCOMPRESSED : compression);
		// The nested try closes the literal stream before the compressed one, so the literal
		// packet is complete inside the compressed packet before it ends.
		try (OutputStream compressed = compressor.open(literal)) {
			PGPLiteralDataGenerator literal_generator = new PGPLiteralDataGenerator();
			// Binary literal with the console file name, the data length and the current time as
			// its date.
			try (OutputStream literal_out = literal_generator.open(compressed, PGPLiteralData.BINARY, PGPLiteralData.CONSOLE, data.length, new Date())) {
				literal_out.write(data);
			}
		}
		// The finished compressed packet becomes the plaintext, so its length is known when the
		// encrypted packet is opened.
		byte[] bytes = literal.toByteArray();

		OutputStream target = armor ? new ArmoredOutputStream(out) : out;
		// A fresh SecureRandom supplies the session key; the integrity flag decides whether an
		// integrity packet is added.
		PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(new BcPGPDataEncryptorBuilder(symmetricAlgorithm)
				.setWithIntegrityPacket(withIntegrityCheck).setSecureRandom(new SecureRandom()));
		// Exactly one recipient: only the holder of this public key's secret can decrypt.
		generator.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(encKey));
		// Closing the encrypted stream finishes the encrypted packet; the armor wrapper is closed
		// separately afterwards.
		try (OutputStream encrypted = generator.open(target, bytes.length)) {
			encrypted.write(bytes);
		}
		// The armor footer is written when the wrapper closes, after all encrypted data.
		if (armor) target.close();
	}

	/**
	 * Decrypts an (armored) encrypted message with the secret key ring that holds the key it was
	 * encrypted to. A message for another key fails with PGPException.
	 */
	public static void decryptFile(InputStream in, OutputStream out, InputStream keyIn, char[] passphrase) throws IOException, PGPException {
		// The decoder stream detects armor, so binary and armored messages both work.
		BcPGPObjectFactory factory = new BcPGPObjectFactory(PGPUtil.getDecoderStream(in));
		Object object = factory.nextObject();
		// The first object can precede the list, a marker packet for example, and then the next
		// object is taken as the list.
		PGPEncryptedDataList list = object instanceof PGPEncryptedDataList ? (PGPEncryptedDataList) object : (PGPEncryptedDataList) factory.nextObject();
		// Null means the stream ended before any encrypted data list.
		if (list == null) throw new PGPException("no encrypted data");

		// The key ring stream may be armored as well.
		PGPSecretKeyRingCollection secret_rings = new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(keyIn), new BcKeyFingerprintCalculator());
		PGPPrivateKey private_key = null;
		PGPPublicKeyEncryptedData encrypted = null;
		// Recipients are tried in order and the first whose key ID is in the secret rings is used;
		// other kinds of encrypted data are skipped, and a wrong passphrase throws from
		// findPrivateKey without trying further recipients.
		for (Object candidate : list) {
			if (!(candidate instanceof PGPPublicKeyEncryptedData)) continue;
			PGPPublicKeyEncryptedData data = (PGPPublicKeyEncryptedData) candidate;
			PGPSecretKey secret_key = secret_rings.getSecretKey(data.getKeyID());
			if (secret_key != null) {
				private_key = findPrivateKey(secret_key, passphrase);
				encrypted = data;
				break;
			}
		}
		// Null here means no recipient matched any secret key.
		if (private_key == null) throw new PGPException("secret key for message not found");

		// The decrypted stream is parsed for packets and the literal content copied to out.
		try (InputStream clear = encrypted.getDataStream(new BcPublicKeyDataDecryptorFactory(private_key))) {
			write_literal(new BcPGPObjectFactory(clear), out);
		}
		// The integrity check can only run after the decrypted stream has been read, so out
		// already holds the plaintext when it fails; messages without integrity protection skip
		// the check.
		if (encrypted.isIntegrityProtected() && !encrypted.verify()) {
			throw new PGPException("message failed integrity check");
		}
	}

	/**
	 * Descends into compressed packets through a new factory over their decompressed stream and
	 * copies the first literal packet found, then stops.
	 */
	private static void write_literal(BcPGPObjectFactory factory, OutputStream out) throws IOException, PGPException {
		for (Object message = factory.nextObject(); message != null; message = factory.nextObject()) {
			if (message instanceof PGPCompressedData) {
				write_literal(new BcPGPObjectFactory(((PGPCompressedData) message).getDataStream()), out);
				return;
			}
			if (message instanceof PGPLiteralData) {
				Streams.pipeAll(((PGPLiteralData) message).getInputStream(), out);
				return;
			}
			// one-pass signatures and signatures around the data are skipped here
		}
		// Reached when the packets end before any compressed or literal packet.
		throw new PGPException("message holds no literal data");
	}

	/**
	 * A signed message (one-pass signature, the data, the signature), compressed and armored when
	 * asked, signed with the secret key.
	 */
	public static String sign(String data, PGPPublicKey publicKey, PGPSecretKey secretKey, String passphrase, Integer compression, boolean armor)
			throws IOException, PGPException {
		// A null passphrase is tried as an empty one.
		PGPPrivateKey private_key = findPrivateKey(secretKey, (passphrase == null ? "" : passphrase).toCharArray());
		// Signs with SHA-256 and the signing key's own public key algorithm.
		PGPSignatureGenerator generator = new PGPSignatureGenerator(
				new BcPGPContentSignerBuilder(secretKey.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256), secretKey.getPublicKey());
		// A binary document signature hashes the bytes exactly, with no line ending conversion.
		generator.init(PGPSignature.BINARY_DOCUMENT, private_key);
		// The user ID comes from the given public key if any, else from the signing key; only the
		// first one is used, as a non-critical hashed subpacket, and a key without user IDs gets
		// none.
		Iterator<String> user_ids = (publicKey != null ? publicKey : secretKey.getPublicKey()).getUserIDs();
		if (user_ids.hasNext()) {
			PGPSignatureSubpacketGenerator subpackets = new PGPSignatureSubpacketGenerator();
			subpackets.addSignerUserID(false, user_ids.next());
			generator.setHashedSubpackets(subpackets.generate());
		}

		// The signed bytes are the UTF-8 form of the text, the same bytes verify reads from the
		// literal packet.
		byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		OutputStream target = armor ? new ArmoredOutputStream(result) : result;
		PGPCompressedDataGenerator compressor = new PGPCompressedDataGenerator(compression == null ? PGPCompressedData.UNCOMPRESSED : compression);
		// A compressed packet is written even without compression, so the output always starts
		// with one, as verify expects.
		BCPGOutputStream bcpg = new BCPGOutputStream(compressor.open(target));
		// The false flag marks this one-pass signature as the last one, with no further one-pass
		// signature nested after it.
		generator.generateOnePassVersion(false).encode(bcpg);
		PGPLiteralDataGenerator literal_generator = new PGPLiteralDataGenerator();
		try (OutputStream literal_out = literal_generator.open(bcpg, PGPLiteralData.BINARY, PGPLiteralData.CONSOLE, bytes.length, new Date())) {
			literal_out.write(bytes);
		}
		// The signature covers exactly the bytes written into the literal packet.
		generator.update(bytes);
		generator.generate().encode(bcpg);
		// The compressed packet must end before the armor wrapper closes, or the footer would come
		// before the end of the data.
		compressor.close();
		if (armor) target.close();
		// Armored output is plain ASCII, so decoding it as UTF-8 gives back exactly the armored
		// text.
		return result.toString(StandardCharsets.UTF_8.name());
	}

	/** Whether a signed message (as sign() makes it) carries a good signature of the public key. */
	public static boolean verify(String message, String publicKey) throws IOException, PGPException {
		// Accepts armored and binary messages through the decoder stream.
		BcPGPObjectFactory factory = new BcPGPObjectFactory(PGPUtil.getDecoderStream(new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8))));
		Object object = factory.nextObject();
		// One level of compression is unwrapped, as sign always produces.
		if (object instanceof PGPCompressedData) {
			factory = new BcPGPObjectFactory(((PGPCompressedData) object).getDataStream());
			object = factory.nextObject();
		}
		// Anything but a one-pass signature list makes the message count as unsigned rather than
		// throwing.
		if (!(object instanceof PGPOnePassSignatureList)) return false;
		// Only the first one-pass signature is checked.
		PGPOnePassSignature one_pass = ((PGPOnePassSignatureList) object).get(0);

		PGPPublicKeyRingCollection rings;
		try (InputStream in = PGPUtil.getDecoderStream(new ByteArrayInputStream(publicKey.getBytes(StandardCharsets.UTF_8)))) {
			rings = new PGPPublicKeyRingCollection(in, new BcKeyFingerprintCalculator());
		}
		// The signer is looked up by the key ID in the one-pass signature; a key missing from the
		// given ring gives false.
		PGPPublicKey key = rings.getPublicKey(one_pass.getKeyID());
		if (key == null) return false;

		one_pass.init(new BcPGPContentVerifierBuilderProvider(), key);
		// The literal packet is expected next, as sign writes it, and its content is fed into the
		// signature check.
		PGPLiteralData literal = (PGPLiteralData) factory.nextObject();
		one_pass.update(Streams.readAll(literal.getInputStream()));
		Object signatures = factory.nextObject();
		if (!(signatures instanceof PGPSignatureList)) return false;
		// The first trailing signature is checked against the hash built from the literal data.
		return one_pass.verify(((PGPSignatureList) signatures).get(0));
	}
}
