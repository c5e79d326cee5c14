package managed_data;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;

/**
 * The byte-array hash follows the XXH64 algorithm with this instance's seed. The CharSequence hash
 * is a variant of it, so its result differs from hashing the string's encoded bytes.
 */
public final class XXH64 {

    /**
     * These are the five 64-bit prime constants of XXH64.
     */
    public static final long P1 = 0x9E3779B185EBCA87L;
    public static final long P2 = 0xC2B2AE3D27D4EB4FL;
    public static final long P3 = 0x165667B19E3779F9L;
    public static final long P4 = 0x85EBCA77C2B2AE63L;
    public static final long P5 = 0x27D4EB2F165667C5L;

    /**
     * Reads are little-endian whatever the platform's byte order, so hashes agree across machines.
     */
    private static final VarHandle LONG_VIEW = MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.LITTLE_ENDIAN);
    private static final VarHandle INT_VIEW = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);

    private final long seed;

    public XXH64(long seed) {

        this.seed = seed;
    }

    /**
     * Computes an XXH64-style hash over the UTF-16 chars of the given sequence.
     *
     * @param str the string to hash
     * @return the 64-bit hash value
     */
    public long hash(CharSequence str) {

        // Each char goes through the same step as a single tail byte. The length is doubled as a
        // long, so no int overflow occurs.
        final int str_len = str.length();
        // Start from P5, mixing in the length in bytes; no bulk processing is done
        long h = seed + P5 + str_len * 2L;
        // Process each char as a 2-byte unit
        for (int i = 0; i < str_len; i++) {

            // Get the character value as an unsigned integer
            long k1 = (str.charAt(i) & 0xFFFFL);
            // Mix it in with the hash
            h ^= k1 * P5;
            // Final mixing steps for each input
            h = Long.rotateLeft(h, 11) * P1;
        }
        // Final mixing
        return fmix(h);
    }

    /**
     * Computes the 64bit XXH64 hash of a byte array.
     *
     * @param buffer the bytes to hash
     * @return the 64-bit XXH64 hash result
     */
    public long hash(byte[] buffer) {

        // Accumulators for large-data mode
        long v1 = 0, v2 = 0, v3 = 0, v4 = 0;

        // Overflow in the arithmetic below wraps modulo 2^64, as the algorithm requires.
        final int len = buffer.length;
        long h;
        int pos = 0;

        // Check if we have enough data to use the bulk (lane) processing algorithm
        if (len >= 32) {

            v1 = seed + P1 + P2;
            v2 = seed + P2;
            v3 = seed;
            v4 = seed - P1;

            // Process the data in 32-byte blocks
            final int limit = len - 32;
            // The do-while is safe because len is at least 32. Example: with len 70, blocks start
            // at 0 and 32; then 64 is past len - 8 (62), one 4-byte chunk is read at 64, and two
            // single bytes follow.
            do {
                // Read 8 bytes (long) per lane
                final long n1 = (long) LONG_VIEW.get(buffer, pos);
                final long n2 = (long) LONG_VIEW.get(buffer, pos + 8);
                final long n3 = (long) LONG_VIEW.get(buffer, pos + 16);
                final long n4 = (long) LONG_VIEW.get(buffer, pos + 24);

                // Process each lane
                v1 = round(v1, n1);
                v2 = round(v2, n2);
                v3 = round(v3, n3);
                v4 = round(v4, n4);

                // Move to the next 32-byte block
                pos += 32;
            } while (pos <= limit);

            // Merge the results into a final hash value
            h = Long.rotateLeft(v1, 1) + Long.rotateLeft(v2, 7) + Long.rotateLeft(v3, 12) + Long.rotateLeft(v4, 18);

            // Apply the merging round to each accumulator
            h = merge(h, v1);
            h = merge(h, v2);
            h = merge(h, v3);
            h = merge(h, v4);
        } else {
            // Data is too small for the bulk algorithm, start with P5
            h = seed + P5;
        }

        // Add the total length to the hash
        h += len;

        // Process any remaining 8-byte chunks
        while (pos <= len - 8) {

            final long k1 = (long) LONG_VIEW.get(buffer, pos);
            h ^= round(0, k1);
            h = Long.rotateLeft(h, 27) * P1 + P4;
            pos += 8;
        }

        // Process a remaining 4-byte chunk
        if (pos <= len - 4) {

            // Treat as an unsigned 32-bit integer
            final long k1 = (int) INT_VIEW.get(buffer, pos) & 0xFFFFFFFFL;
            // The mask to 0xFFFFFFFFL keeps the sign of the int from extending into the upper 32
            // bits.
            h ^= k1 * P1;
            h = Long.rotateLeft(h, 23) * P2 + P3;
            pos += 4;
        }

        // Process any remaining individual bytes
        while (pos < len) {

            // The mask keeps negative bytes from being sign-extended.
            final long k1 = (buffer[pos] & 0xFF);
            h ^= k1 * P5;
            h = Long.rotateLeft(h, 11) * P1;
            ++pos;
        }

        return fmix(h);
    }

    private static long round(long acc, long input) {

        acc += input * P2;
        acc = Long.rotateLeft(acc, 31);
        acc *= P1;
        return acc;
    }

    private static long merge(long acc, long block) {

        block = round(0L, block);
        acc ^= block;
        acc = acc * P1 + P4;
        return acc;
    }

    /**
     * Final mixing stage of the XXH64 algorithm
     *
     * @param h current hash before final mix
     * @return final hash value
     */
    public static long fmix(long h) {

        // The final avalanche spreads every input bit across the whole 64-bit result.
        h ^= h >>> 33;
        h *= P2;
        h ^= h >>> 29;
        h *= P3;
        h ^= h >>> 32;
        return h;
    }

}
