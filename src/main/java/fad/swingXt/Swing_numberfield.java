/*
 * Right-aligned text field that restricts typing to a number: digits always, one comma as decimal
 * mark when doubles are on, one leading minus when negatives are on, optionally no leading zero,
 * and at most max_cols characters once columns are set. When focus is lost the text is normalised:
 * a lone comma or minus is cleared, a leading comma gets a zero, dots are stripped and the comma
 * becomes a point for parsing. A zero value is cleared when disallowed, and the number is
 * rewritten with the decimal pattern when doubles or forced formatting are on. The formatting flag
 * lets that comma pass the document filter.
 */
package fad.swingXt;

import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class Swing_numberfield extends Swing_textfield
{
    private static final char decimal_char = ',';
    private static final char thousand_separator = '.';
    private static final char minus_char = '-';
    
    /* if double == true then decimal chars are allowed */
    private boolean is_double = false;
    /* if force_format is enabled then format text with the decimal pattern when the user leaves the field */
    private boolean force_format = false;
    /* if minus = false then only positive numbers are allowed */
    private boolean is_minus = false;
    /* if zero_enabled = false then a leading '0' and the value zero are not allowed */
    private boolean zero_enabled = true;
    /**
     * -1 means no length limit until setColumns is called.
     */
    private int     max_cols = -1;
    
    /**
     * Two fixed decimals with no grouping, so 3 is shown as "3,00" and 1234.5 as "1234,50".
     */
    private String decimal_format_pattern = "##0.00";
    
    /* true while the formatted text is set, so the decimal char passes the filter */
    private boolean formatting = false;
    
    public Swing_numberfield()
    {
        super();
        
        // Replaces the default document so that every insertion, typed or set, runs through the
        // filter.
        setDocument(new NumberDocument());
        
        setHorizontalAlignment(RIGHT);
    }
    
    public Swing_numberfield(int cols)
    {
        // Going through setColumns also sets max_cols, so the column count doubles as the
        // character limit.
        this();
        setColumns(cols);
    }
    
    public void setDouble(boolean b)
    {
        is_double = b;
    }
    
    public boolean isDouble()
    {
        return is_double;
    }
    
    public void forcingFormat(boolean b)
    {
        force_format = b;
    }
    
    public boolean forceFormat()
    {
    	return force_format;
    }
    
    public void setMinus(boolean b)
    {
        is_minus = b;
    }
    
    public boolean isMinus()
    {
        return is_minus;
    }
    
    public void setZeroEnabled(boolean bol)
    {
        this.zero_enabled = bol;
    }
    
    public boolean isZeroEnabled()
    {
        return zero_enabled;
    }

    public void  decimal_format(String format)
    {
        // Null or empty patterns are ignored and the previous one is kept.
        if( (format != null) && (!format.isEmpty()) )
        {
            decimal_format_pattern = format;
        }
    }
    
    public String decimal_format()
    {
        return decimal_format_pattern;
    }
    
    @Override
    public void setColumns(int columns)
    {
        super.setColumns(columns);
        
        max_cols = columns;
    }

    @Override
    protected void processFocusEvent(FocusEvent e)
    {
        super.processFocusEvent(e);

        // Only focus loss triggers normalisation; gaining focus leaves the text untouched.
        if (e.getID() == FocusEvent.FOCUS_LOST)
        {
            format_input_on_focus_lost();
        }
    }
    
    private void format_input_on_focus_lost()
    {        
        String input = getText().trim();

        if (input.isEmpty()) return;

        // A lone sign or comma cannot be parsed, so it is cleared rather than left behind.
        if (input.equals(String.valueOf(decimal_char)) || input.equals(String.valueOf(minus_char))) 
        {
            setText("");

            return;
        }

        /* add a zero in front of a leading comma */
        if (input.startsWith(String.valueOf(decimal_char))) 
        {
            input = "0" + input;

        } 
        else if (input.startsWith("-,")) 
        {
            input = input.replace("-,", "-0,");
        }

        try 
        {
            // For example "1.234,5" becomes "1234,5", then "1234.5", and parses to 1234.5; text
            // that still fails to parse lands in the catch and stays as typed.
            double number = Double.parseDouble(input.replace(String.valueOf(thousand_separator), "").replace(decimal_char, '.'));

            /* zero not allowed */
            if ((!zero_enabled) && (number == 0)) 
            {
                setText("");

                return;
            }

            if ((is_double || force_format) && (decimal_format_pattern != null && !decimal_format_pattern.isEmpty())) 
            {
                DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.GERMANY);
                symbols.setDecimalSeparator(decimal_char);
                symbols.setGroupingSeparator(thousand_separator);

                DecimalFormat decimalFormat = new DecimalFormat(decimal_format_pattern, symbols);
                // The result is inserted through NumberDocument, so its filter (the decimal char
                // aside) applies as to typed text; a result longer than max_cols keeps the typed text.
                String formatted = decimalFormat.format(number);

                // With max_cols 6, "1234,50" has 7 characters, so the typed text is kept
                // unformatted.
                if ((max_cols > 0) && (formatted.length() > max_cols)) return;

                // Lets the comma pass the filter even when only force_format is on; finally clears
                // the flag if setText throws.
                formatting = true;
                try
                {
                    setText(formatted);
                }
                finally
                {
                    formatting = false;
                }

            } 
            else 
            {
                // Writes back the normalised input, so ",5" becomes "0,5" here.
                setText(input);
            }

        } catch (Exception ex) {
           
        }
    }

    /**
     * Filters each insertion character by character; anything not accepted is dropped silently,
     * and the beeps mark only a refused leading zero or an overlong insert.
     */
    private class NumberDocument extends PlainDocument
    {
        @Override
        public void insertString(int offset, String str, AttributeSet a) throws BadLocationException
        {
            if (str == null) return;
            
            StringBuilder builder = new StringBuilder();
            String text = getText(0, getLength());

            for (char c : str.toCharArray()) 
            {
                if (Character.isDigit(c)) 
                {
                    /* no leading zero */
                    if ((!zero_enabled) && (c == '0') && (offset == 0) && text.isEmpty() && (builder.length() == 0)) 
                    {
                        Toolkit.getDefaultToolkit().beep();

                        continue;
                    }

                    builder.append(c);
                }
                else if ((is_double || formatting) && ((c == ','))) 
                {
                    // At most one comma across the existing text and the characters kept so far in
                    // this insertion.
                    if (!text.contains(String.valueOf(decimal_char)) && (!(builder.indexOf(String.valueOf(decimal_char)) >= 0))) 
                    {
                        builder.append(c);                    
                    }
                    
                }
                else if(is_minus && (c == minus_char) && (offset == 0))
                {
                    if(!text.contains(String.valueOf(minus_char)) && !(builder.indexOf(String.valueOf(minus_char)) >= 0))
                    {
                        builder.append(c);
                    }
                }
            }
            
            // The limit counts filtered characters: with max_cols 5 and four characters present,
            // inserting "12" gives 6 and the whole insertion is refused, not truncated.
            if( (max_cols > 0) && ((getLength() + builder.length()) > max_cols) )
            {
                Toolkit.getDefaultToolkit().beep();
                
                return;
            }

            super.insertString(offset, builder.toString(), a);
        }
    }
                    
}
