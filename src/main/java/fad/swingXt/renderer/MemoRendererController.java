/*
 * Fills a label cell with text taken either from a template or from the cell value. A List value
 * shows as its element count. When a template text is present, parseParameters scans it for
 * markers of the form [[key]max,start,flag]. Each key is resolved against the current table row
 * and converted with the string converter of that column's own renderer, and the result is spliced
 * into the template. The filled template then goes through Swing.scale_px before it is set on the
 * label.
 */
package fad.swingXt.renderer;

import fad.lang.Types;
import fad.swingXt.Swing;
import fad.swingXt.Swing_table;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Meta_data;
import fad.swingXt.table.INDefaultColumnModel;
import fad.swingXt.table.Swing_table_column;
import fad.util.Assert;
import fad.util.StringUtil;

import fusion.lang.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.table.TableCellRenderer;

public class MemoRendererController extends LabelRendererController
{
	@Override
	public String getStringValue()
	{
		// A List value renders as its size, so a three-element list shows "3" and none of its
		// elements.
		if (getValue() instanceof List)
			return String.valueOf(((List<?>) getValue()).size());

		return super.getStringValue();
	}

	@Override
	protected void configureContent()
	{
		// A set template takes precedence over the cell value; the plain string value is used only
		// when no template is present.
		if (getText() != null)
		{
			String text = Swing.scale_px(parseParameters(getText(), this));
			getRendererComponent().setText(text);
		} // if text
		else
		{
			getRendererComponent().setText(getStringValue());
		} // else
	}

	/**
	 * Ersetzt Platzhalter der Form [[schluessel]max,start,anfang] durch die
	 * Werte der aktuellen Zeile.
	 * 
	 * @param text
	 * @param controller
	 * @return der Text mit ersetzten Platzhaltern
	 */
	public static String parseParameters(String text, AbstractRendererController<?> controller)
	{
		Data_model model = controller.getComponentAdapter().getDataModel();

		// The groups are non-greedy and DOTALL is set, so "[[note]20,1,1]" yields key "note" and
		// parameters "20,1,1", and a marker may span line breaks.
		Matcher m = Pattern.compile("\\[\\[(.*?)\\](.*?)\\]", Pattern.DOTALL).matcher(text);
		StringBuffer sb = new StringBuffer();
		String replaceTo = "";
		// start and beginning live outside the loop, so a marker that omits them inherits the
		// values of the previous marker instead of falling back to 1 and false.
		int start = 1;
		boolean beginning = false;
		try
		{
			while (m.find())
			{
				replaceTo = "";
				String key = m.group(1);
				String[] values = m.group(2).split(",");
				// The first parameter is always read; a max of 0 or less means the converted text
				// is not cut.
				int max = Types.decodeInt(values[0]);
				if (values.length > 1)
					start = Types.decodeInt(values[1]);
				if (values.length > 2)
					beginning = values[2].equals("1");
				// Keys naming TextColor or HyperlinkColor bypass the data model and are resolved
				// by parseColor.
				if (StringUtil.contains(key, true, "TextColor", "HyperlinkColor"))
				{
					replaceTo = parseColor(controller, key);
				} // if
				else
				{
					Meta_data data = model.getMetaData(key);
					if (data != null)
					{
						// The text parameter is reused as the result holder; the matcher already
						// holds the template. If the component is not a Swing_table, or the
						// column's renderer is not a TableRendererAdapter, text stays null and the
						// marker is replaced by an empty string.
						text = null;
						if (controller.getComponentAdapter().getComponent() instanceof Swing_table)
						{
							Swing_table table = (Swing_table) controller.getComponentAdapter().getComponent();
							Swing_table_column column = ((INDefaultColumnModel) table.getColumnModel()).getINtableColumn(key);
							if (column == null)
							{
								// Skipping appendReplacement leaves this marker in the output
								// verbatim, because the next appendReplacement or appendTail
								// copies it as ordinary text.
								continue;
							} // if
							int col = column.getModelIndex();
							// The renderer's row is a view index, so it is converted before
							// reading the model, which sorting or filtering may order differently.
							int row = table.convertRowIndexToModel(controller.getRow());
							Object value = table.getModel().getValueAt(row, col);
							// For a list, beginning selects the first element; otherwise the rest
							// are joined with spaces. For example, ["Title","a","b"] gives "Title"
							// or "a b", and an empty list gives "Neue Notiz" or "".
							if (value instanceof ArrayList)
							{
								ArrayList list = (ArrayList<?>) value;
								if (list.isEmpty())
								{
									value = beginning ? "Neue Notiz" : "";
								} // if
								else
								{
									value = beginning ? list.getFirst() : Strings.join(list.subList(1, list.size()), " ");
								} // else
							} // if

							// The renderer is looked up for the view row and this column, so the
							// same converter that paints the column also formats the placeholder.
							TableCellRenderer tcr = table.getCellRenderer(controller.getRow(), column);

							if (tcr instanceof TableRendererAdapter)
							{
								RendererController controller2 = ((TableRendererAdapter) tcr).controller;
								if (controller2 instanceof LabelRendererController)
								{
									StringConverter conv = ((LabelRendererController) controller2).getStringConverter();
									text = conv.getStringValue(value);
									// cutText receives start and max from the marker, and the
									// result is trimmed.
									if (max > 0)
										text = StringUtil.cutText(text, start, max).trim();
								} // if
								else
								{
									// Non-label renderers read the value again from the data model
									// and encode it with the meta data's converter, so the list
									// handling above does not apply to them.
									value = model.getValueAt(key, table.convertRowIndexToModel(controller.getRow()));
									text = data.getConverter().encode(data.getEncodeFormat(), value);
								} // else
							} // if
						} // if
						replaceTo = text;
					} // if
				} // else
				// quoteReplacement keeps $ and \ in cell text literal, and a null result becomes
				// an empty string.
				m.appendReplacement(sb, Matcher.quoteReplacement(Strings.nullToEmpty(replaceTo)));
			} // while
		} // try
		catch (StringIndexOutOfBoundsException ex)
		{
			// The exception ends the scan early: markers already handled stay replaced, while the
			// current marker and any later ones are copied unchanged by appendTail.
			Assert.debug(ex);
		} // catch
		m.appendTail(sb);
		// Empty div pairs that contain no tag are collapsed to self-closing form, so "<div></div>"
		// becomes "<div />".
		return sb.toString().replaceAll("<div([^<]*)></div>", "<div $1/>");
	} // parseParameters
} // MemoRendererController
