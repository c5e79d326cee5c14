package fad.swingXt;

import fad.util.Money;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Text field for money values.<br>
 * While the field has the focus, only digits and "," are accepted.<br><br>
 * 
 * So every input will make the money var change.<br>
 * <br><br>
 * 
 * NOTE: HOW PLACEHOLDER WORKS:<br>
 * 
 * setText changes the text in this component.<br>
 * Normally this makes the placeholder NOT to be displayed.<br>
 * BUT we listen to the text change via a DocumentListener, so the placeholder <br>
 * WILL be displayed if the above condition is true.<br>
 *
 */
public class Swing_money_field extends Swing_textfield
{
	/**
	 * German format: "," is the decimal mark and "." groups thousands, e.g. "1.234,5" parses to
	 * 1234.5.
	 */
	private static NumberFormat format = NumberFormat.getInstance(Locale.GERMANY);
	
    /**
     * Changed in place on every edit, so the object returned by money() follows the text.
     */
    private Money  money       = new Money();
    private boolean edit_mode = false; //it is true, if the field has currently the focus   
    
    /**
     * creates a new Swing_money_field
     */
    public Swing_money_field() {
        init();
    }
    
    public Swing_money_field(int columns) {        
        super(columns);
        
        init();
    }
    
    private final void init() { 
        install_event_listeners();
    }
    
    public Money money() {
        return money;
    }
    
    /**
     * Null clears the text but keeps the previous Money object.
     */
    public Swing_money_field money(Money m)            
    {
        /* if the money is null, we'll show "" */
        if(null == m)
        {        
            setText("");
            // Must come after setText: clearing the text fires on_document_change, which sets
            // is_empty to false.
            is_empty(true);
            return this;
        }
        
        money = m;
        is_empty(false);
        // Called after money is replaced, so the parse on this change writes into m; while
        // focused, NumberDocument strips every character of m.toString() except digits and ",".
        setText(m.toString());        
        return this; 
    }
    
    private Boolean is_empty = true;
    /**
     * if is_empty == true, no money value has been set
     * 
     * @return 
     */
    public Boolean is_empty() { return is_empty; }
    private void is_empty(boolean is_empty) { this.is_empty = is_empty; }
    
    ///////////////////////////////////////////////////////////////////////////
    //  MoneyField specific event listeners                                    //
    ///////////////////////////////////////////////////////////////////////////        
    private void on_document_change()
    {        
        /*
        we should not react on change-events, when the change is occured, because
        we want to change the text of this component in this event-handler :)
        */
        if(((NumberDocument)getDocument()).silently) return;
        
        /* 
        we need a short trip off the reaction of the Document because we want to   
        change the text of the document :) 
        */
        ((NumberDocument)getDocument()).silently = true;
        
        // Parsing reads the longest valid prefix, e.g. "12,5x" gives 12.5.
        try 
        {
			money.setValue(format.parse(getText()).doubleValue());			
			is_empty(false);
		} 
        catch (ParseException e) 
        {
        	/* this is the wrong input */
        	money.setValue(0.0);
        	// Empty or unparseable text counts as 0 and still marks the field as not empty.
        	is_empty(false);
		}
        
        /* turn reactions of the document on again :) */
        ((NumberDocument)getDocument()).silently = false;
    }        
    ///////////////////////////////////////////////////////////////////////////  
    
    
    ///////////////////////////////////////////////////////////////////////////
    // overrides to only allow numerical input
    ///////////////////////////////////////////////////////////////////////////        
    @Override
    protected Document createDefaultModel() {
        // NumberDocument becomes the document this field is built with, so every insert passes its
        // filter.
        return new NumberDocument();
    }
    
    /**
     * Each notification first reparses the text, so money is current before any listener runs;
     * while silently is set, listeners get no notification at all.
     */
    protected class NumberDocument extends PlainDocument
    {
        private boolean silently = false;
        
