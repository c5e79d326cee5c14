package fad.util;

/**
 * IPv4 address text helpers.
 */
public class InetUtil {
  private InetUtil() {
  }

  /** Four decimal numbers 0..255 separated by dots, such as "192.168.0.1". */
  public static boolean isValidIpAddress(String address) {
    if (address == null) {
      return false;
    }
    String[] parts = address.trim().split("\\.", -1);
    if (parts.length != 4) {
      return false;
    }
    for (String part : parts) {
      if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(Character::isDigit) || Integer.parseInt(part) > 255) {
        return false;
      }
    }
    return true;
  }

  /** The four bytes of a valid IPv4 address text; other text throws IllegalArgumentException. */
  public static byte[] convertIpAddress(String address) {
    if (!isValidIpAddress(address)) {
      throw new IllegalArgumentException("not an IPv4 address: " + address);
    }
    String[] parts = address.trim().split("\\.");
    byte[] bytes = new byte[4];
    for (int i = 0; i < 4; i++) {
      bytes[i] = (byte) Integer.parseInt(parts[i]);
    }
    return bytes;
  }
}
