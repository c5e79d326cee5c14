package fad.swingXt.table;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.PdfDataSupport;
import fad.swingXt.Swing_table;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Meta_data;
import fad.util.Assert;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implementation of PdfDataSupport for table components.
 * <p/>
 * This implementation uses the meta-data of a list-display-component to get the
 * captions and the formatting for the output of the data.
 */
public class TablePdfDataSupport extends TableDataSupport implements PdfDataSupport {

	/**
	 * Maps display-hint alignments to the values PdfPCell.setHorizontalAlignment takes; 0, 1 and 2
	 * match Element.ALIGN_LEFT, ALIGN_CENTER and ALIGN_RIGHT. An alignment with no entry stays
	 * left in the cell loop.
	 */
	private Map<Meta_data.DisplayHint.Align, Integer> mdAlignments =
		new HashMap<Meta_data.DisplayHint.Align, Integer>() {
			{
				put(Meta_data.DisplayHint.Align.LEFT, 0);
				put(Meta_data.DisplayHint.Align.CENTER, 1);
				put(Meta_data.DisplayHint.Align.RIGHT, 2);
			}
		};

	/**
	 * Standard java constructor.
	 *
	 * @param swing_table Swing-table ui-component with data and meta-data for this support-class
	 *                    to work with
	 */
	public TablePdfDataSupport(Swing_table swing_table) {
		super(swing_table);
	}

	/**
	 * Creates a PDF out of the visible data of the current list-data in the
	 * component.
	 *
	 * @return bytes containing a PDF-document
	 */
	@Override
	public byte[] toPdf() {
		List<Meta_data> visibleColumns = chooseColumns();
		// With no column chosen no dialog opens and null is returned, so callers must handle a
		// null result.
		if (visibleColumns.size() > 0) {
			TableOutputTask task = new TableOutputTask(this, visibleColumns);
			new Progress_dialog(task).show();
			// The cast expects the task to hand back the byte array built by toPdf(List).
			return (byte[]) task.getResult();
		} else {
			return null;
		}
	}

