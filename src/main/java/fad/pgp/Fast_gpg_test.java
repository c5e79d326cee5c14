/*
 * Smoke-tests FastGPG key generation, expecting a non-null key array from a default instance.
 */
package fad.pgp;

import java.io.IOException;

import junit.framework.TestCase;

public class Fast_gpg_test extends TestCase {

    public void test_importing_keys() {
        FastGPG gpg = new FastGPG();
        try {
            assertNotNull(gpg.generateKeyPair("14041954"));
        } catch (IOException | InterruptedException e) {
            // Wrapping unchecked makes JUnit report any I/O or interruption failure as a test
            // error.
            throw new RuntimeException(e);
        }
    }
}
