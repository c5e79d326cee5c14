/*
 * Builds the views of HTML text, giving an img element whose src holds no colon a view that loads
 * the image through GUIResources.getImage rather than as a URL. Every other element gets the view
 * the standard HTML factory makes.
 */
package fad.swingXt.html;

import java.awt.Image;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;

import fad.swingXt.resource.GUIResources;

/**
 * The views of the program's HTML panes: an image whose source is no URL (e.g.
 * "config/documents.png") is taken from the program's image resources.
 */
public class InHtmlFactory extends HTMLEditorKit.HTMLFactory {

	@Override
	public View create(Element elem) {
		AttributeSet attrs = elem.getAttributes();
		Object kind = attrs.getAttribute(StyleConstants.NameAttribute);
		if (kind == HTML.Tag.IMG) {
			Object src = attrs.getAttribute(HTML.Attribute.SRC);
			// A src with a colon, such as one with a scheme, stays with the standard image view.
			if (src != null && !src.toString().contains(":"))
				return new Resource_image_view(elem, src.toString());
		}
		return super.create(elem);
	}

	private static class Resource_image_view extends ImageView {
		private final String path;
		private Image image;

		Resource_image_view(Element elem, String path) {
			super(elem);
			this.path = path;
		}

		@Override
		public Image getImage() {
			// The lookup result is cached once found; while it is null, the standard view's image
			// is used and the lookup is retried on the next call.
			if (image == null)
				image = GUIResources.getImage(path);
			return image != null ? image : super.getImage();
		}
	}
}
