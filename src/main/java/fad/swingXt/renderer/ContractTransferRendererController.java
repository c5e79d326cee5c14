/*
 * Shows the cell text centered, with one of two icons: a transfer icon when the value contains
 * "Bestandsübertragung" and an empty variant otherwise. Images are loaded through
 * Types.decodeImage relative to the node given at construction.
 */
package fad.swingXt.renderer;

import fad.lang.Types;
import fad.markup.Node;

import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

public class ContractTransferRendererController extends
		LabelRendererController {

	private final Node instantiator;

	public ContractTransferRendererController(Node instantiator) {
		this.instantiator = instantiator;
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	@Override
	public void configureContent() {
		String s = getStringValue();
		String path = "";
		// The test is a case-sensitive substring check, so longer texts that contain the word also
		// get the transfer icon.
		if (s.contains("Bestandsübertragung")) {
			path = "images/transfer.png";
		} else {
			path = "images/transfer_empty.png";
		}
		getRendererComponent().setText(s);
		Image img = Types.decodeImage(path, instantiator);
		// A failed load clears the icon rather than keeping the one set for an earlier value.
		if (img == null) {
			getRendererComponent().setIcon(null);
			return;
		}
		ImageIcon icon = new ImageIcon(img);
		if (icon == null) {
			getRendererComponent().setIcon(null);
			return;
		}
		getRendererComponent().setIcon(icon);
	}

}
