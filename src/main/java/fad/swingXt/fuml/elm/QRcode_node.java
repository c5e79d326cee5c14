/*
 * Shows a QR code as an image panel: the contents attribute is encoded with ZXing as UTF-8 into a
 * square image whose side is the width attribute in pixels. The image is built once in instantiate
 * and again in on_connected, so the panel reflects the attribute values at connection time.
 * Encoding failures are only reported as debug output and leave the panel's image as it was.
 */
package fad.swingXt.fuml.elm;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.Swing_image_panel;
import fad.util.Assert;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.JComponent;

import ixrerix.XML_element;

public class QRcode_node extends Panel_node_base {

	public QRcode_node(XML_element owner, Mapper mapper, Processor builder) {
		super(owner, mapper, builder);
	}

	@Override
	public JComponent instantiate() {
		Swing_image_panel p = new Swing_image_panel();
		String data = attr_val("contents");
		// Integer.parseInt throws NumberFormatException for an empty or non-numeric width, and
		// this call sits outside the try block, so instantiation fails in that case.
		int w = Integer.parseInt(attr_val("width"));

		try {
			p.setImage(createQrImage(data, w));
		} catch (Exception e) {
			Assert.debug(e);
		}
		return p;
	}

	@Override
	protected void on_connected(boolean created) {
		Swing_image_panel p = (Swing_image_panel) object();
		String data = attr_val("contents");
		int w = Integer.parseInt(attr_val("width"));

		try {
			p.setImage(createQrImage(data, w));
		} catch (Exception e) {
			Assert.debug(e);
		}

	}

	private Image createQrImage(String qrCodeText, int size)
			throws WriterException {
		// Create the BitMatrix for the QR-Code that encodes the given String
		Hashtable hintMap = new Hashtable();
		hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		QRCodeWriter qrCodeWriter = new QRCodeWriter();
		// The matrix is requested at size by size, and the loops below read exactly that many
		// columns and rows.
		BitMatrix byteMatrix = qrCodeWriter.encode(qrCodeText,
				BarcodeFormat.QR_CODE, size, size, hintMap);
		// Make the BufferedImage that is to hold the QRCode
		int matrixWidth = size;
		BufferedImage image = new BufferedImage(matrixWidth, matrixWidth,
				BufferedImage.TYPE_INT_RGB);
		image.createGraphics();

		Graphics2D graphics = (Graphics2D) image.getGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, matrixWidth, matrixWidth);
		// Paint the image using the BitMatrix
		graphics.setColor(Color.BLACK);

		// Each set bit becomes one black pixel on the white background, with i as the x coordinate
		// and j as the y coordinate.
		for (int i = 0; i < matrixWidth; i++) {
			for (int j = 0; j < matrixWidth; j++) {
				if (byteMatrix.get(i, j)) {
					graphics.fillRect(i, j, 1, 1);
				}
			}
		}
		Image scaledImage = image.getScaledInstance(size, size,
				java.awt.Image.SCALE_SMOOTH);
		image.getGraphics().drawImage(scaledImage, 0, 0, null);

		return scaledImage;
	}
}
