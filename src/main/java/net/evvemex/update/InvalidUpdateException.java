/*
 * Checked exception carrying an error code, INVALID_UPDATE_FILE or INVALID_UPDATE_VERSION, and,
 * when given, the version the update requires. No message is passed to the superclass.
 */
package net.evvemex.update;

public class InvalidUpdateException extends Exception {

  public static final int INVALID_UPDATE_FILE = 1;
  public static final int INVALID_UPDATE_VERSION = 2;

  private int errorCode = -1;

  /**
   * Stays null when the one-argument constructor is used.
   */
  private String requiredVersion = null;

  public InvalidUpdateException(int errorCode) {
    this.errorCode = errorCode;
  }
  
  public InvalidUpdateException(int errorCode, String requiredVersion) {
    this.errorCode = errorCode;
    this.requiredVersion = requiredVersion;
  }
  
  public int getErrorCode() {
    return errorCode;
  }
  
  public String getRequiredVersion() {
    return requiredVersion;
  }
  
  
}
