/*
 * Generates PGP key pairs with PGPHandler, then signs, verifies, encrypts and decrypts with them.
 * The second test expects a signature checked against another pair's public key to fail, and
 * decryption with another pair to throw PGP_error.
 */
package fad.pgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A PGP key pair is made and used: signing and verifying, encrypting and decrypting, through the
 * program's PGPHandler.
 */
public class PGP_key_pair_test {

	@Test
	public void key_pair_signs_and_decrypts() throws Exception {
		final PGPHandler handler = new PGPHandler();
		// The array holds the armored public key first and the secret key second.
		final String[] keys = handler.generateKeys("Makler Test", "makler@example.org");
		final String public_key = keys[0];
		final String secret_key = keys[1];

		final String signed = handler.sign("Antrag 4711", public_key, secret_key);
		assertTrue(PGPCore.verify(signed, public_key));

		final String encrypted = handler.encrypt("Antrag 4711", public_key);
		assertTrue(encrypted.startsWith("-----BEGIN PGP MESSAGE-----"));
		// Decryption needs both halves of the pair the message was encrypted for.
		assertEquals("Antrag 4711", handler.decrypt(encrypted, public_key, secret_key));
	}

	@Test
	public void wrong_key_is_refused() throws Exception {
		final PGPHandler handler = new PGPHandler();
		final String[] mine = handler.generateKeys("Makler A", "a@example.org");
		final String[] other = handler.generateKeys("Makler B", "b@example.org");

		// A signature made with one pair does not verify against the other pair's public key.
		assertFalse(PGPCore.verify(handler.sign("Antrag", mine[0], mine[1]), other[0]));
		final String encrypted = handler.encrypt("Antrag", mine[0]);
		try {
			handler.decrypt(encrypted, other[0], other[1]);
			// Reached only if decryption succeeded, which fails the test.
			throw new AssertionError("decrypted with a wrong key");
		} catch (final PGP_error expected) {
			// the message is not for this key
		}
	}
}
