/*
 * Converts between strings and typed values for data binding, using one shared registry that maps
 * a Java class to its converter. The static block at the end fills the registry, and register can
 * add to it. The Converter constructor calls configure so that subclasses can fill a table of
 * special texts. The base decode looks the text up in that table, and the number converters fall
 * back to locale-aware NumberFormat parsing only when no entry matches. encode turns a value into
 * text, optionally shaped by a pattern; the date, money and managed-document converters delegate
 * to their own library types.
 */
package fad.swingXt.binding.data;

import fad.lang.Types;
import fad.swingXt.calendar.DateUtil;
import fad.util.Money;
import fad.util.Payment;
import fad.util.PrintfFormat;
import fad.util.SystemUtil;
import fad.xml.dom.Element;
import fad.xml.dom.Node;

import fusion.collect.Maps;
import fusion.lang.Objects;
import fusion.lang.Strings;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import managed_data.Invalid_document_id_error;
import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;

public final class Converters
{
    /**
     * Keyed by the exact Class object, so int.class and Integer.class need separate entries;
     * filled once by the static block at the end of the class.
     */
    private final static Map<Class<?>, Converter<?>> converters;

    /**
     * Returns the converter registered for exactly this class, or null when there is none;
     * superclasses are not searched, and the cast is unchecked, so the result matches T only if it
     * was registered under the matching class.
     */
    public final static <T> Converter<T> get( Class<T> type )
    {
        return (Converter<T>) converters.get( type );
    }

    /**
     * Replaces any converter already registered for the same class.
     */
    public final static <T> void register( Class<T> type, Converter<T> converter )
    {
        converters.put( type, converter );
    }

    /**
     * Decodes whole numbers to Integer, adding a 1E10 constant that maps to Integer.MAX_VALUE on
     * top of the NAN and empty-text constants from NumberConverter.
     */
    public final static class IntegerConverter extends NumberConverter<Integer>
    {
        public boolean is_computed_value_compatible_to_db()
        {
            return true;
        }

        protected void configure()
        {
            super.configure();
            // Keys are matched after trim and upper-casing, so the input 1e10 hits this entry.
            constants.put( "1E10", Integer.MAX_VALUE );
        }

        protected Number cast( Number number )
        {
            // Used by encode when there is no pattern: a Double 3.7 becomes 3 and is printed as 3.
            return number.intValue();
        }

        @Override
        public Integer decode( String pattern, String text )
        {
            // Numeric text with no pattern skips both the constant table and NumberFormat; any
            // other text goes through NumberConverter.decode, and its result is truncated by
            // intValue, so a parsed 12.7 becomes 12.
            if (Strings.isEmpty( pattern ) && Strings.isNumeric( text ))
            {
                return Integer.valueOf( text );
            }
            else
            {
                return super.decode( pattern, text ).intValue();
            }
        }

        /**
         * The NumberConverter constructor calls this while building the cached default format,
         * before this subclass is fully constructed, so it may rely only on superclass state.
         */
        protected NumberFormat configure( NumberFormat format )
        {
            super.configure( format );
            format.setMinimumFractionDigits( 0 );
            format.setMinimumFractionDigits( 0 );
            return format;
        }

    }// Converter

    /**
     * Follows the same flow as IntegerConverter, but its results are widened to Long through
     * longValue.
     */
    public final static class LongConverter extends NumberConverter<Long>
    {
        public boolean is_computed_value_compatible_to_db()
        {
            return true;
        }

        protected void configure()
        {
            super.configure();
            constants.put( "1E10", Integer.MAX_VALUE );
        }

        protected Number cast( Number number )
        {
            return number.longValue();
        }

        @Override
        public Long decode( String pattern, String text )
        {
            if (Strings.isEmpty( pattern ) && Strings.isNumeric( text ))
            {
                return Long.valueOf( text );
            }
            else
            {
                return super.decode( pattern, text ).longValue();
            }
        }

        protected NumberFormat configure( NumberFormat format )
        {
            super.configure( format );
            format.setMinimumFractionDigits( 0 );
            format.setMinimumFractionDigits( 0 );
            return format;
        }

    }// Converter

