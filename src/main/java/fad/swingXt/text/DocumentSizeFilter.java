/*
 * Caps the document length at maxCharacters: an insert or replace whose resulting length would
 * exceed the cap is refused with a beep, and any other is passed on through super. Removals use
 * the inherited behaviour.
 */
package fad.swingXt.text;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class DocumentSizeFilter extends AbstractDocumentFilter
{
	private int maxCharacters;
	
	public DocumentSizeFilter(int maxChars)
	{
		maxCharacters = maxChars;
	}
	
	@Override
	public void insertString(FilterBypass fb, int offset, String str, AttributeSet attrSet) 
		throws 
			BadLocationException
	{
		if((fb.getDocument().getLength() + str.length()) <= maxCharacters)
			super.insertString(fb, offset, str, attrSet);
		else
			Toolkit.getDefaultToolkit().beep();
	}
	
	@Override
	public void replace(FilterBypass fb, int offset, int length, String text, 
		AttributeSet attrs) throws BadLocationException
	{
		// The replaced length is subtracted first; with a cap of 5 and length 4, replacing one
		// character with "ab" gives 4 + 2 - 1 = 5 and is allowed.
		if((fb.getDocument().getLength() + text.length() - length) <= maxCharacters)
			super.replace(fb, offset, length, text, attrs);
		else
			Toolkit.getDefaultToolkit().beep();
	}
}
