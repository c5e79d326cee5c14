/*
 * Produces a PDF from a managed UI document. It can reject incomplete documents, then prerenders
 * with extra parameters and applies the render stylesheet to get XSL-FO. The FO is serialized and
 * streamed through an identity transform into FOP, which writes a temporary PDF. When a seal is
 * requested and present, addqr copies that PDF into a second temp file with a QR code stamped on
 * each page.
 */
package managed_data.print;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lowagie.text.BadElementException;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import fad.util.PdfUtil;
import fad.xml.dom.XSL_transformer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import managed_data.Incomplete_document_error;
import managed_data.Managed_document;
import managed_data.Managed_stylesheet;
import managed_data.Managed_ui_document;

import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.xml.sax.InputSource;

import ixrerix.XmlDocument;
import ixrerix.saxon.Tiny_document;

public class PDFFormatter extends AbstractFormatter {
	/**
	 * One FopFactory per formatter instance, reused by every render call.
	 */
	private final FopFactory fopFactory = FopFactory.newInstance();

	public PDFFormatter( String name, File prerender, File render ) {
		super( name, prerender, render );
	}

	@Override
	public File render(Managed_ui_document document, Printing print) throws Exception {
		// The temp file is created before the completeness check, so it already exists when
		// Incomplete_document_error is thrown.
		File temp_file=getTempFile("pdf");
		// Checked only when the print settings enable it, and any incomplete element aborts with
		// the model document attached.
		if (print.check_complete_state_enabled()) {
			if ( document.getIncompleteElements().size()>0 ) {
	            throw new Incomplete_document_error(document.model_document());
			}
		}
        XmlDocument prerender=preRender(document, print);
		document.fireMessage("PDF-Dokument wird erzeugt", Level.INFO);
		File render=getRender();
		Managed_document mnDocument=document.getMNDocument();

		XSL_transformer tr= XSL_transformer.create(new Managed_stylesheet(render));
		tr.setURIResolver(mnDocument.getURIResolver( ));
		tr.setParameters(print.getParameters());

		XmlDocument resultdoc=tr.transform( prerender, Tiny_document.class );
		// The FO result is turned into text because FOP is fed by parsing a stream below.
		String intermediate =  resultdoc.serialize();

        FileOutputStream out    = new FileOutputStream( temp_file );
        try {
        StringReader reader     = new StringReader( intermediate );
        InputSource inputSource = new InputSource( reader );

        // Construct fop with desired output format
        Fop fop = fopFactory.newFop( "application/pdf", out);
        TransformerFactory factory = TransformerFactory.newInstance();
        // A Transformer without a stylesheet copies its input, so the FO text is parsed and sent
        // as SAX events to FOP's handler, which writes the PDF into out.
        Transformer transformer = factory.newTransformer();

        Source src = new StreamSource( reader );
        Result res = new SAXResult( fop.getDefaultHandler() );

        transformer.transform( src, res );

		reader.close();
        } finally {
		// The output stream is closed even when FOP fails, and that failure leaves a partial temp
		// file behind.
		out.close();
        }

		if ( print.getWithSeal() && print.getParameters().containsKey("seal") ) {
			// The seal value is cast to String, and the returned file is the stamped copy,
			// separate from temp_file.
			return addqr( temp_file, (String) print.getParameters().get("seal") );
		}

		return temp_file;
	}


	@Override
	protected XmlDocument preRender(Managed_ui_document document, Printing print) throws Exception {
		document.fireMessage("PDF-Erzeugung wird vorbereitet", Level.INFO);
		File prerender = getPrerender();
		// Copying keeps the print's own parameter map unchanged. The formatter name and
		// check_license are added, and the license key is put even when its value is null.
		Map params = new HashMap();
		params.putAll( print.getParameters() );
		params.put( "formatter", getName() );
		Object license = document.getParameters().get("check_license");
		params.put( "check_license", license );
		Managed_document mnDocument = document.getMNDocument();
		XmlDocument out = mnDocument.transform( new Managed_stylesheet( prerender ), mnDocument.getURIResolver(), null, params );
		return out;
	}



	/**
	 * Stamps the same QR code on every page and returns a new temp file, leaving the input PDF as
	 * it was.
	 */
	public File addqr( final File pdf, final String qrdata ) throws IOException, DocumentException, WriterException {
        final PdfReader pdfReader = PdfUtil.allocPdfReader( pdf );
        try {
        final int n = pdfReader.getNumberOfPages();
        final File out=getTempFile("pdf");
        final FileOutputStream os = new FileOutputStream( out );
        try {
        final PdfStamper pdfStamper = new PdfStamper(
                pdfReader,  os );


        // Passed to createQrImage: example: (29 - 6) * 20 gives a 460-pixel square image.
        final int modules=29;

        // Placement in millimetres: an 18 mm square whose lower-left corner is 182 mm from the
        // left and (295 - 290) = 5 mm from the bottom edge.
        float W    = 182;
        float POS_Y    = 290;
        int X=18;

        for ( int i = 0; i < n; ) {
            // 72 / 25.4 points per mm, so 18 mm becomes (int) 51.02 = 51 points, and 182 mm is
            // about 515.9 points.
            float mm =  2.8346456692913f;  // points per mm
        	// The pre-increment makes the page numbers run from 1 to n, as PdfStamper counts from
        	// 1.
        	PdfContentByte over = pdfStamper.getOverContent(++i);
        	Image image_qr = createQrImage( qrdata, modules);
        	// The six floats form a transform matrix: width 51, no shear, height 51, then the x
        	// and y offsets.
        	over.addImage( image_qr, (int) (X*mm), 0f, 0f, (int) (X*mm), W*mm, (295-POS_Y) * mm);

        }
        // Closing the stamper writes the stamped PDF and must happen before os is closed.
        pdfStamper.close();
        } finally {
        os.close();
        }
        return out;
        } finally {
        // The reader is released last, after the stamper and stream are done.
        pdfReader.close();
        }
	}

	public static Image createQrImage( String data, int modules ) throws WriterException, BadElementException, IOException {
		int scale=20;
		// Example: with 29 modules and a scale of 20, size is 23 * 20 = 460 pixels.
		int size=(modules-6)*scale;
	    //create a qrcode encoder
		QRCodeWriter encoder = new QRCodeWriter( );
		// The requested width and height both equal the module count.
		BitMatrix bitMatrix = encoder.encode( data, BarcodeFormat.QR_CODE, modules, modules );
		//convert to an image, skipping the 3-module quiet zone on each side
		BufferedImage im = new BufferedImage( size, size, BufferedImage.TYPE_BYTE_BINARY );
		for ( int x = 0; x < size; x++) {
			for ( int y = 0; y < size; y++) {
		        // Integer division maps each 20x20 pixel block to one matrix cell, so pixel 459
		        // gives 22, which is read at cell 25. That is the last cell kept, and cells 0–2
		        // and 26–28 are never read.
		        int X=x/scale;
		        int Y=y/scale;
				// A TYPE_BYTE_BINARY image stores each pixel as black or white.
				im.setRGB( x, y, bitMatrix.get(X+3, Y+3)?Color.BLACK.getRGB():Color.WHITE.getRGB() );
			}
		}
        return Image.getInstance(im, null);
	}


}
