/*
 * Stamps QR codes and caption text onto the pages of a PDF, driven by a completion XML built by
 * transforming the source document with the completion stylesheet. renderQRZusatz opens the PDF,
 * looks up the settings for each page in that XML, draws the caption and the QR image on the page
 * overlay and writes the result to a temporary file. Captions and payloads containing # get a
 * running id computed from QR counts, page totals of other documents and the page index. Rendering
 * needs the three-argument constructor, which sets the source and the stylesheet; render() only
 * returns null.
 */
package net.evvemex.ima.types;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import fad.util.Assert;
import fad.util.PdfUtil;
import fad.xml.dom.Document;
import fad.xml.dom.Element;
import fad.xml.dom.Node;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import managed_data.Managed_document;
import managed_data.Managed_stylesheet;
import managed_data.Managed_ui_document;
import managed_data.print.AbstractFormatter;
import managed_data.print.Printing;

import ixrerix.XmlDocument;

public class QRFormatter extends AbstractFormatter {

  /**
   * Transformed into the completion XML and queried for page totals; set only by the
   * three-argument constructor, so it is null after the two-argument one.
   */
  private Managed_document            source;
  private File                        completion;
  /**
   * Page count of the last PDF passed to renderQRZusatz.
   */
  public int pageCount;

  /**
   * Chain formatter constructor.
   * @param name of the formatter
   * @param formatter template
   */
  public QRFormatter(final String name, final File formatter) {
    super(name, formatter);
  }
  
  public QRFormatter(final String name, final File completion, final Managed_document source) {
    super(name, null);
    this.completion = completion;
    this.source = source;
  }

  /**
   * Not used by this formatter; always returns null.
   * @param md document
   * @param printing options for rendering
   * @return null
   */
  @Override
  public File render(Managed_ui_document md, Printing printing) throws Exception{
    return null;
  }
  
  /**
   * Encodes the text as a QR_CODE BitMatrix at qr_length by qr_length and paints it at 60 pixels
   * per cell. Pixel (x, y) copies cell (x / 60 + 3, y / 60 + 3), black when set; with qr_length 29
   * the image is (29 - 6) * 60 = 1380 pixels square and reads cells 3 to 25.
   */
  public static Image createQrImage(final String qr_text, final int qr_length) throws WriterException, BadElementException, IOException {

    final int qr_pixelscaling = 60;
    int qr_imageSize = ( qr_length - 6 ) * qr_pixelscaling; // leaves out a border of 3 modules on each side
    
    final QRCodeWriter qr_writer = new QRCodeWriter();
    final BitMatrix bit_matrix = qr_writer.encode(qr_text,
        BarcodeFormat.QR_CODE, qr_length, qr_length);
    
    final BufferedImage qr_image = new BufferedImage(qr_imageSize, qr_imageSize,
        BufferedImage.TYPE_BYTE_BINARY);
    
    for (int x = 0; x < qr_imageSize; x++) {
        for (int y = 0; y < qr_imageSize; y++) {
          int color = (bit_matrix.get(x / qr_pixelscaling + 3, y / qr_pixelscaling + 3) ? 0xff000000
                        : 0xffffffff);
          qr_image.setRGB(x, y, color);
        }
    }

    return Image.getInstance(qr_image, null);
  }
  
  
  /**
   * Set the QRcodes from the completion XML.
   * 
   * @param source_pdf pdf to stamp
   * @param params parameters for the completion transformation
   * @return stamped temporary pdf, or null if a page has no QR entry
   * @throws Exception
   */
  public File renderQRZusatz(final File source_pdf, Map<Object,Object> params) throws Exception {
	  
    Document completionDocument = getCompletionXML(params);
    File tempFile = getTempFile("pdf");
    PdfReader pdfReader = PdfUtil.allocPdfReader(source_pdf);
    pageCount = pdfReader.getNumberOfPages();
    
    FileOutputStream out = null;
    PdfStamper stamper = null;
    try {
    out = new FileOutputStream(tempFile);
    stamper = new PdfStamper(pdfReader, out);
    
    // Alle Seiten durchgehen, alle QR setzen...
    for (int i = 0; i < pageCount; i++) {

    	// Element QR Zusatz finden...
    	final String xpath = "/completion/page[(@number = '" + (i + 1) + "' or @number = 'all') and @source='formatter:antrag_zusatz_qr']";
    	final Element page = completionDocument.queryElement(xpath);

    	// A page without a matching entry ends the whole run with null instead of the temporary
    	// file; the finally block still closes the stamper, the stream and the reader.
    	if (page == null) {
    		return null;
    	}

      	Element qr = Assert.notNull(page, "invalid xpath %s", xpath).queryElement("QR");
      	final float x    = Float.valueOf(qr.getAttributeValue("left"));
      	final float y    = Float.valueOf(qr.getAttributeValue("bottom"));
      	// An empty length means 29 and an empty imgLength means 18; any other value must parse as
      	// an int.
      	final int qr_length = (page.getAttributeValue("length").equals("") ? 29 : Integer.parseInt(page.getAttributeValue("length")));
      	final int qr_img_length = (page.getAttributeValue("imgLength").equals("") ? 18 : Integer.parseInt(page.getAttributeValue("imgLength")));
      	Element text = page.queryElement("text");
      	final String  font_size = text.getAttributeValue("fontsize");
      	final float textPositionX = Float.valueOf(text.getAttributeValue("left"));
      	final float textPositionY = Float.valueOf(text.getAttributeValue("bottom"));
              	
      	BaseFont overlay_base_font = BaseFont.createFont("Helvetica", "Cp1252", true);
      	// Font size is 10 unless fontsize is set.
      	int fontSize = (!font_size.equals("")) ? Integer.valueOf(font_size) : 10;
      	
	  	final float cm2points = 2.8346456693f; // points per millimetre
		      	
      	String qr_text;
      	
      	final String textString = text.getValue();      	            
      	final String qr_nr      = qr.getAttributeValue("message") + qr.getAttributeValue("nr");
      	String renderText = "";
      	

      	// The same running id for this page replaces # in the caption and in the QR payload.
      	if (textString.contains("#")) {
      		renderText = textString.replace("#", getDynamicIdForSignature(i, completionDocument));
          } else {
        	  renderText = textString;
          }
      	
      	if (qr_nr.contains("#")) {
      		qr_text = qr_nr.replace("#", getDynamicIdForSignature(i, completionDocument));
          } else {
        	  qr_text = qr_nr;
          }
      	
      	
      	PdfContentByte over = stamper.getOverContent(i + 1);
      	over.beginText();
    	over.setFontAndSize(overlay_base_font, fontSize);
    	// Positions in the XML are millimetres converted to points; y is subtracted from 295
    	// first, so a larger bottom value places the text lower on the page.
    	over.setTextMatrix(textPositionX * cm2points, (295 - textPositionY) * cm2points);
    	over.showText(renderText);
    	
    	over.endText();
    	Image qr_image = createQrImage(qr_text, qr_length);
    	
    	// The matrix (size, 0, 0, size) scales the image to imgLength millimetres in both
    	// directions, with its lower-left corner at the converted QR position.
    	over.addImage(qr_image, (int)(qr_img_length * cm2points), 0, 0, (int)(qr_img_length * cm2points), x * cm2points, (295 - y) * cm2points);
    	
    }
    } finally {
      // The nested finally blocks close the stamper before its output stream and close the reader
      // even when either of those close calls throws.
      try {
        if (stamper != null) {
          stamper.close();
        }
      } finally {
        try {
          if (out != null) {
            out.close();
          }
        } finally {
          pdfReader.close();
        }
      }
    }
    
    return tempFile;
    
  }
  
