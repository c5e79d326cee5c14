/*
 * Supplies SOAP fault codes and localized fault messages. The CODE_ constants are fault codes
 * passed directly to SoapException. The MSG_ constants are keys into a message resource bundle.
 * getString turns a key and its arguments into text for the current locale, which is held in one
 * static field shared by every caller.
 */
package ima.sync.adapter.soap;

import fad.swingXt.resource.EncodingControl;
import fad.util.io.Charsets;

import java.util.Locale;
import java.util.ResourceBundle;

public final class SoapErrorTable {
  /**
   * These values are used verbatim as fault codes, for example INVALID_PARAMETER for a non-numeric
   * id in ClientId.
   */
  public static final String CODE_UNKNOWN_ERROR = "UNKNOWN_ERROR";
  public static final String CODE_ID_NOT_FOUND = "ID_NOT_FOUND";
  public static final String CODE_REF_ID_NOT_FOUND = "REF_ID_NOT_FOUND";
  public static final String CODE_ID_ALREADY_USED = "ID_ALREADY_USED";
  public static final String CODE_INVALID_PARAMETER = "INVALID_PARAMETER";
  public static final String CODE_ENTITY_NOT_FOUND = "ENTITY_NOT_FOUND";
  public static final String CODE_UNEXPECTED_REQUEST = "UNEXPECTED_REQUEST";
  public static final String CODE_BAD_REQUEST = "BAD_REQUEST";
  public static final String CODE_FORBIDDEN_REQUEST = "FORBIDDEN_REQUEST";
  public static final String CODE_USER_NOT_FOUND = "USER_NOT_FOUND";

  /**
   * Each value must exist as a key in the message bundle, or getString throws
   * MissingResourceException.
   */
  public static final String MSG_INVALID_ID = "MSG_INVALID_ID";
  public static final String MSG_MISSING_ID = "MSG_MISSING_ID";
  public static final String MSG_REFERENCE_NOT_FOUND = "MSG_REFERENCE_NOT_FOUND";
  public static final String MSG_ENTITY_NOT_FOUND = "MSG_ENTITY_NOT_FOUND";
  public static final String MSG_ID_ALREADY_USED = "MSG_ID_ALREADY_USED";
  public static final String MSG_ID_NOT_FOUND = "MSG_ID_NOT_FOUND";
  public static final String MSG_DELETION_DENIED = "MSG_DELETION_DENIED";
  public static final String MSG_NO_PENDING_MODIFICATION = "MSG_NO_PENDING_MODIFICATION";
  public static final String MSG_WRONG_TRANSACTION_ID = "MSG_WRONG_TRANSACTION_ID";
  public static final String MSG_WRONG_ID = "MSG_WRONG_ID";
  public static final String MSG_WRONG_ENTITY = "MSG_WRONG_ENTITY";
  public static final String MSG_UNKNOWN_ERROR = "MSG_UNKNOWN_ERROR";
  public static final String MSG_SERVICE_NOT_FOUND = "MSG_SERVICE_NOT_FOUND";
  public static final String MSG_CONTROLLER_NOT_FOUND = "MSG_CONTROLLER_NOT_FOUND";
  public static final String MSG_UNKNOWN_SOAP_REQUEST = "MSG_UNKNOWN_SOAP_REQUEST";
  public static final String MSG_INVALID_SOAP_ROOT = "MSG_INVALID_SOAP_ROOT";
  public static final String MSG_INVALID_SOAP_STRUCTURE = "MSG_INVALID_SOAP_STRUCTURE";
  public static final String MSG_SOAP_REQUEST_NOT_FOUND = "MSG_SOAP_REQUEST_NOT_FOUND";
  public static final String MSG_INVALID_XML = "MSG_INVALID_XML";
  public static final String MSG_USER_NOT_FOUND = "MSG_USER_NOT_FOUND";
  /**
   * Defaults to English. Changing it through setLocale affects every later getString call in the
   * process, not only the current request.
   */
  private static Locale locale = Locale.ENGLISH;

  public static Locale getLocale() {
    return locale;
  }

  public static void setLocale(Locale locale) {
    SoapErrorTable.locale = locale;
  }

  /**
   * Looks up the bundle for the current locale, reading it through an EncodingControl set to
   * UTF-8. The parameters then fill the format specifiers of the looked-up text through
   * String.format.
   */
  public static String getString(String textId, Object... parameters) {
    ResourceBundle bundle = ResourceBundle.getBundle("net.evvemex.imaSync.soap.messages", locale, new EncodingControl(Charsets.UTF_8));
    return String.format(bundle.getString(textId), parameters);
  }

}
