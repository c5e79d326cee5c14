/*
 * Checks an 11-digit number with cheap format rules first, then a check digit and a
 * digit-frequency rule over its first ten digits.
 */
package net.evvemex.ima.util;

public class TinValidation {
	/**
	 * Überprüft eine Steuer-Identifikationsnummer (TIN).
	 * 
	 * @param tin
	 *            die TIN zum prüfen
	 * @return boolean
	 *            true wenn die TIN korrekt ist.
	 */
	public static boolean validateTin(String tin) {
		if (tin.length() != 11)
			return false;
		// Rejects three equal adjacent digits among the first ten, e.g. 1112345678.
		for (int i = 0; i < 10; i++) {
			if (tin.substring(0, 10).contains(i + "" + i + "" + i))
				return false;
		}
		
		if (tin.charAt(0) == '0')
			return false;
		
		if (tin.charAt(10) != checksum(tin))
			return false;
		
		if(!countNumberOccurrences(tin))
			return false;
		
		return true;
	}

	public static char checksum(String tin) {
		int checksum = 0;
		int digit;
		int x = 10;

		// x starts at 10 and carries from step to step: for 1234567890 the first steps give digit
		// 1 and x 2, then digit 4 and x 8, and the final x of 8 gives 11 - 8 = 3, returned as '3'.
		for (int i = 0; i < 10; i++) {
			digit = (tin.charAt(i) - '0' + x) % 10;
			if (digit == 0)
				digit = 10;
			x = (digit * 2) % 11;
		}
		digit = 11 - x;
		if (digit == 10)
			digit = 0;
		checksum = digit;
		return (char) (checksum + '0');
	}

	/**
	 * Passes when nine distinct digits appear with one of them twice, or eight appear with one
	 * three times; a character outside 0 to 9 throws ArrayIndexOutOfBoundsException.
	 */
	public static boolean countNumberOccurrences(String tin) {
		int[] counters = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		for (int i = 0; i < 10; i++)
			counters[tin.charAt(i) - '0']++;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < counters.length; i++)
			if (counters[i] != 0)
				sb.append(counters[i]);
		String counterString = sb.toString();
		if (counterString.contains("2") && counterString.length() == 9)
			return true;
		if (counterString.contains("3") && counterString.length() == 8)
			return true;
		return false;
	}
}
