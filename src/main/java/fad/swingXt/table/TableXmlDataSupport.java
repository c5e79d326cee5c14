package fad.swingXt.table;

import fad.app.impl.dialog.Progress_dialog;
import fad.lang.Entities;
import fad.swingXt.Swing_table;
import fad.swingXt.XmlDataSupport;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Meta_data;

import java.util.List;

/**
 * Implementation of XmlDataSupport for table components.
 * <p/>
 * This implementation uses the meta-data of a list-display-component to get the
 * captions and the formatting for the output of the data.
 */
public class TableXmlDataSupport extends TableDataSupport implements XmlDataSupport {

	/**
	 * Standard java constructor.
	 *
	 * @param swing_table Swing-table ui-component with data and meta-data for this support-class
	 *                    to work with
	 */
	public TableXmlDataSupport(Swing_table swing_table) {
		super(swing_table);
	}

	/**
	 * Creates a Xml out of the visible data of the current list-data in the
	 * component.
	 *
	 * @return string containing an Xml
	 */
	@Override
	public String toXml() {
		List<Meta_data> visibleColumns = chooseColumns();
		// With no column chosen no dialog opens and null is returned, so callers must handle null.
		if (visibleColumns.size() > 0) {
			TableOutputTask task = new TableOutputTask(this, visibleColumns);
			new Progress_dialog(task).show();
			return (String) task.getResult();
		} else {
			return null;
		}
	}

	/**
	 * Implementation for the Xml-output. This method is called as a background-job
	 * from <code>toXml()</code> and uses the methods of the <code>Data_model</code>
	 * to retrieve information about row-count and data values. Also meta-data are
	 * used to determine header-captions and the formatting of data-values.
	 *
	 * @param visibleColumns Columns (with the meta-data instances describing a column)
	 *                       to output in the xml.
	 * @return a string containing the xml.
	 */
	protected String toXml(List<Meta_data> visibleColumns) {
		int maxCols = visibleColumns.size();
		if (maxCols == 0) return null;
		// Builds
		// <table><description/><header><row><col/>…</row></header><body><row><col/>…</row>…</body></table>
		// with no XML declaration.
		StringBuilder buffer = new StringBuilder();

		Data_model model = (Data_model) getComponent().getModel();

		/* Warten bis evtl. ein vorherige LoadJob fertig ist, da ansonsten die Daten
		 * unter Umständen nicht genug oft im Model vorhanden sind. */
		if (!await_loading(model))
			return null;
		int rowCount = getComponent().getRowCount();

		/* ---------- Header laden ------------------------------------------------------------ */

		buffer.append("<table>");
		buffer.append("<description>");
		/* <string> codieren wegen evtl. vorhandenen Sonderzeichen */
		buffer.append(Entities.XML.escape(getDataSupportDescription()));
		buffer.append("</description>");
		buffer.append("<header>");
		buffer.append("<row>");
		for (Meta_data tcf : visibleColumns) {
			String name = tcf.getName();
			String title = tcf.getCaption();
			buffer.append("<col>");
			/* <string> codieren wegen evtl. vorhandenen Sonderzeichen */
			buffer.append(Entities.XML.escape(title));
			buffer.append("</col>");
		}
		buffer.append("</row>");
		buffer.append("</header>");

		/* ---------- Rows laden -------------------------------------------------------------- */
		buffer.append("<body>");
		// Rows follow view order, so sorting and filtering apply, and each value is read from the
		// matching model row.
		for (int row = 0; row < rowCount; row++) {
			buffer.append("<row>");

			// ueber die Meta-Data loopen, damit man auch die anderen
			// Parameter der Columns, wie Aligment und Format kommt
			Object dataVal = null;
			for (Meta_data tcf : visibleColumns) {
				/* da man den Model-Zugriff nicht mehr nur auf Strings beschränken
				* möchte, wird immer der Index der Row im Model bestimmt und
				* dann via der anderen getValueAt()-Methode gearbeitet. */
				int modelRow = getComponent().convertRowIndexToModel(row);
				dataVal = model.getValueAt(tcf.getName(), modelRow);

				// Darstellungswert berechnen, nach Bedarf encodieren
				String stringFormat = null;
				// A null value gives an empty col. A RuntimeException from the converter leaves
				// stringFormat null for the fallback below.
				if (dataVal != null) {
					try {
						stringFormat =
							tcf
								.getConverter()
								.encode(tcf.getEncodeFormat().toString(), dataVal);
					} catch (RuntimeException e) {
						//Ignorieren, da sich das Object (String) selbst darstellen
						//möchte, ist eben nicht möglich, deshalb wird es verschluckt.
					}
				} else {
					stringFormat = "";
				}

				// Bei Problemen wird ein Text genommen.
				if (stringFormat == null) {
					try {
						// A String value is used as is. Any other type fails the cast and ends as
						// an empty col.
						stringFormat = (String) dataVal;
					} catch (Exception e) {
						stringFormat = "";
					}
				}

				buffer.append("<col>");
				// Every column always gets one col element, even when empty, so positions line up
				// with the header. The text is escaped for special characters.
				buffer.append(Entities.XML.escape(stringFormat));
				buffer.append("</col>");
			}
			buffer.append("</row>");
		}
		buffer.append("</body>");
		buffer.append("</table>");

		return buffer.toString();
	}

}
