/*
 * A date entry component built from three numeric text fields for day, month and a four-digit
 * year, laid out side by side. Typed text is parsed and checked by validateDate, which only then
 * copies the parts into the selected day, month and year fields. getSelectedDate, checkValid and
 * item events all depend on that check. A sticky day locks the day field to a fixed value, and
 * optional minimum and maximum dates bound the accepted range. Every instance shares one static
 * Calendar for these conversions.
 */
package fad.swingXt;

import fad.swingXt.binding.Binding;
import fad.swingXt.binding.BindingContext;
import fad.swingXt.binding.BindingSupport;
import fad.swingXt.binding.DefaultBindingSupport;
import fad.util.DateUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.NumberFormatter;

public class DatePanel extends JComponent implements FocusListener, ItemSelectable, BindingSupport {

    /**
     * Result codes of validateDate. The checks run in a fixed order: day, then month, then year,
     * then the day against the month's length, then the date range. Only the first failure is
     * reported.
     */
    public static final int VALID = 0;

    public static final int INVALID_DAY         = 1;
    public static final int INVALID_MONTH       = 2;
    public static final int INVALID_YEAR        = 3;
    public static final int INVALID_DATE_EARLY  = 4;
    public static final int INVALID_DATE_LATE   = 5;
    
    /**
     * When null, the text fields use the look-and-feel's TextField.background colour.
     */
    private Color textBackground = null;

    public Color getTextBackground() {
        return textBackground == null ? UIManager.getColor("TextField.background") : textBackground;
    }

    /**
     * Before the fields exist this only records the colour. A sticky day field shows the combo box
     * disabled colour in place of the given one.
     */
    public void setTextBackground(Color textBackground) {
        this.textBackground=textBackground;
        if (dayField==null || monthField==null || yearField==null) {
            // fields not created yet
            return;
        }
        if (!sticky) {
            dayField.setBackground(textBackground);
        }
        else {
            dayField.setBackground((Color)UIManager.getDefaults().get("ComboBox.disabledBackground"));
        }
        monthField.setBackground(textBackground);
        yearField.setBackground(textBackground);
    }
    
    /**
     * When set, three empty fields count as VALID and clear the selection rather than failing with
     * INVALID_DAY.
     */
    public void setOptional(boolean flag) {
        optional = flag;
    }
    
    protected Swing_numberfield dayField;
    protected Swing_numberfield monthField;
    protected Swing_numberfield yearField;

    /**
     * Any focus the panel receives is passed to the day field. The panel listens to focus on each
     * subfield so it can prefill the minimum date and fire item events.
     */
    public DatePanel(int stickyDay, Date minDate, Date maxDate) {
        
        dayField = new Swing_numberfield(2);
        monthField = new Swing_numberfield(2);
        yearField = new Swing_numberfield(4);
        
        add(dayField);
        add(monthField);
        add(yearField);
        dayField.addFocusListener(this);
        monthField.addFocusListener(this);
        yearField.addFocusListener(this);
        init(stickyDay, minDate,  maxDate);
        setFocusable(true);
        addFocusListener(new FocusAdapter() {
             
             public void focusGained( FocusEvent e) {
                 
                 dayField.requestFocus();
             } 
        });
        
    }

    /**
     * No sticky day and no range limits.
     */
    public DatePanel() {
        this(-1, null, null);
    }
    
