/*
 * Integer alert codes for sync modes; declaration order differs from numeric order, with 204
 * listed before 202.
 */
package fad.syncml;

public class AlertCodes {
	public static final int TWO_WAY = 200;
	public static final int SLOW_SYNC = 201;
	public static final int ONE_WAY_FROM_SERVER = 204;
	public static final int ONE_WAY_FROM_CLIENT = 202;
	public static final int REFRESH_FROM_CLIENT = 203;
	public static final int REFRESH_FROM_SERVER = 205;
	public final static int CORRECTION = 250;
}
