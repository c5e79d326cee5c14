package net.evvemex.crypt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Data sent or kept as "compressed-aes": gzipped, then encrypted by String_encrypter (SES) and
 * Base64-encoded. Its key is not part of the program: the system property
 * "net.evvemex.crypt.compressed_aes.key" sets it; without it such data can't be read.
 */
public final class CryptUtils {

	public static final String COMPRESSED_AES_KEY_PROPERTY = "net.evvemex.crypt.compressed_aes.key";

	private CryptUtils() {}

	public static byte[] decryptCompressedAES(String data) throws EncryptionException, IOException {
		String key = System.getProperty(COMPRESSED_AES_KEY_PROPERTY);
		if (key == null || key.isEmpty()) {
			throw new EncryptionException("no key for compressed-aes data (" + COMPRESSED_AES_KEY_PROPERTY + ")");
		}
		byte[] compressed = new String_encrypter(String_encrypter.SES, key).decrypt(java.util.Base64.getMimeDecoder().decode(data.trim()));
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
			return in.readAllBytes();
		}
	}
}