    /**
     * Places the three fields left to right with no gaps, each at its preferred width and the full
     * inner height. x accumulates the widths already set.
     */
    public void doLayout() {
        int myHeight = getHeight();
        Insets insets = getInsets();

        int x = insets.left;
        int y = insets.top;
        int w = dayField.getPreferredSize().width;
        int h = myHeight - insets.top - insets.bottom;
        dayField.setBounds(x, y, w, h);
        x = insets.left + dayField.getWidth();
        y = insets.top;
        w = monthField.getPreferredSize().width;
        h = myHeight - insets.top - insets.bottom;
        monthField.setBounds(x, y, w, h);
        x = insets.left + dayField.getWidth() + monthField.getWidth();
        y = insets.top;
        w = yearField.getPreferredSize().width;
        h = myHeight - insets.top - insets.bottom;
        yearField.setBounds(x, y, w, h);
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    /**
     * The width is the sum of the three preferred widths plus the insets. The height is taken from
     * the day field alone, plus the insets.
     */
    public Dimension getPreferredSize() {
        Dimension result = dayField.getPreferredSize();
        Insets insets = getInsets();

        result.width += monthField.getPreferredSize().width;
        result.width += yearField.getPreferredSize().width;
        result.width += insets.left + insets.right;
        result.height += insets.top + insets.bottom;
        return result;
    }

    /**
     * Demo window with the panel in the centre and two other text fields, so focus can be moved in
     * and out of it.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame();
        DatePanel dp = new DatePanel();
        dp.addFocusListener(new FocusListener() {

            public void focusGained(FocusEvent e) {
            }

            public void focusLost(FocusEvent e) {
            }
        });
        java.text.DecimalFormat format = new java.text.DecimalFormat("##");
        NumberFormatter nf = new NumberFormatter(format);
        // trying to make nf not to insert when cursor is placed in the middle.
        nf.setOverwriteMode(true);
        nf.setAllowsInvalid(false);
        JFormattedTextField ftf = new JFormattedTextField(nf);
        frame.getContentPane().setLayout(new BorderLayout(3,3));
        frame.getContentPane().add(dp, BorderLayout.CENTER);
        frame.getContentPane().add(new JTextField(), BorderLayout.NORTH);
        frame.getContentPane().add(ftf, BorderLayout.SOUTH);
        frame.setSize(400,400);
        frame.show();
    }

    /**
     *
     * @param stickyDay
     * 			day to be used as default. Set -1 to remove the setting
     * @param minDate
     * 			minimal date to check against. null = no check
     * @param maxDate
     * 			maximal date to check against. null = no check
     */
    public void init(int stickyDay, Date minDate, Date maxDate) throws IllegalArgumentException {
        // With stickyDay -1, the day stays editable and the sticky state is left as it was.
        if ((stickyDay != 0) && (stickyDay <= 31)) {
            if ((minDate != null) && (maxDate != null)) {
                if (maxDate.before(minDate)) {
                    throw new IllegalArgumentException("maxDate must not be before minDate");
                }
            }
            if (minDate != null) {
                // The minimum is moved to the first millisecond of its day and the maximum below
                // to the last. A date typed on either boundary day therefore still passes the
                // range checks in validateDate.
                theCalendar.clear();
                theCalendar.setTime(minDate);
                theCalendar.set(Calendar.HOUR_OF_DAY, theCalendar.getActualMinimum(Calendar.HOUR_OF_DAY));
                theCalendar.set(Calendar.MINUTE, theCalendar.getActualMinimum(Calendar.MINUTE));
                theCalendar.set(Calendar.SECOND, theCalendar.getActualMinimum(Calendar.SECOND));
                theCalendar.set(Calendar.MILLISECOND, theCalendar.getActualMinimum(Calendar.MILLISECOND));
                minDate = theCalendar.getTime();
            }
            if (maxDate != null) {
                theCalendar.clear();
                theCalendar.setTime(maxDate);
                theCalendar.set(Calendar.HOUR_OF_DAY, theCalendar.getActualMaximum(Calendar.HOUR_OF_DAY));
                theCalendar.set(Calendar.MINUTE, theCalendar.getActualMaximum(Calendar.MINUTE));
                theCalendar.set(Calendar.SECOND, theCalendar.getActualMaximum(Calendar.SECOND));
                theCalendar.set(Calendar.MILLISECOND, theCalendar.getActualMaximum(Calendar.MILLISECOND));
                maxDate = theCalendar.getTime();
            }
            if (stickyDay != -1) {
                sticky = true;
                selectedDay = stickyDay;
                dayField.setEnabled(false);
                dayField.setText(int2String(stickyDay));
            }
            minimumDate = minDate;
            maximumDate = maxDate;
        } else {
            throw new IllegalArgumentException("stickyDay must be -1 or between 1 and 31");
        }

    }

    /**
     * ItemSelectable contract: an empty selection is reported as null rather than as an empty
     * array.
     */
    public Object[] getSelectedObjects() {
        Date date = getSelectedDate();
        return (date == null) ? null : new Object[]{date};
    }

    /**
     * validateDate's result is ignored here. After failed input, the last values that passed
     * validation are returned. Null only when both month and year are unset.
     */
    public Date getSelectedDate() {
    	validateDate();
        if ((selectedYear == -1) && (selectedMonth == -1)) {
            return null;
        }
        theCalendar.clear();

        theCalendar.set(Calendar.YEAR, selectedYear);
        // Converts the 1-based month to Calendar's 0-based field. For the Gregorian calendar
        // getMaximum(MONTH) is 11, so month 3 gives 3 + 11 - 12 = 2.
        theCalendar.set(Calendar.MONTH, selectedMonth + theCalendar.getMaximum(Calendar.MONTH) - 12);
        theCalendar.set(Calendar.DAY_OF_MONTH, selectedDay);
        return theCalendar.getTime();
    }

    /**
     * A null date empties the fields and the selection, leaving a sticky day as it is.
     * fireItemEvent then validates the emptied fields, so listeners hear of it only when the panel
     * is optional.
     */
    public boolean setSelectedDate(Date date) {
        if (date == null) {
            if (!sticky) {
                dayField.setText("");
                selectedDay = -1;
            }

            monthField.setText("");
            yearField.setText("");
            selectedMonth = -1;
            selectedYear = -1;
            fireItemEvent();
            return true;
        }
        // The time is pushed to the end of the day. The inverse month formula maps Calendar month
        // 2 back to 2 + 12 - 11 = 3.
        theCalendar.setTime(date);
        theCalendar.set(Calendar.HOUR_OF_DAY, theCalendar.getActualMaximum(Calendar.HOUR_OF_DAY));
        theCalendar.set(Calendar.MINUTE, theCalendar.getActualMaximum(Calendar.MINUTE));
        theCalendar.set(Calendar.SECOND, theCalendar.getActualMaximum(Calendar.SECOND));
        theCalendar.set(Calendar.MILLISECOND, theCalendar.getActualMaximum(Calendar.MILLISECOND));
        if (!sticky) {
            selectedDay = theCalendar.get(Calendar.DAY_OF_MONTH);
            dayField.setText(DateUtil.formatZeit("dd", theCalendar.getTime()));
        }

        selectedMonth = theCalendar.get(Calendar.MONTH) + 12 - theCalendar.getMaximum(Calendar.MONTH);
        selectedYear = theCalendar.get(Calendar.YEAR);
        // Years outside 1000..2200 clear the fields and the selection, except a sticky day, but the
        // method still returns true.
        if ((selectedYear < 1000) || (selectedYear > 2200)) {
            selectedMonth = -1;
            selectedYear = -1;
            if (!sticky) {
                selectedDay = -1;
                dayField.setText("");
            }
            monthField.setText("");
            yearField.setText("");
        } else {

            monthField.setText(DateUtil.formatZeit("MM", theCalendar.getTime()));
            yearField.setText(DateUtil.formatZeit("yyyy", theCalendar.getTime()));
        }
        fireItemEvent();
        return true;
    }

    /**
     * Called when a subfield gains focus. An empty panel with a minimum date is prefilled with
     * that date.
     */
    public void focusGained(FocusEvent e) {
        if (getSelectedDate() == null) {
            Date defaultDate = getMinimumDate();
            if (defaultDate != null) {
                setSelectedDate(defaultDate);
            }
        }
    }

    /**
     * Leaving any subfield re-validates the input and notifies listeners if it is valid.
     */
    public void focusLost(FocusEvent fe) {
        fireItemEvent();
    }

    /**
     * Reads the three field texts, not the stored selection. An empty field parses to 0 and an
     * unparsable one to -1, and either fails its range check. The selection fields change only on
     * VALID.
     */
    public int validateDate() {
        int dummyDay = selectedDay;
        int dummyMonth = selectedMonth;
        int dummyYear = selectedYear;

        String yearString = yearField.getText();
        String monthString = monthField.getText();
        String dayString = dayField.getText();

        if (optional==true && yearString.length()==0 && dayString.length()==0 && monthString.length()==0) {
            selectedDay = -1;
            selectedMonth = -1;
            selectedYear = -1;
            return VALID;
        }
        try {
            dummyDay = string2Int(dayString);
        } catch (ParseException ex) {
            dummyDay = -1;
        }
        try {
            dummyMonth = string2Int(monthString);
        } catch (ParseException ex) {
            dummyMonth = -1;
        }
        try {
            dummyYear = string2Int(yearString);
        } catch (ParseException ex) {
            dummyYear = -1;
        }

        if ((dummyDay <= 0) || (dummyDay > 31)) {
            return INVALID_DAY;
        } else if ((dummyMonth <= 0) || (dummyMonth > 12)) {
            return INVALID_MONTH;
        } else if ((dummyYear <= 0) || (yearString == null) || (yearString.length() != 4) ||
                yearString.startsWith("0")) {
            return INVALID_YEAR;
        } else if ((dummyMonth == 2) && (dummyDay > 29)) {
            return INVALID_DAY;
        }

        // Checks the day against the real length of the month in that year, taking leap years into
        // account. For example, day 31 with month 4 fails because April has 30 days.
        theCalendar.clear();
        theCalendar.set(Calendar.YEAR, dummyYear);
        theCalendar.set(Calendar.MONTH, dummyMonth + theCalendar.getMaximum(Calendar.MONTH) - 12);
        if (dummyDay > theCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            return INVALID_DAY;
        }
        // Builds the typed date at midnight. It is compared with the normalised bounds from init,
        // so both boundary days are accepted.
        if ((minimumDate != null) || (maximumDate != null)) {
            theCalendar.clear();
            theCalendar.set(Calendar.YEAR, dummyYear);
            theCalendar.set(Calendar.MONTH, dummyMonth + theCalendar.getMaximum(Calendar.MONTH) - 12);
            theCalendar.set(Calendar.DAY_OF_MONTH, dummyDay);
            Date test = theCalendar.getTime();
            if (minimumDate != null) {
                if (test.before(minimumDate)) {
                    return INVALID_DATE_EARLY;
                }
            }
            if (maximumDate != null) {
                if (maximumDate.before(test)) {
                    return INVALID_DATE_LATE;
                }
            }
        }
        selectedDay = dummyDay;
        selectedMonth = dummyMonth;
        selectedYear = dummyYear;
        return VALID;

    }
    /**
     * Hold the last validated date. The month is 1-based, and -1 means unset.
     */
    protected int selectedDay = -1;
    protected int selectedMonth = -1;
    protected int selectedYear = -1;
    protected boolean optional = false;
    /**
     * A set, so adding the same listener twice registers it once and the notification order is
     * unspecified.
     */
    protected HashSet itemListeners = new HashSet();
    protected boolean sticky = false;

    public void addItemListener(ItemListener itemListener) {
        if (itemListener != null) {
            itemListeners.add(itemListener);
        }
    }

    public void removeItemListener(ItemListener itemListener) {
        if (itemListener != null) {
            itemListeners.remove(itemListener);
        }
    }

    /**
     * Listeners are notified only when the current field text validates. The event item is the
     * validated date, or null when an optional panel is empty.
     */
    protected void fireItemEvent() {
        if (validateDate() == VALID) {
            ItemEvent itemEvent =
                    new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, getSelectedDate(), ItemEvent.SELECTED);

            Iterator iterator = itemListeners.iterator();
            while (iterator.hasNext()) {
                ((ItemListener) iterator.next()).itemStateChanged(itemEvent);
            }
        }
    }

