/*
 * Handles licence keys and the trial period. validateKey checks a 28-character key whose last two
 * characters must equal a checksum of the rest. checkLicense compares the first 14 characters of
 * an MD5 of the licensor with the last 14 hex digits of the base32-decoded account key raised to
 * 65537 modulo a fixed modulus. The licence XML is loaded lazily and cached, and a 30-day trial
 * counts down from the start time set by the caller.
 */
package fad.app.impl;

import fad.swingXt.calendar.DateUtil;
import fad.util.Assert;
import fad.util.StringUtil;
import fad.util.io.Streams;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.Calendar;

import ixrerix.Xml;
import ixrerix.XmlDocument;

/**
 * handles the license mechanism: key validation, loading of the license file
 * and the remaining days of a trial period
 */
public class LicenseManager {

    public static final String msg_key_validation_failed = "Der Lizenz-Schlüssel ist nicht gültig!";
    /**
     * Milliseconds since the epoch; left at 0 unless setStartTime is called, which makes the trial
     * look long expired.
     */
    private long startTime;

    // RSA modulus used to compute license hashes
    private static byte[] modulus = new byte[]{0, 17, 34, 51, 68, 85, 102, 119, 17, 34, 51, 68, 85, 102, 119, 17, 34, 51, 68, 85, 103};

    /**
     * Cached after the first successful load; stays null after a failure, so the next call
     * retries.
     */
    private XmlDocument license_document;

    /**
     * default constructor of the Liscense class
     */
    protected LicenseManager() {
    }

    private static BigInteger parseMsg(byte[] message, BigInteger mod) {
        // Signum 1 reads the bytes as an unsigned magnitude, so a leading bit of 1 never yields a
        // negative value.
        BigInteger value = new BigInteger(1, message);

        if (value.compareTo(mod) >= 0)
            System.out.println("Message is larger than modulus");
        return value;
    }

    private static byte[] crypt(byte[] message, BigInteger mod,
                                BigInteger exponent) {
        BigInteger value = parseMsg(message, mod);
        BigInteger result = value.modPow(exponent, mod);
        // The result is forced to the modulus byte length so outputs always have the same size.
        return toByteArray(result, getByteLength(mod));
    }

    public static int getByteLength(BigInteger value) {
        // Addition binds tighter than the shift, so this is (bits + 7) / 8 rounded down: 17 bits
        // gives 24 >> 3 = 3 bytes.
        return value.bitLength() + 7 >> 3;
    }

    /**
     * BigInteger.toByteArray is two's complement. With length 3, 0xFF0000 comes back as 4 bytes
     * with a leading 0, which is dropped; 0x01 comes back as 1 byte and is left-padded to {0, 0,
     * 1}.
     */
    private static byte[] toByteArray(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        int actual_length = bytes.length;
        if (actual_length == length)
            return bytes;
        if (actual_length == length + 1 && bytes[0] == 0) {
            byte[] trimmed = new byte[length];
            System.arraycopy(bytes, 1, trimmed, 0, length);
            return trimmed;
        }
        assert actual_length < length;
        byte[] padded = new byte[length];
        System.arraycopy(bytes, 0, padded, length - actual_length, actual_length);
        return padded;
    }

    private String getHash(String input) {
        BigInteger rsa_modulus = new BigInteger(modulus);
        BigInteger rsa_exponent = BigInteger.valueOf(65537L);
        byte buffer[] = StringUtil.base32_decode(input);

        buffer = crypt(buffer, rsa_modulus, rsa_exponent);

        String hash = StringUtil.encode_hex_string(buffer);
        // Only the last 14 hex characters are kept, matching the 14 characters taken from the
        // licensor digest in checkLicense.
        hash = hash.substring(hash.length() - 14, hash.length());
        return hash;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    private long getStartTime() {
        return startTime;
    }

    /**
     * @return remaining trial days
     */
    public long getValidTrialDays() {
        Calendar startDate = Calendar.getInstance();
        Calendar todayDate = Calendar.getInstance();
        startDate.setTimeInMillis(getStartTime());
        todayDate.setTimeInMillis(System.currentTimeMillis());

        long since_days = DateUtil.diffDayPeriods(startDate, todayDate);

        // A start 12 days ago leaves 18 days; 30 or more days gives 0, never a negative count.
        since_days = 30 - since_days;

        return (since_days > 0) ? since_days : 0;
    }

    private ApplicationConfiguration getConfiguration() {
        return Application.app_advisor().getConfiguration();
    }

    public XmlDocument getLicFileContent() {
        if (license_document == null) {
            InputStream instream = null;
            try {
                String fn = "license.xml";
                // Headless runs read "license.server.xml" instead of "license.xml".
                if (Application.is_awt_headless()) {
                    fn = "license.server.xml";
                }
                instream = getConfiguration().getInputStream(fn);

                license_document = Xml.load(instream, Xml.DocumentType.TINY_TREE);
            } catch (Exception e) {
                Assert.debug(e);
            } finally {
                Streams.close(instream);
            }
        }

        return license_document;
    }

    /**
     * validate license
     *
     * @param licensor         licensor name
     * @param account_key_hash account key hash
     * @return true if the hash matches the licensor
     */
    public boolean checkLicense(String licensor, String account_key_hash) {
        byte[] b = licensor.getBytes();
        // The default charset bytes of the licensor name are hashed, so the same name can give
        // different bytes on platforms with other default charsets.
        licensor = StringUtil.md5Decode(b);
        licensor = licensor.substring(0, 14);

        return licensor.equals(getHash(account_key_hash));
    }

    public static String buildChecksum(String sugar) {
        byte[] data = sugar.getBytes();
        int even = 0;
        for (int i = 0; i < data.length; i += 2) {
            // Bytes at even indexes count three times and bytes at odd indexes once. "AB" gives 65
            // × 3 + 66 = 261, so the checksum is "61".
            even += data[i];
        }

        int sum = even * 3;
        for (int i = 1; i < data.length; i += 2) {
            sum += data[i];
        }

        String magic_string = String.valueOf(sum);
        // Only the last two digits are kept; a one-character sum such as 0 for an empty input is
        // padded to "00".
        if (magic_string.length() >= 2) {
            return magic_string.substring(magic_string.length() - 2);
        } else {
            return "0" + magic_string;
        }
    }

    public static String validateKey(String encodedKey) throws IllegalArgumentException {
        if (encodedKey.length() == 28) {
            // The key is cut two characters before the end, leaving a 26-character body and a
            // 2-character checksum. Any other length or a wrong checksum throws
            // IllegalArgumentException.
            String[] split = StringUtil.split(encodedKey, encodedKey.length() - 2, false);
            if (buildChecksum(split[0]).equals(split[1])) {
                // perfect license key
                return split[0];
            }
        }
        throw new IllegalArgumentException(msg_key_validation_failed);
    }
}
