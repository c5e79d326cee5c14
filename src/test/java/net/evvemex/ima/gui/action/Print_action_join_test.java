/*
 * Builds small PDFs with the com.lowagie PDF API, one paragraph per page, and joins a one-page
 * file with a two-page file through Print_action.join. The test checks that the result has three
 * pages, with the first file's page first and the second file's last page last.
 */
package net.evvemex.ima.gui.action;

import static org.junit.Assert.assertEquals;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * The printouts of one print run become one PDF, all pages in order.
 */
public class Print_action_join_test {

    /**
     * Writes one page for each string, in order, into a temporary file that is deleted when the
     * JVM exits.
     */
    private static File pdf(String... pages) throws Exception {
        File file = File.createTempFile("page-", ".pdf");
        file.deleteOnExit();
        Document document = new Document();
        try (FileOutputStream out = new FileOutputStream(file)) {
            PdfWriter.getInstance(document, out);
            document.open();
            for (int i = 0; i < pages.length; i++) {
                // A new page is started only between texts, so n texts give exactly n pages.
                if (i > 0) {
                    document.newPage();
                }
                document.add(new Paragraph(pages[i]));
            }
            // The document is closed inside the try block, so the writer finishes the PDF before
            // the stream is closed.
            document.close();
        }
        return file;
    }

    @Test
    public void joins_the_pages_of_all_printouts_in_order() throws Exception {
        File joined = Print_action.join(Arrays.asList(pdf("Deckblatt"), pdf("Antrag", "Police")));
        joined.deleteOnExit();
        PdfReader reader = new PdfReader(joined.getAbsolutePath());
        // 1 page plus 2 pages gives 3.
        assertEquals(3, reader.getNumberOfPages());
        assertEquals("Deckblatt", new com.lowagie.text.pdf.parser.PdfTextExtractor(reader).getTextFromPage(1).trim());
        // Page 3 must be the second file's second page, which proves both the order of the files
        // and the order of the pages within them.
        assertEquals("Police", new com.lowagie.text.pdf.parser.PdfTextExtractor(reader).getTextFromPage(3).trim());
        reader.close();
    }
}