    /**
     * A Long-valued number converter with only the inherited NAN and empty-text constants, so the
     * text 1e10 is not special here and falls through to NumberFormat parsing.
     */
    public final static class FilesizeConverter extends NumberConverter<Long>
    {
        public boolean is_computed_value_compatible_to_db()
        {
            return false;
        }

        protected void configure()
        {
            super.configure();
        }

        protected Number cast( Number number )
        {
            return number.longValue();
        }

        @Override
        public Long decode( String pattern, String text )
        {
            if (Strings.isEmpty( pattern ) && Strings.isNumeric( text ))
            {
                return Long.valueOf( text );
            }
            else
            {
                return super.decode( pattern, text ).longValue();
            }
        }

        protected NumberFormat configure( NumberFormat format )
        {
            super.configure( format );
            format.setMinimumFractionDigits( 0 );
            return format;
        }

    }// Converter

    /**
     * Formats doubles with the decimal separator always shown and at least two fraction digits,
     * and maps 1e10 to Double.MAX_VALUE.
     */
    public final static class DoubleConverter extends NumberConverter<Double>
    {
        protected void configure()
        {
            super.configure();
            constants.put( "1E10", Double.MAX_VALUE );
        }

        public boolean is_computed_value_compatible_to_db()
        {
            return true;
        }

        protected NumberFormat configure( NumberFormat format )
        {
            super.configure( format );
            // Must run after super.configure, which switches the separator off; swapping the two
            // steps would hide it again.
            if (format instanceof DecimalFormat)
                ((DecimalFormat) format).setDecimalSeparatorAlwaysShown( true );
            // Raising the minimum also raises a smaller maximum, so encode with pattern #,##0
            // turns 1234.5 into 1,234.50 in a locale with comma grouping and a point as decimal
            // mark.
            format.setMinimumFractionDigits( 2 );
            return format;
        }

        protected Number cast( Number number )
        {
            return number.doubleValue();
        }

        @Override
        public Double decode( String pattern, String text )
        {
            // Numeric text without a pattern is parsed directly; other text is checked against the
            // constants first, then parsed with the default-locale NumberFormat.
            if (Strings.isEmpty( pattern ) && Strings.isNumeric( text ))
            {
                return Double.valueOf( text );
            }
            else
            {
                return super.decode( pattern, text ).doubleValue();
            }
        }
    }//Converter

    /**
     * Mirrors DoubleConverter for Float: the separator is always shown, at least two fraction
     * digits are used, and 1e10 maps to Float.MAX_VALUE.
     */
    public final static class FloatConverter extends NumberConverter<Float>
    {
        protected void configure()
        {
            super.configure();
            constants.put( "1E10", Float.MAX_VALUE );
        }

        public boolean is_computed_value_compatible_to_db()
        {
            return true;
        }

        protected NumberFormat configure( NumberFormat format )
        {
            super.configure( format );
            if (format instanceof DecimalFormat)
                ((DecimalFormat) format).setDecimalSeparatorAlwaysShown( true );
            format.setMinimumFractionDigits( 2 );
            return format;
        }

        protected Number cast( Number number )
        {
            return number.floatValue();
        }

        @Override
        public Float decode( String pattern, String text )
        {
            // Unlike the other number converters, any non-empty text without a pattern goes
            // straight to Float.valueOf. So the text NaN parses to Float.NaN rather than the 0
            // constant, 1e10 parses to 1.0E10 rather than Float.MAX_VALUE, and non-numeric text
            // throws NumberFormatException.
            if (Strings.isEmpty( pattern ) && !Strings.isEmpty( text ))
            {
                return Float.valueOf( text );
            }
            else
            {
                return super.decode( pattern, text ).floatValue();
            }
        }
    }//Converter

    /**
     * Base for the number converters: it keeps NumberFormat instances by pattern, adds NAN and
     * empty text as constants meaning 0, and parses through NumberFormat when no constant matches.
     */
    public abstract static class NumberConverter<T> extends Converter<Number>
    {
        /**
         * Maps a pattern to its configured format. The constructor seeds it with the
         * default-locale number format under the empty key, and getFormat never adds to it.
         */
        private final Map<String, NumberFormat> formatters;
        protected final NumberFormat format;

        protected NumberConverter()
        {
            this( NumberFormat.getNumberInstance() );
        }

