package fad.swingXt.table;

import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.Swing_table;
import fad.swingXt.XlsDataSupport;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Meta_data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Implementation of XlsDataSupport for table components.
 * <p/>
 * This implementation uses the meta-data of a list-display-component to get the
 * captions and the formatting for the output of the data.
 */
public class TableXlsDataSupport extends TableDataSupport implements XlsDataSupport {

	/**
	 * Maps display-hint alignments to HSSFCellStyle constants. An alignment with no entry stays
	 * left in the cell loop.
	 */
	private Map<Meta_data.DisplayHint.Align, Short> mdAlignments =
		new HashMap<Meta_data.DisplayHint.Align, Short>() {
			{
				put(Meta_data.DisplayHint.Align.LEFT, HSSFCellStyle.ALIGN_LEFT);
				put(Meta_data.DisplayHint.Align.CENTER, HSSFCellStyle.ALIGN_CENTER);
				put(Meta_data.DisplayHint.Align.RIGHT, HSSFCellStyle.ALIGN_RIGHT);
			}
		};

	/**
	 * Standard java constructor.
	 *
	 * @param swing_table Swing-table ui-component with data and meta-data for this support-class
	 *                    to work with
	 */
	public TableXlsDataSupport(Swing_table swing_table) {
		super(swing_table);
	}

	/**
	 * Creates an Xls-file out of the visible data of the current list-data in the
	 * component.
	 *
	 * @return workbook containing an Xls-document
	 */
	@Override
	public HSSFWorkbook toXls() {
		List<Meta_data> visibleColumns = chooseColumns();
		// With no column chosen no dialog opens and null is returned, so callers must handle null.
		if (visibleColumns.size() > 0) {
			TableOutputTask task = new TableOutputTask(this, visibleColumns);
			new Progress_dialog(task).show();
			return (HSSFWorkbook) task.getResult();
		} else {
			return null;
		}
	}

	/**
	 * Implementation for the Xls-output. This method is called as a background-job
	 * from <code>toXls()</code> and uses the methods of the <code>Data_model</code>
	 * to retrieve information about row-count and data values. Also meta-data are
	 * used to determine header-captions and alignments for the output
	 * of data-values.
	 *
	 * @param visibleColumns Columns (with the meta-data instances describing a column)
	 *                       to output in the xls.
	 * @return workbook containing a Xls-document
	 */
	protected HSSFWorkbook toXls(List<Meta_data> visibleColumns) {
		int maxCols = visibleColumns.size();

		if (maxCols == 0) return null;

		Data_model model = (Data_model) getComponent().getModel();

		/* Warten bis evtl. ein vorherige LoadJob fertig ist, da ansonsten die Daten
		 * unter Umständen nicht genug oft im Model vorhanden sind. */
		if (!await_loading(model))
			return null;
		int rowCount = getComponent().getRowCount();

		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet(getDataSupportDescription());

		HSSFCellStyle csHeader = wb.createCellStyle();
		csHeader.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
		csHeader.setFillForegroundColor((short) 23);

		HSSFCellStyle csRowOdd = wb.createCellStyle();
		csRowOdd.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
		csRowOdd.setFillForegroundColor((short) 55);

		HSSFCellStyle csRowEven = wb.createCellStyle();
		csRowEven.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
		csRowEven.setFillForegroundColor((short) 22);

		/* ---------- Header laden -------------------------------- */
		HSSFRow headerRow = sheet.createRow(0);

		// Captions fill sheet row 0, one cell per visible column in list order.
		int col = 0;

		for (Meta_data tcf : visibleColumns) {
			String title = tcf.getCaption();

			HSSFCell headerCell = headerRow.createCell(col++);
			headerCell.setCellType(HSSFCell.CELL_TYPE_STRING);
			headerCell.setCellStyle(csHeader);
			headerCell.setCellValue(title);
		}

		/* ---------- Rows laden ---------------------------------- */
		Map<Integer, HSSFCellStyle> rowStyles = new HashMap<Integer, HSSFCellStyle>();

		for (int row = 0; row < rowCount; row++) {
			// Data starts one sheet row lower because row 0 holds the captions: view row 0 goes to
			// sheet row 1.
			HSSFRow currRow = sheet.createRow(row + 1);
			col = 0;

			// ueber die Meta-Data loopen, damit man auch die anderen
			// Parameter der Columns, wie Aligment und Format kommt
			Object dataVal = null;
			for (Meta_data tcf : visibleColumns) {
				int modelRow = getComponent().convertRowIndexToModel(row);
				dataVal = model.getValueAt(tcf.getName(), modelRow);

				// Darstellungswert berechnen, nach Bedarf encodieren
				String stringFormat = null;
				// A null value gives an empty cell. A RuntimeException from the converter leaves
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
						// an empty cell.
						stringFormat = (String) dataVal;
					} catch (Exception e) {
						stringFormat = "";
					}
				}

				short alignment = HSSFCellStyle.ALIGN_LEFT;

				Meta_data.DisplayHint.Align hAlign = tcf.getDisplayHint().halign;

				Short xlsAlign = mdAlignments.get(hAlign);
				if (xlsAlign != null) alignment = xlsAlign;

				HSSFCell rowCell = currRow.createCell(col++);
				// Every cell is a string cell, so numbers and dates arrive as text in their
				// encoded format.
				rowCell.setCellType(HSSFCell.CELL_TYPE_STRING);

				/* Farbwechsel und Aligment */
				int styleKey = alignment * 2 + row % 2;
				HSSFCellStyle curCS = rowStyles.get(styleKey);
				// One style per parity and alignment takes its alignment without changing the shared row
				// styles. Parity follows view rows, so the first data row uses the even style.
				if (curCS == null) {
					curCS = wb.createCellStyle();
					if (row % 2 == 0) {
						curCS.cloneStyleFrom(csRowEven);
					} else {
						curCS.cloneStyleFrom(csRowOdd);
					}
					curCS.setAlignment(alignment);
					rowStyles.put(styleKey, curCS);
				}

				rowCell.setCellStyle(curCS);

				rowCell.setCellValue(stringFormat);
			}
		}

		/* Die Spalten-Breite wird automatisch angepasst */
		try {
			// Sizes every exported column. A failure is only printed, and the workbook is still
			// returned.
			for (short i = 0; i < maxCols; i++) {
				sheet.autoSizeColumn(i);
			}
		} catch (Exception e) {
			System.out.println(e);
		}

		// Freezes the caption row so it stays visible while scrolling.
		sheet.createFreezePane(0, 1);

		return wb;
	}

}
