/*
 * Chains AbstractDocumentFilters in the order they were added. Each edit goes to the first filter,
 * each filter forwards it through getNextFilter, and the last filter applies it, so any filter
 * that declines to forward stops the edit. With no filters, edits apply directly. addFilter and
 * removeFilter keep each filter's back-reference to this composite in step with the list.
 */
package fad.swingXt.text;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class DocumentCompositeFilter extends DocumentFilter {

	private List<DocumentFilter> filters = new ArrayList<DocumentFilter>();
	
	
	
	protected DocumentFilter getNextFilter( DocumentFilter filter )
	{
		// indexOf returns -1 for an unknown filter, which fails the index check and yields null,
		// as does the last filter; with three filters, index 2 gives null.
		int index = filters.indexOf( filter );
		
		if ( index < (filters.size()-1) && index >= 0 )
		{
			return filters.get(index+1);
		}
		
		return null;
	}
	
	protected DocumentFilter getPreviousFilter( DocumentFilter filter )
	{
		int index = filters.indexOf( filter );
		
		// Returns null for the first filter or for one not in the list.
		if ( index < (filters.size()) && index > 0 )
		{
			return filters.get(index-1);
		}
		
		return null;
	}
	
	public void addFilter( AbstractDocumentFilter filter )
	{
		filter.setCompositeFilter( this );
		filters.add(filter);
	}
	
	public void removeFilter( AbstractDocumentFilter filter )
	{
		// The back-reference is cleared only if the filter was actually in the list.
		if ( filters.remove(filter) )
		{
			filter.setCompositeFilter(null);
		}
	}
	
	@Override
	public void insertString(FilterBypass fb, int offset, String string,
			AttributeSet attr) throws BadLocationException {
		DocumentFilter filter = filters.isEmpty() ? null : filters.get(0);
		if ( filter != null )
		{
			filter.insertString(fb, offset, string, attr);
		}
		else
		{
			super.insertString(fb, offset, string, attr);
		}
	}

	@Override
	public void remove(FilterBypass fb, int offset, int length)
			throws BadLocationException {
		
		DocumentFilter filter = filters.isEmpty() ? null : filters.get(0);
		if ( filter != null )
		{
			filter.remove(fb, offset, length);
		}
		else
		{
			super.remove(fb, offset, length);
		}

	}

	@Override
	public void replace(FilterBypass fb, int offset, int length, String text,
			AttributeSet attrs) throws BadLocationException {
		
		DocumentFilter filter = filters.isEmpty() ? null : filters.get(0);
		if ( filter != null )
		{
			filter.replace(fb, offset, length, text, attrs);
		}
		else
		{
			super.replace(fb, offset, length, text, attrs);
		}

	}
	
	
}
