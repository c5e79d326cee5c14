package fad.swingXt;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/** Exports the component's data as an Excel workbook; null when there is nothing to export. */
public interface XlsDataSupport extends DataSupport {

	HSSFWorkbook toXls();
}
