/*
 * Supplies the date picker defaults: a platform-chosen delegate class name, date formats, borders,
 * an arrow icon and a column count. Every init and uninit rebuilds this list, so new DateFormat,
 * border and ImageIcon objects are created on each call, while uninit uses only the keys. The
 * DateFormat instances take the JVM default locale current when the list is built.
 */
package fad.swingXt.plaf;

import fad.swingXt.Swing_date_picker;
import fad.swingXt.plaf.osx.OSXDatePickerUI;
import fad.util.SystemUtil;

import java.awt.Color;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.border.LineBorder;
import javax.swing.plaf.BorderUIResource;

public class INDatePickerAddon extends Component_laf_addon_base
{
    @Override
    public String name()
    {
        return Swing_date_picker.class.getName();
    }
    
    @Override
	protected void add_defaults(Swing_laf_addon_registry pointer, List<Object> defaults)
	{
		super.add_defaults(pointer, defaults);
		
		// On macOS the OSX delegate is registered by its canonical name; on every other system the
		// basic delegate's name is registered.
		if (SystemUtil.is_mac())
			defaults.addAll(Arrays.asList
			(
				"DatePickerUI", OSXDatePickerUI.class.getCanonicalName()
			));
		else
			defaults.addAll(Arrays.asList
			(
				"DatePickerUI", "fad.swingXt.plaf.basic.BasicINDatePickerUI"
			));
		
		// linkFormat is a MessageFormat pattern whose {0,date,dd MMMM yyyy} formats the first
		// argument as a date, while mediumFormat is a plain date pattern string. The borders are
		// wrapped in BorderUIResource, marking them as look-and-feel values that Swing replaces on
		// a look-and-feel change. buttonBorder draws grey lines on the top, bottom and right only
		// (1, 0, 1, 1) around 3 pixels of padding. numColumns is boxed to Integer 10.
		defaults.addAll(Arrays.asList
		(
			"INDatePicker.longFormat", 			DateFormat.getDateInstance(DateFormat.LONG),
			"INDatePicker.displayFormat", 		DateFormat.getDateInstance(DateFormat.MEDIUM),
			"INDatePicker.linkFormat", 			"Heute {0,date,dd MMMM yyyy}",
			"INDatePicker.mediumFormat", 		"dd.MM.yy",
			"INDatePicker.shortFormat",			DateFormat.getDateInstance(DateFormat.SHORT),
			"INDatePicker.buttonBorder",		new BorderUIResource
			(	
				BorderFactory.createCompoundBorder
				(
					BorderFactory.createMatteBorder(1, 0, 1, 1, Color.gray),
					BorderFactory.createEmptyBorder(3, 3, 3, 3)
				)
			),
			"INDatePicker.arrowDown.image",		new ImageIcon(SystemUtil.createImage(INDatePickerAddon.class, "images/date.gif")),
			"INDatePicker.border",				new BorderUIResource
			(	
				BorderFactory.createCompoundBorder
				(
					LineBorder.createGrayLineBorder(),
					BorderFactory.createEmptyBorder(3, 3, 3, 3)
				)
			),
			
			"INDatePicker.numColumns", 10
		));
	}
}