	/**
	 * Implementation for the PDF-output. This method is called as a background-job
	 * from <code>toPdf()</code> and uses the methods of the <code>Data_model</code>
	 * to retrieve information about row-count and data values. Also meta-data are
	 * used to determine header-captions and alignments for the output
	 * of data-values.
	 *
	 * @param visibleColumns Columns (with the meta-data instances describing a column)
	 *                       to output in the pdf.
	 * @return bytes containing a PDF-document
	 */
	protected byte[] toPdf(List<Meta_data> visibleColumns) {
		// This is a column count per block, not a paper size. With 19 columns the blocks are 0-7,
		// 8-15 and 16-18, each starting on its own page.
		int pageSize = 8;
		int maxCols = visibleColumns.size();
		if (maxCols == 0) return null;

		Data_model model = (Data_model) getComponent().getModel();

		/* Warten bis evtl. ein vorherige LoadJob fertig ist, da ansonsten die Daten
		 * unter Umständen nicht genug oft im Model vorhanden sind. */
		if (!await_loading(model))
			return null;

		ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
		try {
			// Landscape A4 with 25 pt margins on every side.
			Document document = new Document(PageSize.A4.rotate(), 25f, 25f, 25f, 25f);
			PdfWriter writer = PdfWriter.getInstance(document, baoStream);
			// Must be registered before open() so that onOpenDocument creates the page-total
			// template and the font used by the footer.
			writer.setPageEvent(new PageXofY());

			// Metadata is set before open() so it goes into the document info.
			document.addAuthor("Sample Vendor GmbH");
			document.addCreationDate();
			document.addTitle(getDataSupportDescription());

			document.open();

			/* Column-blocks: at most pageSize columns per page */
			for (int firstCol = 0; firstCol < maxCols; firstCol += pageSize) {
				// lastCol is exclusive. With 19 columns, the block starting at 16 ends at 19 and
				// holds 3 columns.
				int lastCol = Math.min(firstCol + pageSize, maxCols);
				int numCols = lastCol - firstCol;
				List<Meta_data> currColumns = visibleColumns.subList(firstCol, lastCol);

				PdfPTable pdfTable = new PdfPTable(numCols);
				pdfTable.setWidthPercentage(100f);
				pdfTable.setHorizontalAlignment(Element.ALIGN_LEFT);
				// The description line and the caption line both repeat at the top of every page
				// that one block runs onto.
				pdfTable.setHeaderRows(2);

				Font f = FontFactory.getFont("Helvetica", 10f, Font.ITALIC, Color.BLACK);
				Paragraph para = new Paragraph(getDataSupportDescription(), f);
				PdfPCell headerCell = new PdfPCell(para);
				headerCell.setColspan(numCols);
				headerCell.setBorder(0);
				headerCell.setPadding(3f);
				pdfTable.addCell(headerCell);

				/* Columns-Headers */
				f = FontFactory.getFont("Helvetica", 8f, Font.BOLD, Color.BLACK);
				for (Meta_data currMd : currColumns) {
					String caption = currMd.getCaption();

					para = new Paragraph(caption, f);
					PdfPCell cell = new PdfPCell(para);
					cell.setBorder(0);
					cell.setBackgroundColor(new Color(221, 221, 221));
					cell.setPadding(3f);
					pdfTable.addCell(cell);
				}

				/* Row-Loop */
				Color bgColor = null;

				f = FontFactory.getFont("Helvetica", 8f, Font.NORMAL, Color.BLACK);
				// Row count and index come from the view, so sorting and filtering apply. Every
				// column block loops over all rows.
				for (int i = 0; i < getComponent().getRowCount(); i++) {
					/* Farbwechsel */
					if (i % 2 == 1) {
						bgColor = new Color(238, 238, 238);
					} else {
						bgColor = new Color(255, 255, 255);
					}

					/* Column-Loop */
					Object dataVal = null;
					for (Meta_data currMd : currColumns) {
						/* da man den Model-Zugriff nicht mehr nur auf Strings beschränken
						* möchte, wird immer der Index der Row im Model bestimmt und
						* dann via der anderen getValueAt()-Methode gearbeitet. */
						int modelRow = getComponent().convertRowIndexToModel(i);
						dataVal = model.getValueAt(currMd.getName(), modelRow);

						/* Darstellungswert berechnen, nach Bedarf encodieren */
						String stringFormat = null;
						// A null value gives an empty cell. An exception from the converter leaves
						// stringFormat null, which triggers the fallback below.
						if (dataVal != null) {
							try {
								stringFormat = currMd.getConverter().encode(currMd.getEncodeFormat().toString(), dataVal);
							} catch (Exception e) {
							}
						} else {
							stringFormat = "";
						}
						/* Bei Problemen wird ein Text genommen. */
						if (stringFormat == null) {
							try {
								// A String value is shown as is. Any other type fails the cast and
								// ends as an empty cell.
								stringFormat = (String) dataVal;
							} catch (Exception e) {
								stringFormat = "";
							}
						}
						int horizontalAlignment = Element.ALIGN_LEFT;
						Meta_data.DisplayHint.Align hAlign = currMd.getDisplayHint().halign;
						// A null or unmapped halign keeps the left default.
						Integer pdfAlign = mdAlignments.get(hAlign);
						if (pdfAlign != null) horizontalAlignment = pdfAlign.intValue();
						para = new Paragraph(stringFormat, f);
						PdfPCell cell = new PdfPCell(para);
						cell.setBorder(0);
						cell.setBackgroundColor(bgColor);
						cell.setPadding(3f);
						cell.setHorizontalAlignment(horizontalAlignment);
						pdfTable.addCell(cell);
					}
				}

				// Each block is its own table. A new page follows every block except the last.
				document.add(pdfTable);

				/* Eventuell noch eine neue Seite */
				if (lastCol < maxCols) document.newPage();
			}

			document.close();

		} catch (Exception e) {
			// Any exception goes to Assert.debug, and the bytes written so far are still returned,
			// possibly not a complete PDF.
			Assert.debug(e);
		}
		return baoStream.toByteArray();
	}

