package fad.swingXt;

/** Exports the component's data as a PDF document; null when there is nothing to export. */
public interface PdfDataSupport extends DataSupport {

	byte[] toPdf();
}
