package fad.token;

import java.io.IOException;

/**
 * Eine Exception wird geworfen, wenn beim Abfragen des Tokens ein schwerer Fehler auftritt.
 * Wenn der Fehler lokalisiert ist (localized=true), dann wird die Meldung dem Benutzer angezeigt
 * und mit dem Fehler ist es auch nicht mehr möglich Nachrichten zu senden.
 */
public class TokenRequestException extends IOException
{
  /** Zeigt an, ob dieser Fehler durch die Login-Maske dem Endbenutzer angezeigt werden kann. */
  private boolean localized;
  
  /** Ein Fehlercode als String */
  private String code = "";
  
  /**
   * Constructors without a localized flag leave it false. TokenManager.getToken then replaces the
   * message with its generic login text.
   */
  public TokenRequestException(String message) {
    super(message);
  }
  
  /**
   * When no code is given, code stays "" rather than null.
   */
  public TokenRequestException(String message, String code) {
    super(message);
    this.code = code;
  }
  
  public TokenRequestException(String message, Throwable cause) {
    super(message, cause);
  }
  
  public TokenRequestException(String message, String code, Throwable cause) {
    super(message, cause);
    this.code = code;
  }
  
  public TokenRequestException(Throwable cause) {
    super(cause);
  }
  
  public TokenRequestException(String message, boolean localized) {
    super(message);
    this.localized = localized;
  }
  
  public TokenRequestException(String message, String code, boolean localized) {
    super(message);
    this.localized = localized;
    this.code = code;
  }
  
  public TokenRequestException(String message, Throwable cause, boolean localized) {
    super(message, cause);
    this.localized = localized;
  }
  
  public TokenRequestException(String message, String code, Throwable cause, boolean localized) {
    super(message, cause);
    this.localized = localized;
    this.code = code;
  }
  
  /**
   * TokenManager.getToken reads this to decide whether the message may be shown to the user
   * unchanged.
   */
  public boolean isLocalized() {
    return localized;
  }
  
  public String getCode() {
    return code;
  }
}
