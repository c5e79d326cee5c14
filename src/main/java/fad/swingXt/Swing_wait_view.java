package fad.swingXt;

/**
 * A window that can show that it is busy (and block input meanwhile).
 */
public interface Swing_wait_view {

	void setWaiting(boolean waiting);
}
