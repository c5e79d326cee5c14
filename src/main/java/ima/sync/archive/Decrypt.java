/*
 * Command-line tool that decrypts archive files. It derives a session-key encrypter from a sync
 * key and a GPG encrypter from a private key file, tries the session key first and falls back to
 * GPG.
 */
package ima.sync.archive;

import fad.app.impl.LicenseManager;
import fad.util.Assert;
import fad.util.StringUtil;
import fad.util.io.Files;

import java.io.File;
import java.io.FileInputStream;

import net.evvemex.crypt.GPGEncrypter;
import net.evvemex.crypt.HybridEncrypter;
import net.evvemex.crypt.String_encrypter;

public class Decrypt {

	public static void main(String[] args) {
		if (args.length < 3) {
			System.out.println("usage:");
			System.out.println("Decrypt syncKey gpgKeyFile encryptedFile [...]");
			return;
		}
		String syncKey = args[0];
		String gpgKeyFile = args[1];
		// Every file after the first two arguments is handled on its own. A failure is only
		// logged, and the loop moves on to the next file.
		for (int i=2; i<args.length; i++) {
			try {
				decrypt(syncKey, gpgKeyFile, args[i]);
			} catch (java.lang.Exception e) {
				Assert.debug(e);
			}
		}
	}

	public static void decrypt(String syncKey, String gpgKeyFile, String encryptedFile) throws java.lang.Exception {
		// Dashes are removed from the sync key before validation, and the validated key is
		// base32-decoded into the session key.
		String sessionKey = LicenseManager.validateKey(StringUtil.replace(syncKey, "-", ""));
		String_encrypter sesEncrypter = new String_encrypter("SES", StringUtil.base32_decode(sessionKey));
		HybridEncrypter he = new GPGEncrypter("ELG-E", 2048);
		HybridEncrypter.Key key = he.deserializePrivateKey(new FileInputStream(new File(gpgKeyFile)));

		byte[] encrypted = Files.copyToByteArray(new File(encryptedFile));
		byte[] decrypted;
		try {
			decrypted = sesEncrypter.decrypt(encrypted);
		} catch (java.lang.Exception e) {
			decrypted = he.decrypt(encrypted, key);
		}
		Files.writeFile(new File(encryptedFile + ".dec"), decrypted);
	}
}