    /**
     * A sticky day field stays disabled even when the panel is enabled.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        dayField.setEnabled(enabled && !sticky);
        monthField.setEnabled(enabled);
        yearField.setEnabled(enabled);
        setEditable(enabled);
        
    }
    protected Date minimumDate = null;
    protected Date maximumDate = null;

    public Date getMinimumDate() {
        return minimumDate;
    }

    public Date getMaximumDate() {
        return maximumDate;
    }
    /**
     * Locale-dependent number parser shared by all instances. parse reads the leading number of
     * the text, so trailing characters are ignored.
     */
    protected static NumberFormat myFormat = null;
    protected static SimpleDateFormat myDateFormat = new SimpleDateFormat("dd.MM.yyyy");

    static {
        myFormat = NumberFormat.getNumberInstance();
        myFormat.setMaximumFractionDigits(0);
    }

    protected static int string2Int(String s) throws ParseException {
        if ((s == null) || (s.length() == 0)) {
            return 0;
        }
        return myFormat.parse(s).intValue();
    }

    /**
     * Used for the sticky day, so values of 1 to 31 format as plain digits without a leading zero.
     */
    protected static String int2String(int i) {
        myFormat.setMinimumFractionDigits(0);
        return myFormat.format(i);
    }

    public void setEditable(boolean aFlag) {
        dayField.setEditable(aFlag);
        monthField.setEditable(aFlag);
        yearField.setEditable(aFlag);
    }

