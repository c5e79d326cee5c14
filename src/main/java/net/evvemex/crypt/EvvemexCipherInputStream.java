/*
 * Wraps a file stream so reads yield data decrypted with Blowfish/ECB/PKCS5Padding, using a key
 * deserialized from ./config.key, relative to the working directory, each time a stream is built.
 */
package net.evvemex.crypt;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class EvvemexCipherInputStream extends CipherInputStream {

  public EvvemexCipherInputStream(FileInputStream fileInputStream) throws Exception {
    super(fileInputStream, getCipher());
  }

  static Cipher getCipher() throws Exception {
    FileInputStream fistream = new FileInputStream("./config.key");
    Key key;
    try {
      ObjectInputStream oistream = new ObjectInputStream(fistream);
      key = (Key) oistream.readObject();
    } finally {
      fistream.close();
    }

    // Throws if no provider named CryptixCrypto is registered.
    Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding", "CryptixCrypto");
    cipher.init(Cipher.DECRYPT_MODE, key);
    return cipher;
  }

}
