/*
 * Millisecond lengths of time units, each built from the one before: 1000, 60000, 3600000 and
 * 86400000.
 */
package galteza.core;

public class Dates {
    public static long MILLIS_PER_SECOND = 1000l;
    public static long MILLIS_PER_MINUTE = 60l * MILLIS_PER_SECOND;
    public static long MILLIS_PER_HOUR = 60l * MILLIS_PER_MINUTE;
    public static long MILLIS_PER_DAY = 24l * MILLIS_PER_HOUR;
}