	/**
	 * Reports the day field's state only. setEditable keeps all three fields in step.
	 */
	public boolean isEditable() {
		return dayField.isEditable();
	}
    
    /**
     * Static, so every DatePanel shares this Calendar. Each use first clears it or sets its time
     * before reading.
     */
    private static Calendar theCalendar = Calendar.getInstance();

    private String identifier = "";

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
    
    /**
     * Refilled by each checkValid call. getErrors hands out a read-only view of this same list.
     */
    private List errors = new ArrayList();
	
	/**
	 * Returns true when validateDate gives VALID. Otherwise it stores one message prefixed with "-
	 * ". For the range errors, the limit date is put into the message.
	 */
	public boolean checkValid() {
		errors.clear();
		switch (validateDate()) {
			case INVALID_DAY :
				errors.add("- "+getErrorMessage("date.wrong_day"));
				break;
			case INVALID_MONTH :
				errors.add("- "+getErrorMessage("date.wrong_month"));
				break;
			case INVALID_YEAR :
				errors.add("- "+getErrorMessage("date.wrong_year"));
				break;
			case INVALID_DATE_EARLY :
				errors.add("- "+replaceDate(getErrorMessage("date.backdated"),getMinimumDate()));
				break;
			case INVALID_DATE_LATE :
				errors.add("- "+replaceDate(getErrorMessage("date.predated"),getMaximumDate()));
				break;
		}
		return errors.size() == 0;
	}

