/*
 * Binds a date component, either a DatePanel or a Swing_date_picker, to a managed date stored as
 * yyyy-MM-dd text. encode parses that text into a Date and decode formats a Date back, while
 * setComponentValue and getComponentValue move Date objects in and out of whichever component is
 * bound. The component is kept in its own field, set by setComponent and returned by getComponent.
 * An incomplete state shows as a text background on a DatePanel, and on a date picker's editor as
 * an extra outline painter layer that is later removed by its tag.
 */
package fad.swingXt.binding.xml;

import fad.swingXt.DatePanel;
import fad.swingXt.Swing_date_picker;
import fad.swingXt.decorator.ComponentPainterSupport;
import fad.swingXt.decorator.Painter_support;
import fad.swingXt.decorator.Rectangle_painter;
import fad.util.Assert;
import fad.util.DateUtil;
import fad.util.StringUtil;

import fusion.lang.Objects;

import java.text.ParseException;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.text.Document;

public class DateBinding extends Abstract_binding
{

	/**
	 * The bound component as set by setComponent; every read of the component goes through
	 * getComponent, which returns this field.
	 */
	private JComponent c;
	private Document document;

	public DateBinding(DatePanel component, Object managedObj, String bindingPath)
	{
		super(component, managedObj, bindingPath);
	}

	public DateBinding(JComponent component, Object managedObj, String bindingPath)
	{
		super(component, managedObj, bindingPath);
		// For a date picker the editor document is also listened to, through initDocument; release
		// removes that document listener again.
		if(component instanceof Swing_date_picker)
		  initDocument(((Swing_date_picker)component).getEditor().getDocument());
	}
	
	@Override
	public JComponent getComponent(){
		return c;
	}
	
	@Override
  protected void setIncompleteColor(){
	  JComponent c = getComponent();
	  
    if(c instanceof DatePanel){
      DatePanel panel = (DatePanel)c;
      panel.setTextBackground(INCOMPLETE_COLOR);
    }
    else{
      Painter_support painter = ((Swing_date_picker)c).getEditor();
      
			 // The layer is tagged with INCOMPLETE_BORDER so setCompleteColor can find and remove
			 // it without touching other painters.
			 Rectangle_painter<JComponent> layer = create_outline_layer();
			 layer.put_property(INCOMPLETE_BORDER,true);
			        	   	        	             	    
        	     //Add the new painter layer to the Painter_support	   	       
             layer = configure_outline_layer(layer);
        	    painter.setPainter(ComponentPainterSupport.FOREGROUND_LAYER, layer);
    }
  }

  @Override
	protected boolean isTextualBinding(){
		return true;
	}
  
  @Override
  protected void setCompleteColor(){
 	 JComponent c = getComponent();
 	 
	  if(c instanceof DatePanel){
	    DatePanel fxPanel = (DatePanel)c;
	    // Passing null resets the panel's text background set by setIncompleteColor.
	    fxPanel.setTextBackground(null);
	  }
  	else{
      Painter_support painter = ((Swing_date_picker)c).getEditor();
      
        	   	    // Removes every painter layer tagged INCOMPLETE_BORDER, which undoes
        	   	    // setIncompleteColor.
        	   	    painter.remove_all_painters(layer -> layer.has_property(INCOMPLETE_BORDER));
    	    }
  }
	
	@Override
	public void release()
	{
		if(c instanceof DatePanel)
			((DatePanel)c).removeItemListener(getEventHandler());
		else{
			((Swing_date_picker)c).getEditor().getDocument().removeDocumentListener(getEventHandler());
			c.removeFocusListener(getEventHandler());
			((Swing_date_picker)c).getEditor().removeKeyListener(getEventHandler());
			((Swing_date_picker)c).removeActionListener(getEventHandler());
		}
		super.release();
	}

	@Override
	public void setComponent(JComponent c)
	{
		// The component is stored only in the field c; a DatePanel gets an item listener, while a
		// date picker gets focus and action listeners plus a key listener on its editor.
		this.c = c;
		if(this.c instanceof DatePanel)
			((DatePanel)this.c).addItemListener(getEventHandler());
		else{
			this.c.addFocusListener(getEventHandler());
			((Swing_date_picker)this.c).getEditor().addKeyListener(getEventHandler());
			((Swing_date_picker)this.c).addActionListener(getEventHandler());
		}
	}

	protected void initDocument(Document comboDocument){
	  document = comboDocument;
    document.addDocumentListener(getEventHandler());
  }

	public void setComponentValue(Object managedValue)
	{
		// The managed value is handed over as a Date, so callers pass a Date or null.
		setDate((Date)Objects.cast(managedValue));
	}

	public Object getComponentValue()
	{
		Date bindingValue = getDate();
		// A missing date reads as an empty string rather than null.
		return bindingValue == null ? "" : bindingValue;
	}

	private void setDate(Date date)
	{
		JComponent c = getComponent();
		if(c instanceof DatePanel)
				((DatePanel)Objects.cast(c)).setSelectedDate(date);
		else
			((Swing_date_picker)Objects.cast(c)).setDate(date);
		}

/**
 * Empty text encodes to null; text that does not parse as yyyy-MM-dd is logged through
 * Assert.debug and also gives null.
 */
protected Object encode(String string){
  	try{
			Date d = null;
			if(!StringUtil.isEmpty(string))
				d	= DateUtil.parseDate("yyyy-MM-dd",string);

			return d;
		}catch(ParseException x){
			Assert.debug(x);
			return null;
		}
  }

  @Override
  protected String decode(Object obj){
    // The base decoding decides emptiness; only a non-empty result is replaced by the yyyy-MM-dd
    // form of the Date, so obj must then be a Date.
    String encoded = super.decode(obj);
      if(!encoded.isEmpty()){      
        return DateUtil.formatZeit("yyyy-MM-dd",(Date)Objects.cast(obj));          
      }
    return encoded;
  } 
	  
	private Date getDate()
	{
		JComponent c = getComponent();
		if(c instanceof DatePanel)
			return ((DatePanel)Objects.cast(c)).getSelectedDate();
		else
			return ((Swing_date_picker)Objects.cast(c)).getDate();
	}
}
