/*
 * Stamps text, QR codes and images onto the pages of a PDF template, placed by a completion XML
 * document. render saves the managed document as source, lets preRender turn it into the
 * completion XML with the completion stylesheet, and then calls renderCompletion. renderCompletion
 * picks the template: the underlay file, an inline data URL, or a paper looked up by path through
 * IMA_printing. It then draws each page's matching elements over the template with a PdfStamper
 * and returns a temporary PDF. Both completion and source must be set before '#' placeholders can
 * be numbered by getDynamicIdForSignature.
 */
package net.evvemex.ima.types;

import appKit.download.Download_Exception;
import appKit.download.Download_task;

import com.google.zxing.WriterException;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import de.zendavio.util.Assert;

import fad.lang.Types;
import fad.util.PdfUtil;
import fad.util.io.Files;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import galteza.io.Virtual_file;

import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_stylesheet;
import managed_data.Managed_ui_document;
import managed_data.print.AbstractFormatter;
import managed_data.print.IDAPrintException;
import managed_data.print.Printing;

import net.evvemex.ima.gui.action.IMA_printing;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.XmlDocument;

public class CompletionFormatter extends AbstractFormatter {

    /**
     * Completion XML read by renderCompletion, query and toXml; it stays null until render runs or
     * the second constructor supplies it, and dereferencing it before then throws a
     * NullPointerException.
     */
    public XmlDocument completion;
    /**
     * Page count of the template last stamped, set inside renderCompletion.
     */
    public int pageCount;
    /**
     * Managed document whose Documents list getDynamicIdForSignature sums page counts from; render
     * assigns it before stamping.
     */
    public Managed_document source;

    /**
     * The underlay is the template PDF, and when it is set renderCompletion ignores the template
     * attribute of the completion XML.
     */
    public CompletionFormatter(String name, File underlay) {
	super(name, underlay);
	}

    /**
     * With a null underlay, renderCompletion resolves the template from the template attribute of
     * /completion.
     */
    public CompletionFormatter(String name, XmlDocument completion) {
	super(name, null);
	this.completion = completion;
	}

    public Managed_document getSource() {
	return source;
	}

	public List<XML_node> query(String xpath) {
		return completion.xpath(xpath);
	}

    public int getPageCount() {
    	return pageCount;
    	}

    @Deprecated
    public void setSource(Managed_document source) {
    	this.source = source;
    	}

    public String toXml() {
    	return completion.serialize();
    	}

    @Override
    protected XmlDocument preRender(Managed_ui_document document, Printing printing) throws Exception {
	document.fireMessage("PDF-Erzeugung wird vorbereitet", Level.INFO);

	File completion = getCompletion();
	Managed_document mn_document = document.getMNDocument();
	Map<String,Object> parameters = new HashMap<String,Object>();
	parameters.putAll((Map) printing.getParameters());
	parameters.put("formatter", getName());

	return mn_document.transform(new Managed_stylesheet(completion),
				    mn_document.getURIResolver(),
				    mn_document.getOutputResolver(), parameters);
	}

    /**
     * Writes the decoded bytes to a temporary file so the PDF reader can open the inline template
     * like any other file.
     */
    private File decodeDataUrl(String path) throws IOException {
	DataUrl url = new DataUrl(path);
	byte[] contents = url.getContents();
	File f = Files.createTempFile("evvemex", "completion-data-url)");
	Files.write(contents, f);
	return f;
	}

