/*
 * Recursively walks a fixed configuration folder and overwrites each XML file whose root element
 * is named Product with the output of an XSL stylesheet read from a fixed path. The Swing action
 * and main both call walk on that folder. Files are read and written as ISO-8859-15.
 */
package net.evvemex.ida.gui.action;

import fad.swingXt.action.Swing_action_base;
import fad.xml.dom.XSLException;
import fad.xml.dom.XSL_transformer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import managed_data.Managed_stylesheet;

import ixrerix.Xml;
import ixrerix.XmlDocument;

public class TransformProducts extends Swing_action_base {

	@Override
	protected boolean doExecute() {
		return walk(get_tariffs_folder());
	}

	/**
	 * Returns false when f cannot be listed, or when a file at this level fails with an
	 * IOException, which ends this level at once. A failing subdirectory only sets the result to
	 * false, and the loop goes on with its siblings.
	 */
	public static boolean walk(File f) {
		File[] fileArr = f.listFiles();
		if (fileArr == null) {
			return false;
		}
		boolean ok = true;

		for (File singleFile : fileArr) {
			// Directories named evvemex, invers and sovag fall into the else branch. Having no dot,
			// they get extension "" and are skipped.
			if (singleFile.isDirectory()
					&& !singleFile.getName().equals("evvemex")
					&& !singleFile.getName().equals("invers")
					&& !singleFile.getName().equals("sovag")) {
				if (!walk(singleFile)) {
					ok = false;
				}
			} else {
				String extension = getFileExtension(singleFile);
				if (extension.equals("xml")) {
					try {
						XmlDocument xtDoc;
						try (FileInputStream fileInputStream = new FileInputStream(
								singleFile)) {
							xtDoc = Xml
									.load(
											new InputStreamReader(
													fileInputStream, "ISO-8859-15"),
											Xml.DocumentType.JAXP_TREE);
						}
						// Only the root's local name decides the outcome, so a file with any other
						// root is read and left untouched.
						String type = xtDoc.xpath_text("/*/local-name()");
						xtDoc.xpath_text("/*/local-name()");
						if (type.equals("Product")) {
							File xslTemplate = new File(
									"/Volumes/workspace/ima/trunk/fad/modules/legacyCoreKit/main/net/evvemex/ida/gui/action/test.xsl");
							XSL_transformer xslt = XSL_transformer
									.create(new Managed_stylesheet(xslTemplate));
							String xmlOutput = xslt.transform(xtDoc,
									String.class);
							System.out.println(xmlOutput);
							InputStream ins = new ByteArrayInputStream(
									xmlOutput.getBytes("ISO-8859-15"));
							// The transformed text replaces the source file. An XSL error is
							// printed and leaves the file as it was, while the walk continues.
							Files.copy(ins, Paths.get(singleFile.toURI()),
									StandardCopyOption.REPLACE_EXISTING);
						}
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					} catch (XSLException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return ok;
	}

	private static File get_tariffs_folder() {
		return new File(
				"/Volumes/workspace/ima/branches/invers_5_1/ima/config");
	}

	private static String getFileExtension(File file) {
		String name = file.getName();
		// A leading dot counts as no extension, so for .xml the result is empty, while for a.b.xml
		// it is xml.
		if (name.lastIndexOf(".") != -1 && name.lastIndexOf(".") != 0)
			return name.substring(name.lastIndexOf(".") + 1);
		else
			return "";
	}

	public static void main(String[] args) {
		walk(get_tariffs_folder());
	}

}
