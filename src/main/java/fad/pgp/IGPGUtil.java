package fad.pgp;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;

import org.bouncycastle.openpgp.PGPException;

public interface IGPGUtil {

    String errorString = "";

    default String getErrorString(){ return errorString; }

    /**
     * Encrypts the message with the public key of the reciever.
     * Key has to be in armored form.
     *
     * @param message         The message, e.g. the key to encrypt.
     * @param publicKey       The public key of the reciever or a public keyring.
     * @param recipient       An identification string which should be the name of a user
     *                        or the keyid (like 0x73595371).
     *                        Note that for most commands GnuPG ask for a passphrase to unlock the user's secret key which is required
     * @return      The encrypted message.
     * @throws java.io.IOException
     */
    String encrypt(String message, String publicKey, String recipient) throws IOException;

    /**
     * Signs the message with the private key and encrypts it after with the public key of the reciever.
     * This encrypted message will be stored and returned within a string.
     *
     * @param message             The message defined as the plain text message.
     * @param keyPublic        The public key of the reciever.
     * @param recipient           An identification string which should be the name of a user
     *                            or the keyid (like 0x73595371).
     * @param keyPublicSign    The public key used for signing.
     * @param keyPrivateSign   The private key used for signing.
     * @param passphrase       The passphrase for the key.
     * @return              The signed and encrypted message with the public key of the reciever.
     * @throws IOException
     * @throws org.bouncycastle.openpgp.PGPException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.SignatureException
     * @throws java.security.NoSuchProviderException
     */
    String sign_and_encrypt(String message, String keyPublic, String recipient, String keyPublicSign, String keyPrivateSign, String passphrase) throws IOException, PGPException, NoSuchAlgorithmException, SignatureException, NoSuchProviderException;

    /**
     * Decrypts the given encrypted message with the key pair.
     * Both keys have to be in armored (ASCII) form.
     *
     * @param message          The message to decrypt.
     * @param keyPublic  The public key.
     * @param keyPrivate The private key.
     * @param passphrase The passphrase for the key.
     * @return      The decrypted message.
     * @throws java.io.IOException
     */
    String decrypt(String message, String keyPublic, String keyPrivate, String passphrase) throws IOException;

    /**
     * Decrypts the given encrypted message with the given keys.
     * Both keys have to be in armored (ASCII) form.
     *
     * @param message          The message to decrypt.
     * @param keyPublicEnrc     The public key.
     * @param keyPrivate The private key.
     * @param passphrase    The passphrase for the key.
     * @param keyPublicSign  The public key.
     * @return      The decrypted message.
     * @throws IOException, PGPException, NoSuchProviderException
     */
    String decrypt_and_verify(String message, String keyPublicEnrc, String keyPrivate, String passphrase, String keyPublicSign) throws IOException, PGPException, NoSuchProviderException;

    /**
     * Signs the message with the private key.
     *
     * @param message          The message defined as the plain text message.
     * @param keyPublic  The public key.
     * @param keyPrivate The private key.
     * @param passphrase The passphrase for the key.
     * @return      The signed message.
     * @throws java.io.IOException
     * @throws org.bouncycastle.openpgp.PGPException
     */
    String sign(String message, String keyPublic, String keyPrivate, String passphrase) throws IOException, PGPException;

    /**
     * Verifies a signature message. If no signature message is a valid one it will be throw a IOException or PGPException.
     * Key has to be in armored (ASCII) form.
     *
     * @param signature        The message as a signature to verify.
     * @param publicKey  The public key of the sender.
     * @throws java.io.IOException
     * @throws org.bouncycastle.openpgp.PGPException
     */
    void verify(String signature, String publicKey) throws IOException, PGPException;

    /**
     * This method will generate one public and one private key and returns them within a string array.
     * The entries will be:
     * [0] - the public key
     * [1] - the private key
     *
     * @param keyName       The name for the key.
     * @param keyEmail      The email for the key.
     * @return      A string array with the public key (first string) and the private key (second string).
     * @throws IOException
     */
    String[] generateKeys(String keyName, String keyEmail) throws IOException;

    /**
     * This method will generate one public and one private key and returns them within a string array.
     * The entries will be:
     * [0] - the public key
     * [1] - the private key
     *
     * @param keyName       The name for the key.
     * @param keyEmail      The email for the key.
     * @param keyPassphrase The passphrase for the key.
     * @return      A string array with the public key (first string) and the private key (second string).
     * @throws IOException
     */
    String[] generateKeys(String keyName, String keyEmail, String keyPassphrase) throws IOException;
}