        protected NumberConverter( NumberFormat format )
        {
            this.format = format;
            this.formatters = Maps.newHashMap();
            // Calls the overridable configure(NumberFormat) before the subclass constructor has
            // run, so any override sees only superclass state here.
            this.formatters.put( "", configure( NumberFormat.getNumberInstance() ) );
        }

        /**
         * Runs from the Converter constructor, before this class's fields are assigned; it may
         * only touch constants, which the base class initialises before its constructor body.
         */
        protected void configure()
        {
            super.configure();
            // Both entries map to 0: blank text, which trims to empty, and nan in any case decode
            // to 0 instead of failing to parse.
            constants.put( "NAN", 0 );
            constants.put( "", 0 );
        }

        final NumberFormat getFormat()
        {
            return getFormat( null );
        }

        /**
         * A null pattern counts as empty and returns the cached default format; any other pattern
         * gets a freshly configured DecimalFormat on every call, because the result is never
         * stored in formatters.
         */
        final NumberFormat getFormat( String pattern )
        {
            NumberFormat format = formatters.get( Strings.nullToEmpty( pattern ) );
            if (format == null)
            {
                format = createFormatter( pattern );
            }
            return format;
        }

        /**
         * Invalid pattern syntax makes the DecimalFormat constructor throw
         * IllegalArgumentException.
         */
        protected NumberFormat createFormatter( String pattern )
        {
            return configure( new DecimalFormat( pattern ) );
        }

        /**
         * Configures the given format.
         *
         * @return the given format
         */
        protected NumberFormat configure( NumberFormat format )
        {
            // Base rule: no separator for whole values; the Double and Float overrides call this
            // first and then switch it back on.
            if (format instanceof DecimalFormat)
                ((DecimalFormat) format).setDecimalSeparatorAlwaysShown( false );
            return format;
        }

        protected Number cast( Number number )
        {
            return number;
        }

        /**
         * Without a pattern, the value is cast to the subclass's number type and printed with
         * String.valueOf, ignoring the locale; with a pattern, the locale-aware formatter is used.
         * In the subclasses, a null value fails in cast with NullPointerException and a non-Number
         * throws ClassCastException.
         */
        public String encode( String pattern, Object value )
        {
            String result = null;
            if (Strings.isEmpty( pattern ))
            {
                result = String.valueOf( cast( (Number) value ) );
            }
            else
            {
                result = getFormat( pattern ).format( value );
            }
            return result;
        }

        /**
         * Constants win over parsing: the base decode looks up the trimmed, upper-cased text
         * first, and the text is parsed only on a miss. NumberFormat.parse reads a leading number
         * and ignores trailing text, so 12abc decodes to 12; text with no leading number raises
         * ParseException, which is rethrown unchecked.
         */
        public Number decode( String pattern, String text )
        {
            Number value = super.decode( pattern, text );
            if (value == null)
            {
                try
                {
                    if (Strings.isEmpty( pattern ))
                        value = ((NumberFormat) getFormat().clone()).parse( text );
                    else
                    {
                        // Decoding with a pattern builds its own configured DecimalFormat each
                        // time instead of calling getFormat.
                        value = configure( new DecimalFormat( pattern ) ).parse( text );
                    }
                }
                catch (ParseException e)
                {
                    throw new RuntimeException( e );
                }
            }
            return value;
        }
    }//Converter

    /**
     * Root of all converters: the constructor runs configure, whose overrides fill constants;
     * decode then maps those special texts to fixed values, and encode returns null unless it is
     * overridden.
     */
    public static abstract class Converter<T>
    {
        /**
         * Holds the special-value texts in upper case; the field initialiser runs before the
         * constructor body, so configure can already use it.
         */
        protected final Map<String, T> constants = Maps.newHashMap();

        protected Converter()
        {
            configure();
        }

        protected void configure()
        {

        }

        public String encode( String pattern, Object value )
        {
            return null;
        }

        /**
         * Decodes each text in order through the overridable single-text decode, so subclass
         * overrides apply to every element.
         */
        public T[] decode( String pattern, String... texts )
        {
            Object results[] = new Object[texts.length];
            for (int i = 0; i < texts.length; i++)
            {
                results[i] = decode( pattern, texts[i] );
            }
            return Objects.cast( results );
        }

