/*
 * Fills the AcroForm fields of a PDF template from a completion XML document and flattens them
 * into page content. render runs preRender, which transforms the managed document with the
 * completion stylesheet, and then passes the result to the static renderCompletion.
 * renderCompletion resolves the template, sets each listed field, prints every form field to
 * standard output, writes and deletes a temporary FDF, and returns the filled PDF. main is a
 * standalone tool that replaces an image in every PDF of a directory.
 */
package net.evvemex.ima.types;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.FdfWriter;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import fad.util.PdfUtil;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import managed_data.Managed_document;
import managed_data.Managed_stylesheet;
import managed_data.Managed_ui_document;
import managed_data.print.AbstractFormatter;
import managed_data.print.Printing;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.XmlDocument;

public class FdfFormatter
	extends AbstractFormatter {

	/**
	 * Holds the completion XML produced by the last render call.
	 */
	public XmlDocument completion = null;

	public FdfFormatter(String name,
			File completion) {
		super(name, completion);
	}

	@Override
	protected XmlDocument preRender(Managed_ui_document document, Printing printing) throws Exception {
		document.fireMessage("PDF-Erzeugung wird vorbereitet", Level.INFO);

		File completion = getCompletion();

		Managed_document mn_document = document.getMNDocument();

		// The document's own transform(true) runs before the stylesheet transform. Printing
		// parameters are passed as they are, with no formatter entry added.
		mn_document.transform(true);

		return mn_document.transform(new Managed_stylesheet(completion), mn_document.getURIResolver(),
				mn_document.getOutputResolver(), printing.getParameters());
	}

	/**
	 * Returns null, without error, when the template attribute is empty; otherwise it returns a
	 * temporary PDF.
	 */
	public static File renderCompletion(XmlDocument completion)
			throws Exception {

		File dest = getTempFile("pdf");
		String source = completion.xpath_elem("/completion").attr_val("template");

		if (source.equals(""))
			return null;

		// The template is looked up in three steps: Paper.file, then ./dokumente/<template>.pdf,
		// then the paper registry, which throws when the paper is unknown or unavailable.
		File src = Paper.file(source);

		log.fine("complete document " + src.getAbsolutePath());
		if (!src.exists()) {
			log.fine("paper " + src.getAbsolutePath() + " not found.");
			src = new File("./dokumente/" + source + ".pdf");

		}
		// Fehlt das Dokument weiterhin, wird ein Paper_not_found_error geworfen,
		// sofern das Paper unbekannt oder nicht verfügbar ist.
		if (!src.exists()) {
			Paper paper = Paper.paper_by_path(source);
			if ( paper == null )
				throw new Paper.Paper_not_found_error(source);

			if ( ! paper.available() )
				throw new Paper.Paper_not_found_error(paper);
		}
		PdfReader reader = new PdfReader(src.getAbsolutePath());
		PdfStamper stamp = new PdfStamper(reader, new FileOutputStream(dest));
		// Flattening turns the filled fields into fixed page content.
		stamp.setFormFlattening(true);
		AcroFields fields = stamp.getAcroFields();
		List<XML_node> eles = completion.xpath("/completion/field");
		for (int i = 0; i < eles.size(); i++) {
			String name = ((XML_element) eles.get(i)).attr_val("name");
			String value = eles.get(i).text();
			// Each field element sets the value of the form field with the same name, so a
			// repeated name ends with the last value.
			fields.setField(name, value);
			}

		// Lists every form field and its current value on standard output.
		HashMap<String, AcroFields.Item> dict = fields.getFields();
		System.out.println("##########################");
		System.out.println("found fields in pdf: " + dict.size());
		Iterator<String> keyiterator = dict.keySet().iterator();
		String k;
		while (keyiterator.hasNext()) {
			k = keyiterator.next();
			String v = fields.getField(k);
			System.out.println("field name: " + k + " value: " + v);
			}
		System.out.println("##########################");
		// The FDF goes to a temporary file that is deleted once the stamper has closed.
		FdfWriter wri = new FdfWriter();
		wri.setFields(fields);
		wri.setFile(src.getAbsolutePath());
		File fdf = getTempFile("fdf");
		wri.writeTo(new FileOutputStream(fdf));

		// Closing the stamper writes the filled PDF to dest.
		stamp.close();
		reader.close();
		fdf.delete();
		return dest;
		}

	@Override
	public File render(Managed_ui_document document, Printing printing) throws Exception {
		document.fireMessage("PDF-Dokument wird erzeugt", Level.INFO);
		completion = preRender(document, printing);

		try {
			return renderCompletion(completion);
			}
		catch (Paper.Paper_not_found_error paper_not_found_error) {
			log.fine("paper " + paper_not_found_error.path() + " not found.");
			throw paper_not_found_error;
		}
	}

	/**
	 * For each PDF in the folder, writes a ".sign.pdf" copy with an image replaced by sign.png at
	 * 522 by 136.
	 */
	public static void main(String[] args) throws Throwable {

		try {
			File dirSignPdf = new File("/Users/user/Downloads/signatur/");

			File sign = new File(dirSignPdf, "sign.png"); // Die Signaturdatei, die in das PDF-Dokument eingefügt werden muss

			Iterator<File> it = FileUtils.iterateFiles(dirSignPdf, new SuffixFileFilter(".pdf"), null);

			while (it.hasNext()) {
				File currPdf = it.next();
				File newPdf = new File( currPdf.getParentFile(), currPdf.getName().replace(".pdf", ".sign.pdf"));
				PdfUtil.replace_img_in_pdf(currPdf.getAbsolutePath(), newPdf.getAbsolutePath(), sign.getAbsolutePath(), new Dimension(522, 136));
				}
			} 
		catch (Exception e1) {
		   }
	}
}
