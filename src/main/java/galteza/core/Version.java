package galteza.core;

import galteza.math.Math_long;

/**
 * Versioning of <i> {@code major.minor.maintenance_update} </i>, packed into a single
 * {@code long}.
 * 
 * <ul>
 * <li>major version, 8 bits
 * <li>minor version, 8 bits
 * <li>maintenance version, 8 bits
 * <li>update number, 40 bits
 * </ul>
 * 
 * An optional build suffix after {@code -} (like {@code -SNAPSHOT}) is ignored when parsing.
 */
public class Version implements Comparable<Version> {

	public static short LARGEST_MAJOR_NUMBER = 255;

	public static short LARGEST_MINOR_NUMBER = 255;

	public static short LARGEST_MAINTENANCE_NUMBER = 255;

	/**
	 * Mask of the lower 40 bits that hold the update number.
	 */
	public static long LARGEST_UPDATE_NUMBER = Math_long.pow_long(2, 40) - 1;

	private final long value;

	/**
	 * @param versioning
	 *            scheme of 'major.minor.maintenance_update'
	 * @param default_update_value
	 *            update number used if {@code versioning} contains none
	 */
	public Version(String versioning, long default_update_value) {
		// These defaults apply to components the string omits; "2" gives 2.0.0 with the default
		// update number.
		byte major_number = 1;
		byte minor_number = 0;
		byte maintenance_number = 0;
		long update_number = default_update_value;

		// Only the text before the first "-" is parsed, so "1.2.3_4-SNAPSHOT" parses as "1.2.3_4".
		int offsetOfRelease = versioning.indexOf("-");
		String numbering;
		if (offsetOfRelease == -1) {
			numbering = versioning;

		}
		else {
			numbering = versioning.substring(0, offsetOfRelease);
		}

		// split takes a regular expression, so the dot must be escaped.
		String[] major_minor_maintenance = numbering.split("\\.");
		if (major_minor_maintenance.length > 0) {
			// Byte.parseByte rejects values above 127, so parsed components stay within 0..127.
			// The byte constructors can still store 128..255 by bit pattern.
			major_number = Byte.parseByte(major_minor_maintenance[0]);
			if (major_minor_maintenance.length > 1) {
				minor_number = Byte.parseByte(major_minor_maintenance[1]);

				if (major_minor_maintenance.length > 2) {
					String[] maintenance_update = major_minor_maintenance[2].split("_");

					if (maintenance_update.length > 0) {
						maintenance_number = Byte.parseByte(maintenance_update[0]);
						if (maintenance_update.length > 1) {
							// Parsed update numbers are limited to the int range and are then
							// masked to 40 bits.
							update_number = Integer.parseInt(maintenance_update[1]);
						}
					}
				}
			}
		}

		this.value = number(major_number, minor_number, maintenance_number, update_number);
	}

	/**
	 * Creates a new version of form {@code major.minor.maintenance_updatenumber}
	 * 
	 * @param versioning
	 *            scheme of 'major.minor.maintenance_update'
	 */
	public Version(String versioning) {
		// Parsing defaults the update number to 1, while the byte constructor below uses 0.
		this(versioning, 1);
	}

	/**
	 * Creates a new version of form
	 * {@code major.minor.maintenance_updatenumber}
	 * 
	 * @param major_number
	 * @param minor_number
	 * @param maintenance_number
	 */
	public Version(byte major_number, byte minor_number, byte maintenance_number) {
		this(major_number, minor_number, maintenance_number, 0);
	}

	/**
	 * Creates a new version of form
	 * {@code major.minor.maintenance_updatenumber}.
	 * 
	 * @param major_number
	 * @param minor_number
	 * @param maintenance_number
	 * @param update_number
	 *            only the lower 40 bits are kept
	 */
	public Version(byte major_number, byte minor_number, byte maintenance_number,
			long update_number) {
		this.value = number(major_number, minor_number, maintenance_number, update_number);
	}

	private long number(byte major_number, byte minor_number, byte maintenance_number,
			long update_number) {
		long number = 0;
		// Masking with 0xFFL stops a negative byte from sign-extending over the higher fields;
		// (byte) -1 becomes 255 in bits 56..63.
		number |= ((major_number & 0xFFL) << 56);
		number |= ((minor_number & 0xFFL) << 48);
		number |= ((maintenance_number & 0xFFL) << 40);
		// Update number is unsigned & 40 bits (=unsigned long)
		number |= (update_number & LARGEST_UPDATE_NUMBER);

		return number;
	}

	/**
	 * Versions are ordered by their packed {@link #number()}.
	 */
	@Override
	public int compareTo(Version another_version) {
		return Long.compareUnsigned(number(), another_version.number());
	}

	/**
	 * Equality, compareTo and hashCode all derive from the same packed long.
	 */
	@Override
	public boolean equals(Object object) {
		return object instanceof Version ? compareTo((Version) object) == 0 : false;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(number());
	}

	@Override
	public String toString() {
		// Produces the form 6.2.2_34620.
		StringBuilder to = new StringBuilder();
		to.append(major_number());
		to.append(".");
		to.append(minor_number());
		to.append(".");
		to.append(maintenance_number());
		to.append("_");
		to.append(update_number());
		return to.toString();
	}

	public final long number() {
		return this.value;
	}

	public long update_number() {
		// ANDed with 40 1-Bits gives plain update number in 40 bits
		return this.value & LARGEST_UPDATE_NUMBER;
	}

	public long major_number() {

		// The arithmetic shift copies the sign bit, and the & 0xFF removes those copies.
		return (this.value >> 56) & 0xFF;
	}

	public long minor_number() {
		return (this.value >> 48) & 0xFF;

	}

	public long maintenance_number() {
		return (this.value >> 40) & 0xFF;
	}

	/**
	 * Prints 34620, which fits in the 40-bit update field unchanged.
	 */
	public static void main(String[] args) {

		byte major = Integer.valueOf(6).byteValue();
		byte minor = Integer.valueOf(2).byteValue();
		byte maintenance = Integer.valueOf(2).byteValue();
		long update = 34620;

		Version nv = new Version(major, minor, maintenance, update);
		System.out.println(nv.update_number());

	}

}
