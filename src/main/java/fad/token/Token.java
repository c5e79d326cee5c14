package fad.token;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Ein Klasse, die einen System-Identifikator mit einem Ablaufdatum darstellt.
 */
public class Token
{
  
  /**
   * The pattern has no zone, so SimpleDateFormat formats and parses in the JVM default time zone.
   * Expiry strings from the server are read as local time.
   */
  private static final DateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  
  /** Die ID. */
  private String identifier;
  
  /** Das Ablaufdatum. */
  private Date expirationDate;
  
  public Token(String identifier, Date expirationDate) {
    this.identifier = identifier;
    this.expirationDate = expirationDate;
  }
  
  /**
   * The expiration date stays null here, so isValid() must not be called on a token built this
   * way.
   */
  public Token(String identifier) {
    this.identifier = identifier;
  }
  
  public String getIdentifier() {
    return identifier;
  }
  
  public Date getExpirationDate() {
    return expirationDate;
  }
  
  /**
   * Prüft, ob der Token noch gueltig ist.
   * @return true wenn Ablaufdatum eine Zeit in der Zukunft ist, ansonsten false.
   */
  public boolean isValid() {
    // The comparison is strict. A token whose expiry equals the current millisecond counts as
    // expired.
    return System.currentTimeMillis() < expirationDate.getTime(); 
  }
  
  public static String encodeDate(Date date) {
    synchronized (DEFAULT_DATE_FORMAT) { return DEFAULT_DATE_FORMAT.format(date); }
  }
  
  public static Date decodeDate(String string) throws ParseException {
    synchronized (DEFAULT_DATE_FORMAT) { return DEFAULT_DATE_FORMAT.parse(string); }
  }
}
