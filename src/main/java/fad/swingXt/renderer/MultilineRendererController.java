/*
 * Renders a cell's string value in a read-only, word-wrapping text area and grows the table row to
 * fit. The value is flattened to one line with runs of spaces collapsed. The area's minimum height
 * plus 7 pixels is then recorded per row and column in a nested vector kept as a table client
 * property, which every instance rendering that table shares. Once every recorded column of a row
 * holds a positive height, the row height becomes their maximum. The first configureContent call
 * on an instance renders the text but records no height.
 */
package fad.swingXt.renderer;

import fad.util.StringUtil;

import java.util.Collections;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.JTextArea;

public class MultilineRendererController extends AbstractRendererController<JTextArea>
{
	private String	text;
	private boolean	first	= true;

	public MultilineRendererController()
	{
		super();
	} // MultilineRendererController

	public MultilineRendererController(StringConverter converter)
	{
		super();
		setStringConverter(converter);
	} // MultilineRendererController

	@Override
	protected JTextArea createRendererComponent()
	{
		return new JTextArea();
	} // createRendererComponent

	@Override
	@SuppressWarnings("unchecked")
	protected void configureContent()
	{
		String text = getStringValue().trim();
		JTable table = (JTable) getParent();
		
		// After asSingleLine, the text is split on spaces and empty parts are dropped, so "a    b"
		// becomes "a b".
		text = StringUtil.asSingleLine(text);
		StringBuffer sb = new StringBuffer();
		for (String part : StringUtil.split(text, " "))
		{
			part = part.trim();
			
			if (part.length() > 0)
			{
				sb.append(part).append(" ");
			} // if
		} // for
		text = sb.toString().trim();
		getRendererComponent().setText(text);
		getRendererComponent().repaint();
		// The height is read after setText, so the minimum size reflects the new text; 7 pixels
		// are added as padding.
		int height = getRendererComponent().getMinimumSize().height + 7;
		Vector<Vector<Integer>> heightVector;
		// The vector is created lazily on the first cell and is then reused by every controller
		// rendering this table.
		if ((heightVector = (Vector<Vector<Integer>>) table.getClientProperty("__rowheight_sizes__")) == null)
		{
			table.putClientProperty("__rowheight_sizes__", heightVector = new Vector<Vector<Integer>>());
		} // if
		if (!first)
		{
			if (getParent() instanceof JTable)
			{
				// setSize pads with null entries, which the check below treats as not yet
				// measured.
				if (getRow() >= heightVector.size())
				{
					heightVector.setSize(getRow() + 1);
				} // if
				
				Vector<Integer> v = heightVector.get(getRow());
				if (v == null)
				{
					heightVector.set(getRow(), v = new Vector<Integer>());
				} // if
				
				if (getCol() >= v.size())
				{
					v.setSize(getCol() + 1);
				} // if
				v.set(getCol(), height);
								
				// A null or non-positive entry means some column of this row has no height yet,
				// and the row is left unchanged. For example, [40, null] keeps the current height,
				// while [40, 62] sets 62.
				boolean abort = false;
				
				for (Integer vs : v)
				{
					if (vs == null || vs <= 0)
					{
						abort = true;
						break;
					} // if
				} // for
				
				if (!abort)
				{
					Integer max = Collections.max(v);
					
					// setRowHeight is only called on a change, because it makes the table lay out
					// and repaint again, which renders this cell once more.
					if (max != table.getRowHeight(getRow()))
					{
						table.setRowHeight(getRow(), max);					
					} // if
				} // if 
			} // if
		} // if
		else
		{
			first = false;
		} // else
	} // configureContent

	public String getText()
	{
		return text;
	} // getText

	public void setText(String text)
	{
		this.text = text;
	} // setText

	@Override
	protected void configure()
	{
		super.configure();
	} // configure

	@Override
	protected void configureState()
	{
		super.configureState();
		// The area is made read-only and wraps at word boundaries, so long text grows in height
		// rather than width.
		getRendererComponent().setEditable(false);
		getRendererComponent().setWrapStyleWord(true);
		getRendererComponent().setLineWrap(true);
	} // configureState
} // MultilineRendererController
