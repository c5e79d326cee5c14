package fad.swingXt.calendar;

import javax.swing.text.DefaultFormatterFactory;

/**
 * A factory to produce a DateFormatter
 */
public class INDatePickerFormatFactory extends DefaultFormatterFactory {
	
	/**
	 * This constructor registers a date formatter as display, edit, and default formatter
	 */
	public INDatePickerFormatFactory() {
		// Each role gets its own formatter instance rather than one shared object.
		super(new INDatePickerFormatter(), new INDatePickerFormatter(), new INDatePickerFormatter());
	}
}
