package fad.util;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PRIndirectReference;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

/**
 * PDF helpers over iText: reading, merging, flattening form fields, blank pages and swapping an
 * image.
 */
public class PdfUtil {
  private PdfUtil() {
  }

  public static PdfReader allocPdfReader(File file) throws IOException {
    return new PdfReader(file.getAbsolutePath());
  }

  /** A temporary PDF of the given number (at least one) of empty A4 pages. */
  public static File blank(Integer pages) throws IOException, DocumentException {
    File file = File.createTempFile("blank", ".pdf");
    Document document = new Document(PageSize.A4);
    try (OutputStream out = new FileOutputStream(file)) {
      PdfWriter writer = PdfWriter.getInstance(document, out);
      document.open();
      int count = Math.max(1, pages == null ? 1 : pages);
      for (int i = 0; i < count; i++) {
        writer.setPageEmpty(false);
        document.newPage();
      }
      document.close();
    }
    return file;
  }

  /** The PDFs at the paths, one after the other, in a new temporary file. */
  public static File concatenate(List<String> paths) throws IOException, DocumentException {
    File file = File.createTempFile("concat", ".pdf");
    concatenate(file, paths);
    return file;
  }

  /** Writes the PDFs at the paths, one after the other, to the file. */
  public static void concatenate(File target, List<?> paths) throws IOException, DocumentException {
    Document document = new Document();
    try (OutputStream out = new FileOutputStream(target)) {
      PdfCopy copy = new PdfCopy(document, out);
      document.open();
      for (Object path : paths) {
        PdfReader reader = new PdfReader(path.toString());
        try {
          reader.consolidateNamedDestinations();
          for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            copy.addPage(copy.getImportedPage(reader, page));
          }
          copy.freeReader(reader);
        } finally {
          reader.close();
        }
      }
      document.close();
    }
  }

  /** Copies the PDF with its form fields turned into plain page content. */
  public static void flattenPdf(String source, String target) throws IOException, DocumentException {
    PdfReader reader = new PdfReader(source);
    try (OutputStream out = new FileOutputStream(target)) {
      PdfStamper stamper = new PdfStamper(reader, out);
      stamper.setFormFlattening(true);
      stamper.close();
    } finally {
      reader.close();
    }
  }

  /**
   * Copies the PDF source to target with every image of the given pixel size (a placeholder,
   * such as the signature field) replaced by the image file.
   */
  public static void replace_img_in_pdf(String source, String target, String image, Dimension size) throws IOException, DocumentException {
    PdfReader reader = new PdfReader(source);
    try (OutputStream out = new FileOutputStream(target)) {
      PdfStamper stamper = new PdfStamper(reader, out);
      PdfWriter writer = stamper.getWriter();
      Image replacement = Image.getInstance(image);
      for (int page = 1; page <= reader.getNumberOfPages(); page++) {
        PdfDictionary resources = (PdfDictionary) PdfReader.getPdfObject(reader.getPageN(page).get(PdfName.RESOURCES));
        if (resources == null) {
          continue;
        }
        PdfDictionary xobjects = (PdfDictionary) PdfReader.getPdfObject(resources.get(PdfName.XOBJECT));
        if (xobjects == null) {
          continue;
        }
        for (Object key : xobjects.getKeys()) {
          PdfObject object = xobjects.get((PdfName) key);
          if (!object.isIndirect()) {
            continue;
          }
          PdfDictionary xobject = (PdfDictionary) PdfReader.getPdfObject(object);
          if (!PdfName.IMAGE.equals(xobject.get(PdfName.SUBTYPE))) {
            continue;
          }
          PdfNumber width = (PdfNumber) PdfReader.getPdfObject(xobject.get(PdfName.WIDTH));
          PdfNumber height = (PdfNumber) PdfReader.getPdfObject(xobject.get(PdfName.HEIGHT));
          if (width != null && height != null && width.intValue() == size.width && height.intValue() == size.height) {
            PdfReader.killIndirect(object);
            Image mask = replacement.getImageMask();
            if (mask != null) {
              writer.addDirectImageSimple(mask);
            }
            writer.addDirectImageSimple(replacement, (PRIndirectReference) object);
          }
        }
      }
      stamper.close();
    } finally {
      reader.close();
    }
  }
}