  /**
   * Returns the count of QR elements whose nr is not #, plus the total pages of the documents
   * listed on other formatters' all-page entries, plus the zero-based page index, plus 1, padded
   * to two digits. Example: 2 fixed QR, 5 pages elsewhere and index 0 give 8, returned as 08.
   */
  private String getDynamicIdForSignature(int currentPageNo, Document completionDocument) {
	  
	  // Berechnet die laufende Signatur-ID für die aktuelle Seite
	  
      int qrCount = Integer.parseInt(completionDocument.queryValue("count(//QR[@nr!='#'])"));
	  // Each source value is quoted and the values are joined with commas into an XPath sequence
	  // such as 'a','b', which the page-sum query below uses.
	  List<Node> pageSourceList = completionDocument.query("//page[@number='all' and @source!='formatter:" + getName() + "']/@source");
	  
	  StringBuilder sourceQuery = new StringBuilder();
	  for (Node node : pageSourceList) {
		  if (pageSourceList.indexOf(node) != 0) {
			  sourceQuery.append(",");
		  }
		  sourceQuery.append("'");
		  sourceQuery.append(node.getValue());
		  sourceQuery.append("'");
	  }
      
	  String sourceQueryString = sourceQuery.toString();
	  
	  int sourceCount = 0;
	  
	  // With no other sources the sum query is skipped and adds 0.
	  if (!sourceQueryString.equals("")) {
      // Seiten der übrigen Dokumente summieren...
		  final String documentsCountQuery = "sum(/*/Documents//Document[@source=(" + sourceQueryString + ")]/@pages)";
		  sourceCount = Integer.parseInt(source.xpath_val(documentsCountQuery));
	  }

	  int dynId = qrCount + sourceCount  + currentPageNo + 1;
	  
      if (dynId < 10) {
            return "0" + Integer.toString(dynId);
      }
      return Integer.toString(dynId);
      
  }  
  
  /**
   * Copies the caller's parameters so their map stays unchanged, sets formatter to this
   * formatter's name, replacing any value the caller gave, and runs the completion stylesheet over
   * the source document.
   */
  protected Document getCompletionXML(Map<Object,Object> parameters) throws Exception {
    Map<Object,Object> map = new HashMap<>();
    map.putAll(parameters);
    map.put("formatter", getName());
    XmlDocument aug = source.transform(
        new Managed_stylesheet(completion), source.getURIResolver(),
        source.getOutputResolver(), map);
    return new Document(aug);
  }
  
}