        public T decode( String pattern, String text )
        {
            // Null text throws NullPointerException here; text with no entry returns null, which
            // NumberConverter takes as the signal to parse.
            return constants.get( text.trim().toUpperCase() );
        }

        public abstract boolean is_computed_value_compatible_to_db();
    }//Converter

    public final static class ManagedDocumentConverter extends Converter<Managed_document>
    {
        /**
         * Prints a document as its id; any other value is passed to Strings.nullToEmpty.
         */
        public String encode( String pattern, Object value )
        {
            if (value instanceof Managed_document)
                return ((Managed_document) value).getId();
            else
                return Strings.nullToEmpty( value );
        }

        @Override
        public boolean is_computed_value_compatible_to_db()
        {
            return true;
        }

        @Override
        public Managed_document decode( String pattern, String text )
        {
            // An invalid id gives null, while any other load failure is rethrown as a
            // RuntimeException.
            try
            {
                return Managed_document.load( managed_data.Managed_document_id.get( text ) );
            }
            catch (Invalid_document_id_error e)
            {
                return null;
            }
            catch (Managed_exception e)
            {
                throw new RuntimeException( e );
            }
        }
    }//Converter

    /**
     * Turns a date text into the number of days until its next yearly recurrence, parsing the text
     * with the converter registered for Date.
     */
    public final static class DaysTillBirthday extends Converter<Integer>
    {
        @Override
        public boolean is_computed_value_compatible_to_db()
        {
            return false;
        }

        @Override
        public java.lang.Integer decode( String pattern, String text )
        {
            // Uses whatever converter is registered for Date, which is DateTimeConverter unless
            // register replaced it; unparseable text yields null.
            Date birthday = Converters.get( Date.class ).decode( null, text );
            if (birthday == null)
                return null;
            Date now = new Date( System.currentTimeMillis() );
            // Changes the freshly parsed Date in place; only the year changes, while month and day
            // stay.
            birthday.setYear( now.getYear() );
            // birthday now = date this year
            if (birthday.getTime() < now.getTime())
            {
                // birthday <  now = date this year
                // happened before now, therefor take next years birthday
                birthday.setYear( birthday.getYear() + 1 );

            }
            // The +1 counts the target day itself in the day-period difference.
            long days = DateUtil.diffDayPeriods( now.getTime(), birthday.getTime() ) + 1;
            // this day is birthday
            if (days == 365 && (!(new GregorianCalendar()).isLeapYear( birthday.getYear() ) || now.getMonth() <= 1) && (!(new GregorianCalendar()).isLeapYear( now.getYear() ) || birthday.getMonth() > 1))
                return 0;
            if (days == 366 && ((new GregorianCalendar()).isLeapYear( birthday.getYear() ) && now.getMonth() > 1 || (new GregorianCalendar()).isLeapYear( now.getYear() ) && birthday.getMonth() <= 1))
                return 0;
            Integer integer = Long.valueOf( days ).intValue();
            System.out.println( "" + birthday.getTime() + now.getTime() );
            return integer;
        }

        public String encode( String pattern, Object value )
        {
            // value must be non-null, because toString is called on it before the null guard.
            return Strings.nullToEmpty( value.toString() );
        }
    }//Converter

    /**
     * Decodes a date text into an age by parsing it with the registered Date converter and passing
     * it to DateUtil.getAge; unparseable text gives null.
     */
    public final static class AgeConverter extends Converter<Integer>
    {
        /**
         * value must be non-null, because toString is called on it before the null guard.
         */
        public String encode( String pattern, Object value )
        {
            return Strings.nullToEmpty( value.toString() );
        }

        @Override
        public boolean is_computed_value_compatible_to_db()
        {
            return false;
        }

        @Override
        public java.lang.Integer decode( String pattern, String text )
        {
            Date date = Converters.get( Date.class ).decode( null, text );
            if (date == null)
                return null;
            return DateUtil.getAge( date );
        }
    }//Converter