	/**
	 * Returns a new temporary PDF and updates pageCount; the template file itself is only read.
	 */
	public File renderCompletion(Printing printing) throws DocumentException, IOException, Paper.Paper_not_found_error, WriterException, Managed_exception, IDAPrintException, Download_Exception {
    	File dst = getTempFile("pdf");
		File src = getUnderlay();

		// The template attribute is consulted only when no underlay was given.
		if ( src == null ) {
			XML_element template = completion.xpath_elem("/completion");
			if(template == null) {
				throw new RuntimeException("No completion found in document");
			}         
			String path = template.attr_val("template");
			// An empty template attribute stops rendering with a message asking the user to update
			// the tariff data.
			if(path.equals("")) {
				Assert.debug("path attribute is empty on template: "+template.serialize());
				throw new IllegalArgumentException("Dokument konnte nicht erzeugt werden aufgrund fehlender Tarifstandsinformationen. Tarifstände müssen aktualisiert werden! (Hauptmenü > Software > Updates > Tarifversion aktualisieren)");
			}            
			// A path whose first four characters are "data" is decoded inline; any other path is
			// looked up as a paper.
			if ( "data".equals(path.substring(0, 4)) )
				src = decodeDataUrl(path);
			else
				try {
				// This branch requires printing to be an IMA_printing, otherwise the cast throws
				// ClassCastException.
				IMA_printing imaPrinting= (IMA_printing)printing;
				src = imaPrinting.paper_by_path(path);
				}
				catch(Paper.Paper_not_found_error e) {
					Paper paper = e.paper();
					paper.download().download();
					if(paper.available()){
						paper.file();
					}
					throw new Paper.Paper_not_found_error(paper);
				}
			} 

		log.fine("complete document " + src.getAbsolutePath());

		PdfReader reader = PdfUtil.allocPdfReader(src);
		FileOutputStream out = null;
		try {
		pageCount = reader.getNumberOfPages();
		out = new FileOutputStream(dst);
		PdfStamper  stamper = new PdfStamper(reader, out);

		// One Helvetica font in CP1252 encoding is created once and shared by every text element
		// on every page.
		BaseFont bf = BaseFont.createFont("Helvetica", BaseFont.CP1252, BaseFont.EMBEDDED);

		// i is zero-based while stamper pages are one-based, hence getOverContent(i + 1).
		for ( int i=0; i < pageCount; i+=1) {
	    	PdfContentByte cb = stamper.getOverContent(i+1);

			cb.beginText();
			// Despite its name this holds the page's position counted from the end as a negative
			// number: with 5 pages, i = 4 gives "-1" and i = 0 gives "-5".
			String positiveNumber = "-" + (pageCount - i);
			// Selects the children of page elements that have no source or this formatter's
			// source, and whose number is the one-based page, the from-end value or 'all'; page 2
			// of 3 matches '2', '-2' and 'all'.
			String XPATH = "/completion/page[(not(@source) or @source='formatter:" + getName() + "') " +
						  "and(" +
						  "   @number='" + (i + 1) + "' or " +
						  "   @number='" + positiveNumber + "' or " +
						  "   @number='all'" +
						  ")]/*";
			List<XML_node> elements = completion.xpath(XPATH);
			// millimetres to PDF points
		    float dpi = (float) (72. / 25.4);
			for(int j=0;j<elements.size();j++) { 
				XML_element elem = (XML_element) elements.get(j);
				String left = elem.attr_val("left");
				String right = elem.attr_val("right");
				String bottom = elem.attr_val("bottom");

				// vertical positions are given in mm from the top of a 295 mm page
				if ("QR".equals(elem.getName())) {
					// Defaults are a length of 29 passed to createQrImage and a printed size of 18
					// mm; the attributes override them.
					int length = 29;
					if (!elem.attr_val("length").equals("")) {
						length = Integer.parseInt(elem.attr_val("length"));
						}
					int imgLenghtMM = 18;
					if (!elem.attr_val("imgLength").equals("")) {
						imgLenghtMM = Integer.parseInt(elem.attr_val("imgLength"));
						}
					String nr = elem.attr_val("nr");
					// An nr of '#' is replaced by the derived two-digit id for this page.
					if("#".equals(nr)) {
						nr = getDynamicIdForSignature(i);
						}

					String data = elem.attr_val("message")+nr;
					// The text block is closed around addImage and reopened, because the loop
					// otherwise stays in text mode and the final endText expects an open block.
					cb.endText();
					// Vertical positions are mm measured up from the bottom: bottom = 20 gives
					// (295 - 20) * 2.835, about 779.5 points.
					cb.addImage( QRFormatter.createQrImage(data,length), (int)(imgLenghtMM *dpi),0,0, (int)(imgLenghtMM * dpi), Float.valueOf(left) * dpi, (295f - Float.valueOf(bottom)) * dpi);
					cb.beginText();

				} else if ( "text".equals(elem.getName()) ) {
					String fs = elem.attr_val("fontsize");
					Color col = Types.decodeColor(elem.attr_val("color"));
					// Font size defaults to 10 points, and a colour that decodes to null falls
					// back to black.
					int fontSize = !fs.equals("") ? Integer.valueOf(fs) : 10;

					String data = elem.text();
					// Every '#' in the text is replaced by the same page id.
					if (data.contains("#")){
						data = data.replace("#", getDynamicIdForSignature(i));
						}
					if(col != null) {
						cb.setColorFill(col);
						}
					else {
						cb.setColorFill(Color.BLACK);
						}

					// Left and bottom together place the text's start at x; otherwise right and
					// bottom place its right edge at x; text with neither pair is not drawn.
					if ( ! "".equals(left)  && ! "".equals(bottom) ) { //align Left
						float x = Float.valueOf(left) * dpi;
						float y = (295f - Float.valueOf(bottom)) * dpi;
						cb.setFontAndSize(bf, fontSize);
						cb.setTextMatrix(x, y);
						cb.showText(data);
						}
					else if ( ! "".equals(right) && ! "".equals(bottom)) { // align Right
						float x = Float.valueOf(right) * dpi;
						float y = (295f - Float.valueOf(bottom)) * dpi;
						cb.setFontAndSize(bf, fontSize);
						cb.setTextMatrix(x, y);
						cb.showTextAligned(PdfContentByte.ALIGN_RIGHT, data, x, y, 0);

					}
				}

				else if ("img".equals(elem.getName())) {
					// Missing or non-numeric left, bottom, maxwidth or maxheight throw
					// NumberFormatException, which aborts the whole render.
					int imgLeft = Integer.parseInt(elem.attr_val("left"));
					int imgBottom = Integer.parseInt(elem.attr_val("bottom"));
					int maxwidth = Integer.parseInt(elem.attr_val("maxwidth"));
					int maxheight = Integer.parseInt(elem.attr_val("maxheight"));
					String file = elem.attr_val("file");
					String base64 = null;
					// With a file attribute, a virtual path is first resolved to its physical
					// file. The bytes are stored back on the element as base64 and the file
					// attribute is removed, so the element carries the image itself from then on.
					if(file != "") {
						Virtual_file imageFile = new Virtual_file(file);
						if(imageFile.exists()) {
							file = imageFile.to_physical_file().to_file().getAbsolutePath();
							}
						FileInputStream fis;
						try {
							File f = new File(file);
							fis = new FileInputStream(f);
							DataInputStream dis = new DataInputStream(fis);
							byte[] bdata = new byte[fis.available()];
							dis.read(bdata);
							base64 = Base64.getEncoder().encodeToString(bdata); 
							fis.close();
							elem.attr_val("base64",base64);
							elem.remove_attr("file");
							} 
						catch (Exception e) {
							Assert.debug(e);
							}
						} 
					else {
						base64 = elem.attr_val("base64");
						}
					Image importedPage = null;
					cb.endText();
					try {
						importedPage = Image.getInstance(Base64.getDecoder().decode(base64));
						// maxwidth and maxheight act as millimetres: a 400x100 image fitted to
						// 40x20 scales to 40x10 and is drawn at about 113.4 by 28.3 points.
						importedPage.scaleToFit(maxwidth, maxheight);
						cb.addImage(importedPage, importedPage.getScaledWidth() * dpi, 0,0,importedPage.getScaledHeight() * dpi, (float) imgLeft * dpi, (295-imgBottom) * dpi);
						} 
					catch (Exception e) {
						Assert.debug(e);
						}
					cb.beginText();
					}
				}

			cb.endText();
			}

		// Closing the stamper writes the stamped PDF, so it must come before the stream is closed
		// in finally.
		stamper.close();		
		}
		finally {
			if (out != null) out.close();
			reader.close();
		}
		return dst;
		}
    
