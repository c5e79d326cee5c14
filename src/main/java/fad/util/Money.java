package fad.util;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * An amount of money with its currency: 0 Euro, 1 DM, 2 RGM, 3 M. It prints in German form with
 * two decimals and the currency symbol, "1.234,50 €", and reads both that form and a plain
 * number such as "1234.5" (the form stored in documents).
 */
public class Money {
  public static final short EURO = 0;
  public static final short DM = 1;
  public static final short RGM = 2;
  public static final short MARK = 3;

  private static final String[] SYMBOLS = {"€", "DM", "RM", "M"};

  public static final Money POSITIVE_INFINITY = new Money(Double.POSITIVE_INFINITY);
  public static final Money NEGATIVE_INFINITY = new Money(Double.NEGATIVE_INFINITY);
  public static final Money NaN = new Money(Double.NaN);

  private double value;
  private short currency = EURO;

  /** 0 Euro. */
  public Money() {
  }

  private Money(double value) {
    this.value = value;
  }

  /**
   * Reads a plain number ("1234.5", "-3", "1e3") or the German form ("1.234,50 €"); blank
   * text gives 0. Other text throws NumberFormatException.
   */
  public Money(String text) {
    String s = text == null ? "" : text.trim();
    for (short i = 0; i < SYMBOLS.length; i++) {
      if (!s.isEmpty() && s.endsWith(SYMBOLS[i])) {
        s = s.substring(0, s.length() - SYMBOLS[i].length()).trim();
        currency = i;
        break;
      }
    }
    if (s.isEmpty()) {
      value = 0;
    } else if (s.indexOf(',') < 0) {
      value = Double.parseDouble(s);
    } else {
      try {
        java.text.ParsePosition pos = new java.text.ParsePosition(0);
        Number n = german().parse(s, pos);
        if (n == null || pos.getIndex() != s.length()) {
          throw new ParseException(s, pos.getErrorIndex());
        }
        value = n.doubleValue();
      } catch (ParseException e) {
        throw new NumberFormatException("not an amount of money: " + text);
      }
    }
  }

  private static NumberFormat german() {
    NumberFormat format = NumberFormat.getNumberInstance(Locale.GERMANY);
    format.setMinimumFractionDigits(2);
    format.setMaximumFractionDigits(2);
    return format;
  }

  public double getRealValue() {
    return value;
  }

  public void setValue(double value) {
    this.value = value;
  }

  public short getCurrency() {
    return currency;
  }

  /** One of EURO, DM, RGM, MARK; other values throw IllegalArgumentException. */
  public void setCurrency(short currency) {
    if (currency < 0 || currency >= SYMBOLS.length) {
      throw new IllegalArgumentException("unknown currency " + currency);
    }
    this.currency = currency;
  }

  /** "1.234,50 €"; rounded half-even to cents. */
  @Override
  public String toString() {
    return german().format(value) + " " + SYMBOLS[currency];
  }
}