    /**
     * Maps payment frequency codes, read as payments per year with 0 for a single payment, to
     * German labels; other codes pass through unchanged. decode is inherited with no constants, so
     * it returns null for any non-null text.
     */
    public final static class PaymentConverter extends Converter<Payment>
    {
        public String encode( String pattern, Object o )
        {
            String retVal = "";
            // value must be a String: another type throws ClassCastException, and null throws
            // NullPointerException in the switch.
            String val = (String) o;
            switch (val)
            {
                case "0":
                    retVal = "einmalig";
                    break;
                case "1":
                    retVal = "jährlich";
                    break;
                case "2":
                    retVal = "halbjährlich";
                    break;
                case "4":
                    retVal = "vierteljährlich";
                    break;
                case "12":
                    retVal = "monatlich";
                    break;
                default:
                    retVal = val;
            }
            return retVal;
        }

        public boolean is_computed_value_compatible_to_db()
        {
            return false;
        }
    }

    public final static class MoneyConverter extends Converter<Money>
    {
        /**
         * value must be non-null.
         */
        public String encode( String pattern, Object value )
        {
            return value.toString();
        }

        @Override
        public boolean is_computed_value_compatible_to_db()
        {
            return false;
        }

        @Override
        public Money decode( String pattern, String text )
        {
            // 1e10 and inf are exact, case-sensitive matches for positive infinity, and -inf for
            // negative; NaN matches in any case; everything else goes to the Money constructor.
            if (text.equals( "1e10" ) || text.equals( "inf" ))
                return Money.POSITIVE_INFINITY;
            if (text.equals( "-inf" ))
                return Money.NEGATIVE_INFINITY;
            if (text.equalsIgnoreCase( "NaN" ))
                return Money.NaN;
            return new Money( text );
        }
    }//Converter

    public final static class MNConfigurationConverter extends Converter<Managed_configuration>
    {

        @Override
        public String encode( String pattern, Object value )
        {
            // Any value that is not a Managed_configuration throws ClassCastException.
            return ((Managed_configuration) value).getId();
        }

        @Override
        public boolean is_computed_value_compatible_to_db()
        {
            return false;
        }

        @Override
        public Managed_configuration decode( String pattern, String text )
        {
            // Loads the configuration by treating the text as its id.
            return Managed_configuration.load( text );
        }

    }//Converter

    /**
     * Unlike ManagedDocumentConverter's decode, an invalid id here fails with a RuntimeException
     * instead of returning null.
     */
    public final static class MNDocumentIdConverter extends Converter<Managed_document_id>
    {
        public String encode( String pattern, Object value )
        {
            return Strings.nullToEmpty( value );
        }

        @Override
        public boolean is_computed_value_compatible_to_db()
        {
            return true;
        }

        @Override
        public Managed_document_id decode( String pattern, String text )
        {
            try
            {
                return managed_data.Managed_document_id.get( text );
            }
            catch (Invalid_document_id_error e)
            {
                throw new RuntimeException( e );
            }
        }
    }//Converter

    /**
     * Registered for Managed_document: decode loads by the raw text rather than through
     * Managed_document_id, and wraps load failures in RuntimeException.
     */
    public final static class MNDocumentConverter extends Converter<Managed_document>
    {
        public String encode( String pattern, Object value )
        {
            return Strings.nullToEmpty( value );
        }

        @Override
        public boolean is_computed_value_compatible_to_db()
        {
            return true;
        }

        @Override
        public Managed_document decode( String pattern, String text )
        {
            try
            {
                return Managed_document.load( text );
            }
            catch (Managed_exception e)
            {
                throw new RuntimeException( e );
            }
        }
    }//Converter

    /**
     * Registered for Object: encode treats the value as printf arguments for the pattern, and
     * decode hands the text back unchanged.
     */
    public final static class ObjectArrayConverter extends Converter<Object>
    {
        public String encode( String pattern, Object value )
        {
            try
            {
                // A value that is not an Object[] throws ClassCastException, which is wrapped in
                // RuntimeException like any formatting error.
                Object[] args = (Object[]) value;
                return new PrintfFormat( pattern ).sprintf( args );
            }
            catch (Exception e)
            {
                throw new RuntimeException( e );
            }
        }

        @Override
        public boolean is_computed_value_compatible_to_db()
        {
            return false;
        }

        public Object decode( String pattern, String text )
        {
            return text;
        }
    }//Converter

