package fad.swingXt.binding.xml;

import fad.lang.Types;
import fad.swingXt.Swing_money_field;
import fad.util.Money;

import fusion.lang.Assert;
import fusion.lang.Strings;

import javax.swing.JComponent;

/**
 * Diese {@link Abstract_binding Binding} bindet eine
 * {@link Swing_money_field}
 * 
 *
 */
public class MoneyBinding extends Legacy_text_binding {
	
	/**
	 * Erzeugt eine neue {@link MoneyBinding}
	 * 
	 * @param component
	 * @param target
	 * @param xpath
	 */
	public MoneyBinding(Swing_money_field component, Object target,
			String xpath) {
		super(component, target, xpath);
		
	}
	
	/**
	 * Erzeugt eine neue {@link MoneyBinding}
	 * 
	 * @param component
	 * @param target
	 * @param xpath
	 */
	public MoneyBinding(JComponent component, Object target,
			String xpath) {
		super(component, target, xpath);
		
	}
	
		@Override
		public Object getComponentValue() {
			// An empty field yields "" rather than a Money; decode() and isEmpty() treat "" as
			// empty.
			if(getMoneyField().is_empty())
				return new String("");
			
			return getMoneyField().money();
		}
		
		/**
		 * Konfiguriert die {@link Swing_money_field} 
		 * dieses {@link MoneyBinding}  
		 * 
		 * @param component
		 */
		@Override
		public void setComponent(JComponent component) {
			super.setComponent(component);
			
		}
		
		@Override
		protected String decode(Object val) {
			// "" passes through; any other non-Money value fails the argument check.
			if (val.equals("")) return "";
			Assert.checkArgument(Money.class.isAssignableFrom(val.getClass()),
				"required Money.class given " + String.valueOf(val.getClass()));
			
			return Types.encodeMoney((Money)val);
		}

		protected Swing_money_field getMoneyField() {
			return (Swing_money_field)getComponent();
		}
		
		@Override
		protected boolean isEmpty(Object val) {
			return val == null || val.equals("");
		}
		
		@Override
		protected Object encode(String s) {
			// A null or empty string encodes to a null model value.
			return ! Strings.isEmpty(s) 
					? Types.decodeMoney(s)
					: null;
		}
		
		@Override
		protected boolean hasValueChanged() {
			Object newValue = getComponentValue();
			if (newValue instanceof String[])
				newValue = Strings.join((String[]) newValue);
			
			// "" is mapped to null so that an empty field matches the null that encode() stores.
			if (newValue.equals(""))
				newValue = null;
			
			Object oldValue = getModelValue();
	    	return oldValue == null 
	    		? oldValue != newValue 
	    		: !oldValue.equals(newValue);
		}
		
		@Override
		public void setComponentValue(Object compValue) {
			if( compValue != null){
				Money m = null;
				Assert.checkArgument(Money.class.isAssignableFrom(compValue.getClass()),
					"required Money.class given " + String.valueOf(compValue.getClass()));

				m = (Money)compValue;
				// The incoming Money object is changed to the field's current currency before it
				// is shown. A null value empties the field.
				m.setCurrency(getMoneyField().money().getCurrency());
				getMoneyField().money(m);
			}
			else getMoneyField().money(null);
		}
}