	/**
	 * Footer on every page: creation time on the left, signature centred, and "Seite X von " on
	 * the right, followed by the page total drawn into a template once the document closes.
	 */
	private class PageXofY extends PdfPageEventHelper {
		// we will put the final number of pages in a template
		protected PdfTemplate total;
		// this is the BaseFont we are going to use for the footer
		protected BaseFont helv;

		protected int FontSize = 6;

		/**
		 * @see com.lowagie.text.pdf.PdfPageEventHelper#onOpenDocument(com.lowagie.text.pdf.PdfWriter, com.lowagie.text.Document)
		 */
		@Override
		public void onOpenDocument(PdfWriter writer, Document document) {
			// The total page count is unknown until close, so each page only places this template
			// and it is filled in onCloseDocument.
			total = writer.getDirectContent().createTemplate(100, 100);
			total.setBoundingBox(new Rectangle(-20, -20, 100, 100));
			try {
				// Non-embedded Helvetica with CP1252 encoding. A checked failure is wrapped in
				// ExceptionConverter because this override cannot throw it.
				helv = BaseFont.createFont("Helvetica", BaseFont.CP1252, false);
			} catch (Exception e) {
				throw new ExceptionConverter(e);
			}
		}

		/**
		 * @see com.lowagie.text.pdf.PdfPageEventHelper#onEndPage(com.lowagie.text.pdf.PdfWriter, com.lowagie.text.Document)
		 */
		@Override
		public void onEndPage(PdfWriter writer, Document document) {
			PdfContentByte cb = writer.getDirectContent();
			cb.saveState();

			/* wann wurde das Dokument erzeugt */
			String time = DateFormat
				.getDateTimeInstance(
					DateFormat.MEDIUM,
					DateFormat.SHORT,
					Locale.GERMANY)
				.format(new Date());

			String signature = "Powered by Sample Vendor";

			String text = "Seite " + writer.getPageNumber() + " von ";

			float textBase = document.bottom() - 10;

			float fltTextWidth = helv.getWidthPoint(signature, FontSize);
			float fltVersionWidth = helv.getWidthPoint(text, FontSize);

			cb.beginText();

			cb.setFontAndSize(helv, FontSize);
			// Reserves the width of "000" for the page total, so up to three digits fit before the
			// right margin.
			float fltAdditional = helv.getWidthPoint("000", FontSize);
			cb.setTextMatrix(document.left(), textBase);
			cb.showText(time);

			// Centres the signature between the margins: left + (right - left - width) / 2.
			cb.setTextMatrix(((document.right() - document.left() - fltTextWidth) / 2) + document.left(), textBase);
			cb.showText(signature);

			cb.setTextMatrix(document.right() - fltVersionWidth - fltAdditional, textBase);
			cb.showText(text);

			cb.endText();
			cb.addTemplate(total, document.right() - fltAdditional, textBase);

			cb.restoreState();
		}

		/**
		 * @see com.lowagie.text.pdf.PdfPageEventHelper#onCloseDocument(com.lowagie.text.pdf.PdfWriter, com.lowagie.text.Document)
		 */
		@Override
		public void onCloseDocument(PdfWriter writer, Document document) {
			total.beginText();
			total.setFontAndSize(helv, FontSize);
			total.setTextMatrix(0.0F, 0.0F);
			// At close the page number is already one past the last page. With 3 pages it reads 4,
			// and 3 is printed.
			total.showText(String.valueOf(writer.getPageNumber() - 1));
			total.endText();
		}

	}

}
