/*
 * Shows a centered icon with no text. It uses the image given to setImage if there is one, and
 * otherwise an icon that SystemUtil.createImageIcon builds from the cell value's string.
 */
package fad.swingXt.renderer;

import fad.util.SystemUtil;

import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

public class ImageRendererController extends LabelRendererController {

	private ImageIcon icon;

	public ImageRendererController() {
		setHorizontalAlignment(SwingConstants.CENTER);

	}

	/**
	 * Once an image is set, every cell shows that same icon whatever its value.
	 */
	public void setImage(Image icon) {
		this.icon = new ImageIcon(icon);
	}

	@Override
	public void configureContent() {

		getRendererComponent().setText("");
		if (this.icon != null) {
			getRendererComponent().setIcon(this.icon);
		} else {
			// Without a fixed image the cell value must not be null, because its toString() is
			// called.
			Icon c = SystemUtil.createImageIcon(this, getValue().toString());
			getRendererComponent().setIcon(c);
		}

	}
}