	public List getErrors() {
		return Collections.unmodifiableList(errors);
	}

	private Hashtable errorMessages = new Hashtable();
	/**
	 * Messages registered here override the resource bundle for the same key.
	 */
	public void addErrorMessage(String key, String message) {
		errorMessages.put(key,message);
	}
	/**
	 * Falls back to the bundle. ResourceBundle.getString throws MissingResourceException for an
	 * unknown key.
	 */
	public String getErrorMessage(String key) {
		String message = (String)errorMessages.get(key);
		if (message == null )
			return getResourceString(key);
		return message;
	}

	/**
	 * Replaces the first "*" in the message by the formatted date.
	 */
	private String replaceDate(String errorMessage, Date date) {
		// The message must contain an asterisk. With none, indexOf gives -1 and substring(0, -1)
		// throws.
		int pos = errorMessage.indexOf("*");
		return errorMessage.substring(0,pos)+DateUtil.formatZeit("dd.MM.yyyy",date)+errorMessage.substring(pos+1);
	}

    /**
     * Loaded once when the class is initialised. If the bundle cannot be found, getBundle throws
     * MissingResourceException and class loading fails.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("com.smb.common.gui.DatePanel");
    
	private static final ResourceBundle getResourceBundle() {
		
		return bundle;
	}
	
	private static String getResourceString(String key) {
		return getResourceBundle().getString(key);
	}
	

	/*
	 * bindings
	 */
	private DefaultBindingSupport bs = new DefaultBindingSupport(this);
	
	
	
	/**
	 * The binding is attached while the panel is part of a displayable hierarchy and detached in
	 * removeNotify.
	 */
	public void addNotify() {
		super.addNotify();
		getBindingSupport().bind();
	}
	
	public void removeNotify() {
		super.removeNotify();
		getBindingSupport().unbind();
	}
	
	private DefaultBindingSupport getBindingSupport() {
		return bs;
	}
	
	/**
	 * Each binding call is passed to the DefaultBindingSupport created for this panel.
	 */
	public void setBindingPath(String path, Object object) {
		getBindingSupport().setBindingPath(path, object);
	}
	
	public String getBindingPath() {
		return getBindingSupport().getBindingPath();
	}
	
	public void unbind() {
		getBindingSupport().unbind();
	}
	
	public BindingContext getBindingContext() {
		return getBindingSupport().getBindingContext();
	}
	
	public Binding getBinding() {
		return getBindingSupport().getBinding();
	}
	
}
