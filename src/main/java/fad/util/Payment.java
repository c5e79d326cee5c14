package fad.util;

/**
 * The value type of payment-frequency fields ("PAYMENT" in the field descriptions). Their values
 * are stored as the number of payments a year ("0" once, "1" yearly, "2" half-yearly, "4"
 * quarterly, "12" monthly); the class only names that kind for the converters.
 */
public final class Payment {
  private Payment() {
  }
}
