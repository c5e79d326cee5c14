/*
 * Checks parsing and printing of money amounts, and version comparison. Money reads both the plain
 * stored form and the German form with currency. What it prints parses back to the same amount and
 * currency. Versions are compared part by part as numbers, so 1.10 comes after 1.9.
 */
package fad.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Money parsing and printing, and version ordering. */
public class MoneyVersionTest {

  @Test
  public void money_reads_the_stored_and_the_german_form() {
    assertEquals(1234.5, new Money("1234.5").getRealValue(), 0);
    // Dot for thousands, comma for decimals, and a trailing currency sign.
    assertEquals(1234.5, new Money("1.234,50 €").getRealValue(), 0);
    assertEquals(-3, new Money("-3").getRealValue(), 0);
    // Blank text reads as zero.
    assertEquals(0, new Money("  ").getRealValue(), 0);
    // Without a comma, a single dot is a decimal point, so this is 1.234, not 1234.
    assertEquals(1.234, new Money("1.234").getRealValue(), 0);
  }

  @Test
  public void money_prints_german_with_cents_and_currency() {
    Money m = new Money();
    assertEquals("0,00 €", m.toString());
    m.setValue(1234.5);
    // Currency code 1 prints as DM; a new Money prints €.
    m.setCurrency((short) 1);
    assertEquals("1.234,50 DM", m.toString());
    // What is printed reads back as the same amount and currency.
    Money back = new Money(m.toString());
    assertEquals(1234.5, back.getRealValue(), 1e-9);
    assertEquals(1, back.getCurrency());
  }

  @Test(expected = NumberFormatException.class)
  public void money_refuses_other_text() {
    new Money("12,5x");
  }

  @Test
  public void versions_compare_number_by_number() {
    // 8 < 9 at the second part decides it; the _292 part is never reached.
    assertTrue(new Version("1.8.0_292").compareTo(new Version("1.9")) < 0);
    assertTrue(new Version("21.0.5").compareTo(new Version("1.9")) > 0);
    // Compared as numbers, 10 > 9; as text, 1.10 would come first.
    assertTrue(new Version("1.10").compareTo(new Version("1.9")) > 0);
    // A trailing zero part does not count.
    assertEquals(0, new Version("1.9").compareTo(new Version("1.9.0")));
    // The -ea suffix is ignored.
    assertEquals(0, new Version("25-ea").compareTo(new Version("25")));
    // An empty version sorts before any numbered one.
    assertTrue(new Version("").compareTo(new Version("1.7")) < 0);
  }
}