        @Override
        protected void fireChangedUpdate(DocumentEvent e) {
            if(!silently)
            {
                on_document_change();
                super.fireChangedUpdate(e);
            }
        }

        @Override
        protected void fireInsertUpdate(DocumentEvent e) {
            if(!silently)
            {
                on_document_change();
                super.fireInsertUpdate(e);
            }
        }

        @Override
        protected void fireRemoveUpdate(DocumentEvent e) {
            if(!silently)
            {
                on_document_change();
                super.fireRemoveUpdate(e);
            }

        }

        @Override
        protected void fireUndoableEditUpdate(UndoableEditEvent e) {            
            if(!silently)
            {
                // A single edit also fires this undoable notification, so the text is parsed once
                // more.
                on_document_change();
                super.fireUndoableEditUpdate(e);
            }
        }         
        
        @Override
        public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException
        {            
            if(null == str) return ;
            
            char[] chars = str.toCharArray();
                        
            StringBuffer sb = new StringBuffer();
            
            for(int i = 0; i < chars.length; i++)
            {
            	// Filtering applies only while focused; text set while unfocused is inserted
            	// unchanged. Example: typing "1.234,56" while focused gives "1234,56".
            	if(edit_mode)
            	{
            		/* if the char is a number or comma-sign, add it */
            		if(Character.isDigit(chars[i]) || chars[i] == ',') 
            		     sb.append(chars[i]);                        
            	}
            	else
            	{
            		sb.append(chars[i]);
            	}
            }
            
            super.insertString(offset, sb.toString() , attr);                  
        }
        
        
    }
    
    private final void install_event_listeners()
    {
    	addFocusListener(event_handler);
    	getDocument().addDocumentListener(event_handler);
    }
    
    /**
     * Initialized before the constructor body calls init, so it is non-null when installed.
     */
    private final Event_handler event_handler = new Event_handler();
    private class Event_handler implements FocusListener,DocumentListener
    {
    	@Override
		public void focusGained(FocusEvent e) 
    	{			
			edit_mode = true;
			
			// While focused, the placeholder shows the text of a new Money; focus loss clears it.
			setPlaceholderText(new Money().toString());
		}

		@Override
		public void focusLost(FocusEvent e) 
		{			
			edit_mode = false;
			
			setPlaceholderText("");
		}
		
		@Override
		public void insertUpdate(DocumentEvent e) {						
		}

		@Override
		public void removeUpdate(DocumentEvent e) 
		{			
			// Repainting on removal lets the placeholder show again once the text is gone.
			repaint(); /* so placeholder will appear again when the text disappears */
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
		}//do nothing	
    }
    ///////////////////////////////////////////////////////////////////////////
    
    @Override
    public void setPlaceholderText(String placeholder) 
    {        	    	
    	/* remove old document listener */
    	if(getPlaceholder() != null)
    	{
    		// Removing the old placeholder listener keeps at most one placeholder attached to the
    		// document.
    		this.getDocument().removeDocumentListener(getPlaceholder());
    	}
    	
        setPlaceholder (new Placeholder_text(placeholder, this));            
        
        /* setup document listener so we can determine when there is a text inside it */
        this.getDocument().addDocumentListener(getPlaceholder());
    }
    
    
    public static void main(String [] args)
    {
    	Swing.dispatch_to_edt( () -> {
    		Swing.swing_initialize();
    		
    		var frame = new Swing_frame();
	        
	        var mf = new Swing_money_field();
	        mf.setHorizontalAlignment(RIGHT);
	        
	        /* demo */
	        var tf = new Swing_textfield();
	        
	        var bl = new BoxLayout(frame.getContentPane(), BoxLayout.Y_AXIS);
	        frame.getContentPane().setLayout(bl);
	        frame.getContentPane().add(mf);
	        frame.getContentPane().add(tf);
	        frame.setSize(new Dimension(640, 480));
	        frame.setVisible(true);
    	});        
    }
}
