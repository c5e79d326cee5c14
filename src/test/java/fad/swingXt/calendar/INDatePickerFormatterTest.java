/*
 * Checks that the date picker's formatter reads the word "Morgen" as tomorrow's date and answers
 * text it cannot read with a ParseException.
 */
package fad.swingXt.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class INDatePickerFormatterTest {

	@Test
	public void a_date_field_takes_the_german_words_and_refuses_other_text() throws ParseException {
		INDatePickerFormatter formatter = new INDatePickerFormatter();
		// Tomorrow comes from the default calendar, and only the day of year is compared, so the
		// time of day the parser sets does not matter.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		Calendar typed = Calendar.getInstance();
		typed.setTime((Date) formatter.stringToValue("Morgen"));
		assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), typed.get(Calendar.DAY_OF_YEAR));
		assertThrows(ParseException.class, () -> formatter.stringToValue("xyz"));
	}
}
