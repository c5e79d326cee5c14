/*
 * Shows a contract status string as centered text with a colored status icon, chosen by an exact,
 * case-sensitive match on the string. Any other status is shown as "-". The image path is resolved
 * by Types.decodeImage relative to the node given at construction.
 */
package fad.swingXt.renderer;

import fad.lang.Types;
import fad.markup.Node;

import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

public class ContractStatusRendererController extends LabelRendererController {

	private final Node instantiator;

	public ContractStatusRendererController(Node instantiator) {
		this.instantiator = instantiator;
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	@Override
	public void configureContent() {
		String s = getStringValue();
		String path = "";
		switch (s) {
		case "Nicht versendet":
			path = "images/status-grey-16.png";
			break;
		case "Warte auf Prüfung":
			path = "images/status-yellow-16.png";
			break;
		// "Bearbeitet" shares the yellow icon with "Warte auf Prüfung".
		case "Bearbeitet":
			path = "images/status-yellow-16.png";
			break;
		case "Abgelehnt":
			path = "images/status-red-16.png";
			break;
		case "Storniert":
			path = "images/status-red-16.png";
			break;
		case "Policiert":
			path = "images/status-green-16.png";
			break;
		default:
			s = "-";
			path = "";
		}
		getRendererComponent().setText(s);
		Image img = Types.decodeImage(path, instantiator);
		// The icon is cleared when no image is loaded, so an icon set for an earlier value is not
		// left on the component.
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
