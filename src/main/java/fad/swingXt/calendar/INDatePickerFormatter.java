package fad.swingXt.calendar;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.UIManager;
import javax.swing.text.DateFormatter;

/**
 * A formatter for dates that has a few tricks to make typing dates quite easy
 */
public class INDatePickerFormatter extends DateFormatter {

    private DateFormat[] formats = null;
    private ResourceBundle resource;
    private DateFormat display = null;

    /**
     * Creates an instance of INDatePickerFormatter with default date formats
     */
    public INDatePickerFormatter() {
        super();

        DateFormat shortFormat = new SimpleDateFormat("dMyy");
        shortFormat.setLenient(false);
        DateFormat shortFormat2 = new SimpleDateFormat("ddMMyy");
        shortFormat2.setLenient(false);
        DateFormat longFormat = new SimpleDateFormat("ddMMyyyy");
        longFormat.setLenient(false);
        DateFormat mediumFormat = new SimpleDateFormat("ddMM");
        mediumFormat.setLenient(false);
        DateFormat mediumFormat3 = new SimpleDateFormat("dMyyyy");
        mediumFormat3.setLenient(false);
        DateFormat lowFormat = new SimpleDateFormat("dMyy");
        lowFormat.setLenient(false);

        // stringToValue tries these formats in this order and takes the first whose year lies
        // between 1850 and 2200. DateFormat.parse(String) need not consume the whole text, so an
        // earlier pattern can win on a prefix of the input.
        this.formats = new DateFormat[]{
                shortFormat,
                shortFormat2,
                longFormat,
                mediumFormat,
                mediumFormat3,
                lowFormat,
                DateFormat.getDateInstance(DateFormat.LONG),
                new SimpleDateFormat("dd.MM.yy"),
                DateFormat.getDateInstance(DateFormat.SHORT),};

        Object df;
        // The display format comes only from this UIManager key, as a SimpleDateFormat or a
        // pattern string. For any other value, display stays null.
        df = UIManager.get("INDatePicker.displayFormat");
        if (df instanceof SimpleDateFormat) {
            this.display = (SimpleDateFormat) df;
        } else if (df instanceof String) {
            this.display = new SimpleDateFormat((String) df);
        }

    }

    /**
     * Creates an instance of INDatePickerFormatter with the specified date formats
     * @param formats A set of date formats. In the case of receiving a unparseble Date object the formats are processed in the order of entry
     * in {@param formats}
     */
    public INDatePickerFormatter(DateFormat[] formats) {
        super();
        // This constructor does not read the UIManager display format.
        this.formats = formats;
    }

    /**
     * This checks if the dat contains a relative date like today/yesterday/tomorrow and returns the proper date then
     * @param date
     * @return The date suitable for today/yesterday/tomorrow
     */
    protected Date checkRelative(String date) {
        Calendar cA = Calendar.getInstance();
        cA.setTimeInMillis(System.currentTimeMillis());

        // Input is matched without regard to case against words from the resource bundle. "today"
        // and "now" give the current time, and the others shift it, keeping the time of day. A
        // missing key makes getString throw MissingResourceException. Returns null when no word
        // matches.
        if (date.equalsIgnoreCase(i18n("today")) || date.equalsIgnoreCase(i18n("now"))) {
            return new Date();
        }
        if (date.equalsIgnoreCase(i18n("tomorrow"))) {
            cA.add(Calendar.DATE, 1);
            return cA.getTime();
        }
        if (date.equalsIgnoreCase(i18n("yesterday"))) {
            cA.add(Calendar.DATE, -1);
            return cA.getTime();
        }
        if (date.equalsIgnoreCase(i18n("day_after_tomorrow"))) {
            cA.add(Calendar.DATE, 2);
            return cA.getTime();
        }
        if (date.equalsIgnoreCase(i18n("day_before_yesterday"))) {
            cA.add(Calendar.DATE, -2);
            return cA.getTime();
        }
        if (date.equalsIgnoreCase(i18n("next_week"))) {
            cA.add(Calendar.WEEK_OF_YEAR, 1);
            return cA.getTime();
        }
        if (date.equalsIgnoreCase(i18n("last_week"))) {
            cA.add(Calendar.WEEK_OF_YEAR, -1);
            return cA.getTime();
        }
        if (date.equalsIgnoreCase(i18n("next_year"))) {
            cA.add(Calendar.YEAR, 1);
            return cA.getTime();
        }
        if (date.equalsIgnoreCase(i18n("last_year"))) {
            cA.add(Calendar.YEAR, -1);
            return cA.getTime();
        }
        return null;
    }

