/*
 * Exports the table's rows as CSV text. The public toCsv takes the columns from chooseColumns,
 * runs a TableOutputTask in a Progress_dialog and returns the task's result as a String. The
 * protected toCsv builds that text: one quoted header line of captions, then one line per view
 * row, each value read from the model by column name. Either method returns null when there are no
 * columns, and the builder also does when loading does not finish.
 */
package fad.swingXt.table;

import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.CsvDataSupport;
import fad.swingXt.Swing_table;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Meta_data;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TableCsvDataSupport extends TableDataSupport implements
		CsvDataSupport {
	public TableCsvDataSupport(Swing_table component){
		super(component);
	}
	public String toCsv(char separator,char quote) {
		List<Meta_data> columns = chooseColumns();
		if(columns.size()>0){
			TableOutputTask task=new TableOutputTask(this,columns,separator,quote);
			Progress_dialog dialog = new Progress_dialog(task);
			dialog.show();
			return (String)task.getResult();
		}
		else return null;
	}
	protected String toCsv(java.util.List<Meta_data> columns,char separator, char quote){
		int width = columns.size();
		if (width == 0) {
			return null;
		}
		Data_model model=(Data_model) getComponent().getModel();
		// Stops with null if await_loading reports that the model did not finish loading.
		if(!await_loading(model))//wait till loading
			return null;
		int height = getComponent().getRowCount();
		StringBuilder result = new StringBuilder();
		int index=0;
		for (Iterator<Meta_data> iterator=columns.iterator();iterator.hasNext();) {
			Meta_data mt=iterator.next();
			String mod_name=mt.getName();
			String caption =mt.getCaption();
			// Doubles each quote inside the caption, so with quote '"' the caption a"b is written
			// as "a""b".
			caption=caption.replaceAll(
					Pattern.quote(String.valueOf(quote)),
					Matcher.quoteReplacement(String.valueOf(quote)
							+ String.valueOf(quote)));	
			// Puts a separator before every field except the first in the line.
			if (0 < index++)
				result.append(separator);
			result
				.append(quote)
				.append(caption)
				.append(quote);
		}
		// Ends lines with the platform's line separator, so output differs between systems.
		result.append(System.getProperty("line.separator"));
		for (int row = 0; row < height; row++) {
			index = 0;
			for (Iterator<Meta_data> iterator=columns.iterator();iterator.hasNext();) {
				Meta_data mt=iterator.next();
				
				// Converts the view row to a model row, so a sorted or filtered table is exported
				// in its displayed order.
				int row_index = getComponent().convertRowIndexToModel(
						row);
				Object value=model.getValueAt(mt.getName(), row_index);
				String cellValue="";
				if(value!=null){
					try{
						// If the converter throws or returns null, falls back to casting the value
						// to String; a non-String value then exports as an empty cell.
						cellValue=mt.getConverter().encode(mt.getEncodeFormat().toString(),value);
					}catch(Exception ex){cellValue=null;}
					if(cellValue==null){
						try
						{
							cellValue = (String) (value);
						}
						catch(Exception ex){cellValue="";}
					}
				}
				else cellValue="";			
				cellValue = cellValue.replaceAll(
						Pattern.quote(String.valueOf(quote)),
						Matcher.quoteReplacement(String.valueOf(quote)
								+ String.valueOf(quote)));
				if (0 < index++)
					result.append(separator);
				result.append(quote)
						.append(cellValue)
						.append(quote);
			}
			result.append(System.getProperty("line.separator"));
		}
		return result.toString();
	}

}