    public final static class StringConverter extends Converter<String>
    {

        public String encode( String pattern, Object value )
        {
            return Strings.nullToEmpty( value );
        }

        @Override
        public boolean is_computed_value_compatible_to_db()
        {
            return true;
        }

        @Override
        public String decode( String pattern, String text )
        {
            return text;
        }
    }//Converter

    public static class BooleanConverter extends Converter<Boolean>
    {
        /**
         * Returns Boolean.toString for Boolean values and null for anything else, null included.
         */
        public String encode( String pattern, Object value )
        {
            String ret = "true".toString();

            if (value != null && value instanceof Boolean)
            {
                ret = ((Boolean) value).toString();
            }
            else
                ret = null;

            return ret;
        }

        @Override
        public boolean is_computed_value_compatible_to_db()
        {
            return true;
        }

        @Override
        public Boolean decode( String pattern, String text )
        {
            return Types.bool( text );
        }
    }

    /**
     * One-way converter: encode joins the values of element nodes into one string; decode is
     * unsupported.
     */
    public final static class NodeListConverter extends Converter<List<Node>>
    {

        @Override
        public List<Node> decode( String pattern, String text )
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean is_computed_value_compatible_to_db()
        {
            return false;
        }

        @Override
        public String encode( String pattern, Object value )
        {
            // Input that is not a List gives null rather than text.
            if (!(value instanceof List))
            {
                return null;
            }
            List nodes = (List) value;

            StringBuffer sb = new StringBuffer();

            String val = "";
            Set<Object> seen = new HashSet<>();
            for (int i = 0; i < nodes.size(); i++)
            {
                // Every entry is cast to Node, so a list holding other objects throws
                // ClassCastException.
                Node n = (Node) nodes.get( i );
                // Only Element nodes contribute. A value is skipped when the same value was
                // already appended.
                if ((n instanceof Element) && seen.add( n.getValue() ))
                {
                    sb.append( n.getValue() );
                    sb.append( ", " );
                }
            }
            // Trimming drops the final space of the trailing separator, and the check below drops
            // its comma: values a, b, a give a, b.
            val = sb.toString().trim();
            if (val.length() > 0 && val.charAt( val.length() - 1 ) == ',')
            {
                val = val.substring( 0, val.length() - 1 );
            }

            return val;
        }

    }

    public static class DateConverter extends Converter<Date>
    {
        /**
         * Shared yyyy-MM-dd format, cloned before each use because a DateFormat keeps mutable
         * state while it works.
         */
        private final static DateFormat FORMATTER = fad.util.DateUtil.getFormatter( "yyyy-MM-dd" );

        @Override
        public boolean is_computed_value_compatible_to_db()
        {
            return true;
        }

        public String encode( String pattern, Object value )
        {
            // A non-empty pattern replaces the default format; values that are not Dates, null
            // included, encode to null.
            DateFormat formatter = (DateFormat) FORMATTER.clone();
            if (!Strings.isEmpty( pattern ))
                formatter = fad.util.DateUtil.getFormatter( pattern );
            if (value instanceof Date)
            {
                return formatter.format( ((Date) value) );
            }
            else
            {
                return null;
            }
        }

        /**
         * Tries the caller's pattern first, then yyyy-MM-dd, then dd.MM.yyyy with a warning; if
         * all three fail it logs and returns null instead of throwing.
         */
        public Date decode( String pattern, String text )
        {
            if (Strings.isEmpty( text ))
                return null;
            if (!Strings.isEmpty( pattern ))
            {
                try
                {
                    return fad.util.DateUtil.parseDate( pattern, text );
                }
                catch (ParseException ignored)
                {
                    // in this case just try the standard format
                }
            }
            try
            {
                return ((DateFormat) FORMATTER.clone()).parse( text );
            }
            catch (ParseException e)
            {
                // Probably a german date, try the dd.MM.yyyy format
                try
                {
                    Date date = fad.util.DateUtil.parseDate( "dd.MM.yyyy", text );
                    SystemUtil.logger.warning( "Used deprecated dd.MM.yyyy to decode date value" );
                    return date;
                }
                catch (ParseException ignored)
                {
                    SystemUtil.logger.warning( String.format( "Conversion Error for date string '%s'", text ) );
                    return null;
                }
            }
        }
    }