    /**
     * Runs the task synchronously, then resets its text and description to the normal printing
     * labels.
     */
    private Download_task download(Download_task download) {
    	download.setAsynchronousEnabled(false);
    	download.setText("Drucken (fehlendes Dokument wird heruntergeladen)");
    	download.execute();
    	download.setText("Drucken");
    	download.setDescription("PDF-Dokumente werden erzeugt");
    	return download;
    	}


	/**
	 * Id is the count of QR elements with a fixed nr, plus the pages attributes of source
	 * Documents whose source matches an 'all' page of another formatter, plus the page index i,
	 * padded to two digits; 2 + 3 + i = 1 gives "06".
	 */
	private String getDynamicIdForSignature(int i) {
		int count = Integer.parseInt( completion.xpath_text("count(//QR[@nr!='#'])") );
		List<XML_node> selectedXmlNodes = completion.xpath("//page[@number='all' and @source!='formatter:"+getName()+"']/@source");
		StringBuilder builder = new StringBuilder();
		for ( XML_node sourceAttr : selectedXmlNodes ) {
			// A comma precedes every quoted source except the first, building a list such as
			// 'a','b'.
			if (selectedXmlNodes.indexOf(sourceAttr)!=0) {
				builder.append(","); 
				}
			builder.append("'");
			builder.append(sourceAttr.text()); 
			builder.append("'");
			}
		String sources = builder.toString();
		// source must already be set, since its Documents entries supply the page sum.
		count+= Integer.parseInt( source.xpath_val( "sum(/*/Documents//Document[@source=("+sources+")]/@pages)") ); // This one counts only the specified source elements
		count = count + i;
		if(count < 10) {
			return "0" + count;
			}
		else {
			return Integer.toString(count);
			}
		}

	/**
	 * Order matters: source is stored first, then preRender fills completion, and only then can
	 * renderCompletion number placeholders.
	 */
	@Override
	public File render(Managed_ui_document document, Printing printing) throws Exception  {
		    document.fireMessage("PDF-Dokument wird erzeugt", Level.INFO);
            source = document.getMNDocument();
            completion = preRender(document, printing);

            try {
                return renderCompletion(printing);
                }
            catch (Paper.Paper_not_found_error e) {
                throw e;
                }
	}
    
} // CompletionFormatter
