package fad.swingXt.binding.xml;

import fad.swingXt.Swing_numberfield;

import fusion.lang.Strings;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.JComponent;

/**
 * Binding für ein Swing_numberfield.
 * Dieses Binding übernimmt Dezimalpunkte von Grouping-Seperatoren
 * ab und Gleitkommazahlen.
 *
 *
 *
 */
public class NumberBinding extends Legacy_text_binding {
	
	/**
	 * Erzeugt eine neue {@link NumberBinding}
	 * 
	 * @param component
	 * @param target
	 * @param xpath
	 */
	public NumberBinding(Swing_numberfield component, Object target,
			String xpath) {
		super(component, target, xpath);
	}
	
	/**
	 * Erzeugt eine neue {@link NumberBinding}
	 * 
	 * @param component
	 * @param target
	 * @param xpath
	 */
	public NumberBinding(JComponent component, Object target,
			String xpath) {
		super(component, target, xpath);
	}
	
	
	/**
	 * Override, ein Modellwert "0" bei leerem Feld
	 * gilt nicht als Änderung
	 */
	@Override
	protected boolean hasValueChanged() {
		String new_value = (String)getComponentValue();
		if ("0".equals(getModelValue()) && Strings.isEmpty(new_value))
			return false;
		else
			return super.hasValueChanged();
	}
	

	@Override
	protected Object encode(String s) {
		Swing_numberfield component = getComponent();
	    s = Strings.nullToEmpty(s);
	    String fmt = component.decimal_format();
	    boolean doubleIndicator = component.isDouble();
	    // Reformatting applies only to double fields that have a pattern; a parse failure keeps
	    // the input as it is.
	    if ( doubleIndicator && !s.isEmpty() && !Strings.isEmpty(fmt)){
	      try{
	          String dbl = s;
	          // the format pattern is applied with '.' as decimal separator
	          DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
	          symbols.setDecimalSeparator('.');
	          symbols.setGroupingSeparator(',');
	          DecimalFormat fmt1 = new DecimalFormat(fmt,symbols);
	          double dblval = Double.parseDouble(dbl);
	          // Example: "1234.5" with pattern "0.00" becomes "1234.50", then "1234,50".
	          s = fmt1.format(dblval);
	      } catch (Exception e) {}
	    }
	    if (Strings.isEmpty(s))
	      return "";
	    else
	      return s.replace(".", ",");
	  }

	  @Override
	  protected String decode(Object val) {
	    if ( val == null) return "";
	    String s = val.toString().trim();
	    if ( s.isEmpty()) return "";
	    // strip out grouping separator
	    // but leave decimal separator
		s = s.replace(".", "");
	    s = s.replace(",", ".");
	    return s;
	  }
	  
	 @Override
	  public void setComponentValue(Object compValue) {
	    getComponent().setText( compValue == null ? "" : compValue.toString());
	  }

	@Override
	public Swing_numberfield getComponent() {
		return (Swing_numberfield) super.getComponent();
	}
	
	/**
	 * @return Swing_Numberfield formatierten, nicht encodierten Dokumenteninhalt
	 */
	@Override
	public Object getComponentValue() {
		// Never null; the text is trimmed.
		return Strings.nullToEmpty(getComponent().getText()).trim();
	}
	
}