    public static class DateTimeConverter extends Converter<Date>
    {

        private final boolean userFriendly;
        /**
         * Holds one yyyy-MM-dd HH:mm:ss formatter per thread, so decode reuses it without cloning.
         */
        private final static ThreadLocal<DateFormat> formatter = ThreadLocal.withInitial( ( ) -> {
            return fad.util.DateUtil.getFormatter( "yyyy-MM-dd HH:mm:ss" );
        } );

        public DateTimeConverter( boolean userFriendly )
        {
            this.userFriendly = userFriendly;
        }

        public DateTimeConverter()
        {
            this( false );
        }

        @Override
        public boolean is_computed_value_compatible_to_db()
        {
            return true;
        }

        @Override
        public synchronized String encode( String pattern, Object value )
        {
            DateFormat formatter = fad.util.DateUtil.getFormatter( "dd.MM.yyyy HH:mm" );
            formatter.setLenient( true );
            String result = null;
            if (value instanceof Date)
            {
                // if same day return only time
                if (userFriendly)
                {
                    if (fad.util.DateUtil.isSameDay( ((Date) value), new Date() ))
                    {
                        formatter = fad.util.DateUtil.getFormatter( "HH:mm" );
                        formatter.setLenient( true );
                    }
                    // Gestern
                    else if (fad.util.DateUtil.isYesterday( ((Date) value) ))
                        return "Gestern";

                    // vorgestern
                    else if (fad.util.DateUtil.isTwoDaysAgo( ((Date) value) ))
                        return "Vorgestern";
                }

                result = formatter.format( ((Date) value) );
            }
            return result;
        }

        @Override
        public synchronized Date decode( String pattern, String text )
        {
            Exception e = null;
            Date date = null;
            DateFormat format = formatter.get();
            // silently suppress
            if ("".equals( text ))
                return null;
            try
            {
                date = format.parse( text );
                e = null;
            }
            catch (Exception ex)
            {
                e = ex;
            }


            if (e != null || date == null)
            {
                DateFormat formatter = fad.util.DateUtil.getFormatter( "dd.MM.yyyy HH:mm" );
                try
                {
                    date = formatter.parse( text );
                    e = null;
                }
                catch (Exception ex)
                {
                    e = ex;
                }
            }

            if (e != null || date == null)
            {
                try
                {
                    // On failure DateConverter logs and returns null instead of throwing, so the
                    // null check, not an exception, moves control on.
                    date = (new DateConverter()).decode( pattern, text );
                    e = null;
                }
                catch (Exception ex)
                {
                    e = ex;
                }
            }

            if (e != null || date == null)
            {
                // im fall der fälle das nimmt
                try
                {
                    // Last resort for text none of the formats accepted: it is read as
                    // milliseconds since the epoch.
                    date = new Date( Long.valueOf( text ).longValue() );
                    e = null;
                }
                catch (Exception ex)
                {
                    e = ex;
                }
            }
            return date;
        }
    }

    /**
     * int.class and Integer.class get separate IntegerConverter instances, and Date maps to
     * DateTimeConverter, so every Converters.get(Date.class) caller, the age and birthday
     * converters included, gets its fallback chain. Classes not listed, such as long.class, return
     * null from get until registered.
     */
    static
    {
        converters = Maps.newHashMap();
        converters.put( int.class, new IntegerConverter() );
        converters.put( Integer.class, new IntegerConverter() );
        converters.put( Long.class, new LongConverter() );

        converters.put( Float.class, new FloatConverter() );
        converters.put( Double.class, new DoubleConverter() );
        converters.put( Money.class, new MoneyConverter() );
        converters.put( Payment.class, new PaymentConverter() );
        converters.put( Date.class, new DateTimeConverter() );
        converters.put( String.class, new StringConverter() );
        converters.put( Boolean.class, new BooleanConverter() );
        converters.put( Object.class, new ObjectArrayConverter() );
        converters.put( Managed_document_id.class, new MNDocumentIdConverter() );
        converters.put( Managed_document.class, new MNDocumentConverter() );
        converters.put( Managed_configuration.class, new MNConfigurationConverter() );
    }
}
