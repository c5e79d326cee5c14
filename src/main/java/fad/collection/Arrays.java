/*
 * Joins arrays into one new array. It first sums all the lengths, then copies the first array and
 * appends the rest in argument order.
 */
package fad.collection;

public class Arrays {
	public static byte[] concat(byte[] first, byte[]... rest) {
		int totalLength = first.length;


		for (byte[] array : rest) {
			totalLength += array.length;
		}

		// copyOf fills the slots past first.length with zeros, which the loop below overwrites.
		// For lengths 2 and 3, the total is 5 and appending starts at offset 2.
		byte[] result = java.util.Arrays.copyOf(first, totalLength);

		int offset = first.length;

		for (byte[] array : rest) {
			System.arraycopy(array, 0, result, offset, array.length);
			offset += array.length;
		}

		return result;
	}

	public static <T> T[] concat(T[] first, T[]... rest) {
		int totalLength = first.length;


		for (T[] array : rest) {
			totalLength += array.length;
		}

		T[] result = java.util.Arrays.copyOf(first, totalLength);

		int offset = first.length;

		for (T[] array : rest) {
			System.arraycopy(array, 0, result, offset, array.length);
			offset += array.length;
		}

		return result;
	}
}
