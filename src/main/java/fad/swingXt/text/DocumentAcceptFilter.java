/*
 * Lets an insert or replacement through only if every character is in acceptedChars, otherwise
 * beeps. Letters are first converted to one case when the accepted letters are all of that case.
 * For the float sets, at most one decimal point is allowed in the document. Once
 * setNegativeAccepted(true) is called, a single minus sign is allowed, and only at the start.
 * Approved edits go to super, and so on to the next filter in a composite.
 */
package fad.swingXt.text;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A DocumentFilter that only lets through the accepted characters,
 * converting letters to the accepted case.
 */
public class DocumentAcceptFilter extends AbstractDocumentFilter {

	protected enum Case
	{
		LOWER,
		UPPER,
		MIXED;
	}
	
	/**
	 * readable chars
	 */
	public final static String UPPERCASE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	public final static String LOWERCASE = "abcdefghijklmnopqrstuvwxyz";
	public final static String ALPHA = LOWERCASE+UPPERCASE;
	public final static String NUMERIC = "0123456789";
	public final static String FLOAT = NUMERIC+".";
	public final static String ALPHA_NUMERIC = ALPHA + NUMERIC;

	/**
	 * True only after setNegativeAccepted(true) on a NUMERIC, FLOAT or ALPHA_NUMERIC filter;
	 * enables the minus-sign rule in handle.
	 */
	private boolean negativeAccepted;
	
	protected String acceptedChars;
	/**
	 * Stays null when acceptedChars holds no cased letters, so convert leaves the text unchanged.
	 */
	protected Case acceptedCase = null; 

	public DocumentAcceptFilter() {
		this( ALPHA_NUMERIC );
	}
	
	/**
	 * @param acceptedChars the characters allowed in the document
	 */
	public DocumentAcceptFilter(String acceptedChars) {
		this.acceptedChars = acceptedChars;
		
		Case test = null;
		
		for ( char ch : acceptedChars.toCharArray() )
		{
			if ( Character.isLetter( ch ) )
			{
				Case caze = getCase(ch);
				
				// The first letter whose case differs makes the set MIXED and ends the scan; for
				// ALPHA_NUMERIC, 'a' gives LOWER, then 'A' gives MIXED.
				if ( acceptedCase != null && acceptedCase != caze )
				{
					acceptedCase = Case.MIXED;
					return;
				}
				
				acceptedCase = caze;
			}
		}
	}
	
	private Case getCase( char ch )
	{
		if ( Character.isUpperCase( ch ) )
		{
			return Case.UPPER;
		}
		
		if ( Character.isLowerCase( ch ) )
		{
			return Case.LOWER;
		}
		
		return null;
	}
	
	private String convert( String string )
	{
		// Only a single-case set converts; with UPPERCASE plus NUMERIC, typed "ab1" becomes "AB1"
		// before the character check.
		if ( acceptedCase == Case.UPPER)
		{
			return string.toUpperCase();
		}
		else if ( acceptedCase == Case.LOWER)
		{
			return string.toLowerCase();
		}
		
		return string;
	}
	
	
	private boolean isCharSupported(char ch)
	{
		return acceptedChars.indexOf(ch) >= 0;
	}
	
	/**
	 * This is here to stop the user from entering disallowed values with
	 * copy/paste.
	 */
	@Override
	public void replace(FilterBypass fb, int offset, int length, String text,
			AttributeSet attrs) throws BadLocationException {
		
		// A null text is a pure deletion, which cannot add disallowed characters, so it skips
		// conversion and checks.
		if ( text == null )
		{
			super.replace(fb, offset, length, text, attrs);
			return;
		}
		
		text = convert(text);
		
		if(handle(fb,offset,length,text,attrs)){
			super.replace(fb, offset, length, text, attrs);
		} else {
			Toolkit.getDefaultToolkit().beep();
		}
	}
	
	private boolean handle( FilterBypass fb, int offset, String text, AttributeSet attrs ) throws BadLocationException
	{
		return handle( fb, offset, 0, text, attrs );
	}
	
	private boolean handle( FilterBypass fb, int offset, int length, String text, AttributeSet attrs ) throws BadLocationException
	{
		String doc = fb.getDocument().getText( 0, fb.getDocument().getLength() );
		// rest is the document with the replaced range cut out; for "1.5", replacing offset 1
		// length 1 with "." leaves rest "15" and passes, while inserting "." at offset 3 leaves
		// rest "1.5" and fails.
		String rest = doc.substring( 0, offset ) + doc.substring( offset + length );
		
		for ( int i = 0; i < text.length(); ++ i )
		{
			if ( !isCharSupported( text.charAt(i) ) )
			{
				return false;
			}
		}
		
		// only one decimal point is allowed in a float document
		if ( ( acceptedChars.equals(FLOAT) || 
			   ( acceptedChars.equals(FLOAT+"-") && negativeAccepted )
			 ) && 
			 text.indexOf( "." ) != -1 && 
			 ( rest.indexOf(".") != -1 ) 
		   )
		{
			return false;
		}
		
		// a minus sign is only allowed at the very start
		if ( negativeAccepted && 
			 text.indexOf( "-" ) != -1 && 
			 !(text.indexOf("-")==0&&offset==0&&text.lastIndexOf("-")==0&&rest.indexOf("-")==-1) 
		   )
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * This is here to stop the user from entering disallowed values with
	 * typing.
	 */
	@Override
	public void insertString(FilterBypass fb, int offset, String string,
		AttributeSet attr) throws BadLocationException {
		
		string = convert(string);
		
		// A typed insert is checked as a replacement of zero characters.
		if(handle(fb, offset, string, attr)){
			super.insertString(fb, offset, string, attr);
		} else {
			Toolkit.getDefaultToolkit().beep();
		}
	}
	
	public void setNegativeAccepted( boolean accept )
	{
		// Only these exact sets qualify; once "-" is appended the set no longer matches, so later
		// calls, including false, change nothing.
		if ( acceptedChars.equals(NUMERIC) || acceptedChars.equals(FLOAT) || acceptedChars.equals(ALPHA_NUMERIC) )
		{
			negativeAccepted = accept;
			if ( accept )
			{
				acceptedChars += "-";
			}
		}
	}
}
