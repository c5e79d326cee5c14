package fad.swingXt.table;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Assume;
import org.junit.Test;

import fad.swingXt.Swing_table;
import fad.swingXt.binding.data.Array_table_data_model;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Data_model_loader;
import fad.swingXt.binding.data.Data_model_to_table_model_adapter;
import fad.swingXt.binding.data.Meta_data;
import galteza.container.Array_table;

/**
 * The exports of a table write what its data model holds: a header of the captions, then one
 * line (row) per record in the table's order.
 */
public class Table_export_test {

	/** A table model like the program's fixture models: rows filled from a loaded table. */
	private static class Contacts_model extends Array_table_data_model<String, String, String> {
		Contacts_model() {
			addField(Meta_data.create("name", "name", "Name"));
			addField(Meta_data.create("city", "city", "Ort"));
			Array_table<String, String, String> t = new Array_table<String, String, String>();
			t.set("r1", "name", "M\u00fcller");
			t.set("r1", "city", "Bonn");
			t.set("r2", "name", "Say \"hi\"");
			t.set("r2", "city", "K\u00f6ln");
			insert(t);
		}

		@Override
		public Data_model_loader create_loader() {
			return null;
		}
	}

	/** A loader as the fixture models have (Fixture_file_loader): it reads the rows, then puts them into the model. */
	private static class Contacts_loader extends Data_model_loader {
		private boolean loaded;

		@Override
		protected void loadMetaData(Data_model model) {
		}

		@Override
		protected void readData(Data_model model) {
			scheduleLoad(model, true);
		}

		@Override
		public boolean isLoaded() {
			return loaded;
		}

		@Override
		protected void load_data_finished(Data_model model) {
			loaded = true;
			loadData(model);
		}

		@Override
		protected void loadData(Data_model model) {
			Array_table<String, String, String> t = new Array_table<String, String, String>();
			t.set("r1", "name", "Schulz");
			t.set("r1", "city", "Halle");
			((Contacts_model) model).insert(t);
		}
	}

	/** A table needs a display (e.g. xvfb-run with HEADLESS=false); headless the tests are skipped. */
	private static Swing_table table(Contacts_model model) {
		Assume.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		return new Swing_table(new Data_model_to_table_model_adapter(model));
	}

	@Test
	public void csv_export_writes_the_records() {
		Contacts_model model = new Contacts_model();
		TableCsvDataSupport csv = new TableCsvDataSupport(table(model));
		String nl = System.getProperty("line.separator");
		String text = csv.toCsv(model.getMetaDataList().stream().map(m -> (Meta_data) m).toList(), ';', '"');
		assertEquals("\"Name\";\"Ort\"" + nl
				+ "\"M\u00fcller\";\"Bonn\"" + nl
				+ "\"Say \"\"hi\"\"\";\"K\u00f6ln\"" + nl, text);
	}

	/// a model its loader filled on the calling thread (as the web requests load the reference data) is exported at once
	@Test(timeout = 10000)
	public void csv_export_of_a_model_loaded_on_the_calling_thread() {
		Contacts_model model = new Contacts_model();
		Data_model_loader loader = model.loader(new Contacts_loader());
		loader.setAsynchronLoadingEnabled(false);
		loader.start_loading(model);
		TableCsvDataSupport csv = new TableCsvDataSupport(table(model));
		String nl = System.getProperty("line.separator");
		String text = csv.toCsv(model.getMetaDataList().stream().map(m -> (Meta_data) m).toList(), ';', '"');
		assertEquals("\"Name\";\"Ort\"" + nl + "\"Schulz\";\"Halle\"" + nl, text);
	}

	@Test
	public void xls_export_writes_the_records() {
		Contacts_model model = new Contacts_model();
		TableXlsDataSupport xls = new TableXlsDataSupport(table(model));
		xls.setDataSupportDescription("Kontakte");
		List<Meta_data> columns = model.getMetaDataList().stream().map(m -> (Meta_data) m).toList();
		HSSFWorkbook book = xls.toXls(columns);
		HSSFSheet sheet = book.getSheet("Kontakte");
		assertEquals("Name", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("Ort", sheet.getRow(0).getCell(1).getStringCellValue());
		assertEquals("M\u00fcller", sheet.getRow(1).getCell(0).getStringCellValue());
		assertEquals("K\u00f6ln", sheet.getRow(2).getCell(1).getStringCellValue());
		assertEquals(2, sheet.getLastRowNum());
	}

	/// a list of a few thousand records exports whole (the spreadsheet format holds at most 4000 styles)
	@Test
	public void xls_export_of_a_long_list() {
		Contacts_model model = new Contacts_model();
		Array_table<String, String, String> t = new Array_table<String, String, String>();
		for (int i = 0; i < 2500; i++) {
			t.set("r" + i, "name", "Name " + i);
			t.set("r" + i, "city", "Ort " + i);
		}
		model.insert(t);
		TableXlsDataSupport xls = new TableXlsDataSupport(table(model));
		xls.setDataSupportDescription("Kontakte");
		HSSFWorkbook book = xls.toXls(model.getMetaDataList().stream().map(m -> (Meta_data) m).toList());
		assertEquals(2500, book.getSheet("Kontakte").getLastRowNum());
	}
}