    /**
     * This method checks if dateStr starts with + or - and if so treats it as a relative date, compared
     * to today's date if user uses +1D (for +1 day, could be -1D too) or +1Y (+1 year, could be -1Y too)
     * for +1M (+1 month, could be -1M too)
     * @param dateStr
     * @return The date suitable to dateStr or null if input does not match
     */
    protected Date checkPeriod(String dateStr) {
        Calendar cA = Calendar.getInstance();
        cA.setTimeInMillis(System.currentTimeMillis());
        // The first character is always dropped, so the text must start with '+' or '-'. A leading
        // '-' negates every amount, e.g. "-2M10D" goes back two months and ten days.
        int sign = 1;
        if (dateStr.startsWith("" + '-')) {
            sign = -1;
        }
        dateStr = dateStr.substring(1);
        String match = "";
        int matchLength = 0;
        String unit = "X";
        // Each match is one number and unit, and characters between matches are ignored. An amount
        // too large for an int makes Integer.valueOf throw NumberFormatException.
        Pattern pattern = Pattern.compile("(\\d+[DMY])");
        Matcher matcher = pattern.matcher(dateStr);
        while (matcher.find()) {
            match += matcher.group();
            matchLength = match.length();
            unit = match.substring(matchLength - 1);
            switch (unit) {
                case "D": {
                    cA.add(Calendar.DATE, sign * Integer.valueOf(match.substring(0, matchLength - 1)));
                    break;
                }
                case "M": {
                    cA.add(Calendar.MONTH, sign * Integer.valueOf(match.substring(0, matchLength - 1)));
                    break;
                }
                case "Y": {
                    cA.add(Calendar.YEAR, sign * Integer.valueOf(match.substring(0, matchLength - 1)));
                    break;
                }
            }
            match = "";
        }

        // Null when no number-unit pair was found.
        return (unit != "X") ? cA.getTime() : null;
    }

    /**
     * Fetches the correct string from the properties file
     * @param key
     * @return The correct string from the properties file
     */
    protected String i18n(String key) {
        if (resource == null) {
            // The bundle is loaded once and always for Locale.GERMANY, not the default locale.
            resource = ResourceBundle.getBundle("fad.swingXt.calendar.INDatePickerFormatter", Locale.GERMANY, getClass().getClassLoader());
        }
        return resource.getString(key);
    }

    /**
     * Reimplenetation of the {@code stringToValue} of the 'DateFormatter' class.
     * Parses a date string and returns it as {@code java.util.Date} object
     */
    public Object stringToValue(String text) throws ParseException {
        // Null or blank text yields a null value, clearing the field.
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        boolean unmatched = true;
        ParseException savedException = null;
        java.util.Date parsedDate = null;
        for (DateFormat format : formats) {
            try {
                parsedDate = format.parse(text);
                Calendar cal = Calendar.getInstance();
                cal.setTime(parsedDate);
                int year = cal.get(Calendar.YEAR);

                // A parse that lands outside 1850 to 2200 is discarded, and the next format is
                // tried.
                if (year > 2200 || year < 1850) {
                    continue;
                }

                unmatched = false;
                // After a successful parse, the formatter's own format switches to the display
                // format.
                setFormat(display);
                break;
            } catch (ParseException ex) {
                savedException = ex;
            }
        }
        if (unmatched && savedException != null) {
            Date rel = null;
            // Only when no format matched and at least one threw does a '+' or '-' prefix go to
            // checkPeriod, then relative words. If neither gives a date, the last ParseException
            // is rethrown.
            if (rel == null && (text.startsWith("" + '+') || text.startsWith("" + '-'))) {
                rel = checkPeriod(text);
            }
            if (rel == null) {
                rel = checkRelative(text);
            }
            if (rel != null) {
                return rel;
            } else {
                throw savedException;
            }
        }
        return parsedDate;
    }

    /**
     * Reimplementation of the {@code valueToString} method of the 'DateFormatter' class.
     * Transform a value into a String with a defined format
     */
    public String valueToString(Object value) throws ParseException {
        if (value == null) {
            return null;
        }
        // Output uses the display format, or the default date format when none is set,
        // whichever pattern parsed the input.
        DateFormat out = (display != null) ? display : DateFormat.getDateInstance();
        return out.format(value);
    }
}
