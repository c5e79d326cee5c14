package fad.swingXt;

/**
 * A component whose data can be exported; the description names the export (e.g. its file).
 */
public interface DataSupport {

	String getDataSupportDescription();

	void setDataSupportDescription(String description);
}
