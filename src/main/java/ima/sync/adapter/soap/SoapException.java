/*
 * An unchecked exception that carries a SOAP fault code, the message that getFaultString returns,
 * and optional name/value detail entries.
 */
package ima.sync.adapter.soap;

import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings("serial")
public class SoapException extends RuntimeException {

  public static class DetailEntry {
    public String name, value;

    public DetailEntry(String name, String value) {
      this.name = name;
      this.value = value;
    }
  }

  private final String faultCode;
  /**
   * Null when a constructor without details is used, so readers of getDetails must handle null.
   */
  private final Collection<DetailEntry> details;

  public SoapException(String faultCode, String message) {
    this(faultCode, message, null, null);
  }

  public SoapException(String faultCode, String message, Throwable iae) {
    this(faultCode, message, null, iae);
  }

  public SoapException(String faultCode, String message, Collection<DetailEntry> details) {
    super(message);
    this.faultCode = faultCode;
    this.details = details;
  }

  public SoapException(String faultCode, String message, Collection<DetailEntry> details, Throwable iae) {
    super(message, iae);
    this.faultCode = faultCode;
    this.details = details;
  }

  /**
   * Details are read as alternating names and values. For example ("Id", "42", "Field") yields
   * Id=42 and Field="", because a trailing name without a value gets an empty value.
   */
  public SoapException(String faultCode, String message, String... details) {
    super(message);
    this.faultCode = faultCode;
    this.details = new ArrayList<DetailEntry>();
    for (int i = 0; i < details.length; i += 2) {
      this.details.add(new DetailEntry(details[i], i + 1 < details.length ? details[i + 1] : ""));
    }
  }

  public String getFaultCode() {
    return faultCode;
  }

  public String getFaultString() {
    return getMessage();
  }

  public Collection<DetailEntry> getDetails() {
    return details;
  }
}
