package net.evvemex.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * A string and a stream are encrypted and decrypted (the session cipher of the sync, "SES"), and
 * the hybrid (GPG) cipher of the sync encrypts to a user's key pair.
 */
public class String_encrypter_test {

	private static final byte[] KEY = "a sync key of the test".getBytes(StandardCharsets.UTF_8);

	@Test
	public void string_and_stream_round_trip() throws Exception {
		final String_encrypter encrypter = new String_encrypter("SES", KEY);
		final String encrypted = encrypter.encrypt("Grüße an den Makler");
		assertNotEquals("Grüße an den Makler", encrypted);
		assertEquals("Grüße an den Makler", new String_encrypter("SES", KEY).decrypt(encrypted));

		final byte[] data = "eine Zeile der Datei\n".repeat(500).getBytes(StandardCharsets.UTF_8);
		final ByteArrayOutputStream encrypted_file = new ByteArrayOutputStream();
		try (OutputStream out = encrypter.getEncryptingOutputStream(encrypted_file)) {
			out.write(data);
		}
		try (InputStream in = encrypter.getDecryptingInputStream(new ByteArrayInputStream(encrypted_file.toByteArray()))) {
			assertArrayEquals(data, in.readAllBytes());
		}
	}

	@Test
	public void wrong_key_fails() throws Exception {
		final String encrypted = new String_encrypter("SES", KEY).encrypt("geheim");
		try {
			// mostly bad padding; when the padding happens to fit, the text is still not revealed
			assertNotEquals("geheim", new String_encrypter("SES", "another key".getBytes(StandardCharsets.UTF_8)).decrypt(encrypted));
		} catch (final EncryptionException expected) {
			// a wrong key shows as bad padding
		}
	}

	/** A customer's export (the encrypter made without arguments) is read in another installation. */
	@Test
	public void an_export_is_read_in_another_installation() throws Exception {
		final String home = System.getProperty("user.home");
		try {
			System.setProperty("user.home", java.nio.file.Files.createTempDirectory("installation").toString());
			final String exported = new String_encrypter().encrypt("Kunde Erna Export");
			System.setProperty("user.home", java.nio.file.Files.createTempDirectory("installation").toString());
			assertEquals("Kunde Erna Export", new String_encrypter().decrypt(exported));
		} finally {
			System.setProperty("user.home", home);
		}
	}

	@Test
	public void hybrid_encryption_to_a_key_pair() throws Exception {
		final HybridEncrypter encrypter = new GPGEncrypter("ELG-E", 2048);
		final HybridEncrypter.KeyPair keys = encrypter.generateKeys("syncUser");
		final String encrypted = encrypter.encrypt("Vertragsdaten", keys.getPublicKey());
		assertEquals("Vertragsdaten", encrypter.decrypt(encrypted, keys.getPrivateKey()));
		try {
			encrypter.decrypt(encrypted, encrypter.generateKeys("someone else").getPrivateKey());
			throw new AssertionError("decrypted with a wrong key");
		} catch (final EncryptionException expected) {
			// another user's key can't read it
		}
	}
}
