/*
 * Base document filter that, once registered in a DocumentCompositeFilter, hands each insert,
 * remove and replace to the filter after itself in the composite's list. Only the last filter, or
 * one outside any composite, applies the edit through DocumentFilter's default behaviour. A
 * subclass that checks an edit and then calls super therefore passes approved edits down the
 * chain, and stops the chain by not calling super.
 */
package fad.swingXt.text;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public abstract class AbstractDocumentFilter extends DocumentFilter {

	
	/**
	 * Set and cleared by DocumentCompositeFilter.addFilter and removeFilter; null means the filter
	 * works on its own.
	 */
	private DocumentCompositeFilter composite;
	
	public void setCompositeFilter( DocumentCompositeFilter composite )
	{
		this.composite = composite;
	}
	
	public DocumentCompositeFilter getCompositeFilter()
	{
		return composite;
	}
	
	@Override
	public void insertString(FilterBypass fb, int offset, String string,
			AttributeSet attr) throws BadLocationException {

		if ( composite != null )
		{
			// getNextFilter yields null for the last filter or one not in the list, so control
			// falls through to the default edit below.
			DocumentFilter next = composite.getNextFilter(this);
			if ( next != null )
			{
				next.insertString(fb, offset, string, attr);
				return;
			}
		}
		
		super.insertString(fb, offset, string, attr);
	}

	@Override
	public void remove(FilterBypass fb, int offset, int length)
			throws BadLocationException {

		if ( composite != null )
		{
			DocumentFilter next = composite.getNextFilter(this);
			if ( next != null )
			{
				next.remove(fb, offset, length);
				return;
			}
		}
		
		super.remove(fb, offset, length);
	}

	@Override
	public void replace(FilterBypass fb, int offset, int length, String text,
			AttributeSet attrs) throws BadLocationException {
		if ( composite != null )
		{
			DocumentFilter next = composite.getNextFilter(this);
			if ( next != null )
			{
				next.replace(fb, offset, length, text, attrs);
				return;
			}
		}
		
		super.replace(fb, offset, length, text, attrs);
	}
	
}
