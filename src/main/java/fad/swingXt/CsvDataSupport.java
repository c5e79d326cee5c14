package fad.swingXt;

/**
 * Exports the component's data as CSV text with the separator and quote characters; null when
 * there is nothing to export.
 */
public interface CsvDataSupport extends DataSupport {

	String toCsv(char separator, char quote);
}
