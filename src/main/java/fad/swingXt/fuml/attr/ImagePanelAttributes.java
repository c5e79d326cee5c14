/*
 * Loads images into a Swing_image_panel from markup: from a resource text, from data text, or from
 * a URL on a background thread. A separate attribute picks the scaling style.
 */
package fad.swingXt.fuml.attr;

import fad.app.error.Error_support;
import fad.app.impl.Application;
import fad.markup.Attr_connector;
import fad.markup.Node;
import fad.swingXt.Swing_image_panel;
import fad.util.SystemUtil;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.MalformedURLException;
import java.net.URL;

public class ImagePanelAttributes{
	/**
	 * Runs the task on the application's global execution service instead of the calling thread.
	 */
	private static void executeThread(Runnable run){
		Application.global_execution_service().execute(run);
	}

	/**
	 * Öffnen eines Bild in einem Panel.
	 */
	public final static Attr_connector imageConnector = new Attr_connector(){
		@Override
		public void connect(Node n, String name, String text) {
			// A null image leaves the panel unchanged; otherwise it is turned into a BufferedImage
			// before being set.
			Image image = SystemUtil.createImage(this, text);
			if (image != null) {
				BufferedImage buffer = SystemUtil.toBufferedImage(image);
				((Swing_image_panel)n.object()).setImage(buffer);
			}
		}
	};

	/**
	 * Bildstyle für ImagePanel.
	 */
	public static final Attr_connector styleConnector = (n, name, text) -> {
		Swing_image_panel image_panel = n.object();
		// Keywords match in any case, and an unknown keyword leaves the style unchanged.
		if("scaled".equalsIgnoreCase(text)){
			image_panel.setStyle(Swing_image_panel.Style.SCALED);
		}
		if("keep_ratio".equalsIgnoreCase(text)){
			image_panel.setStyle(Swing_image_panel.Style.SCALED_KEEP_ASPECT_RATIO);
		}
		if("centered".equalsIgnoreCase(text)){
			image_panel.setStyle(Swing_image_panel.Style.CENTERED);
		}
	};

	/**
	 * Öffnen eines Bild in einem Panel.
	 */
	public final static Attr_connector dataConnector = (n, n2, text) -> {
		// Uses the one-argument createImage on the text itself; a null result leaves the panel
		// unchanged.
		Image image = SystemUtil.createImage(text);
		if (image != null) {
			BufferedImage buffer = SystemUtil.toBufferedImage(image);
			((Swing_image_panel)n.object()).setImage(buffer);
		}
	};

	/**
	 * Öffnen eines Bild in einem Panel.
	 */
	public final static Attr_connector urlConnector = (n, name, png_url) -> {
		// The URL is parsed and handed to the panel on a worker thread. A malformed URL is
		// reported through Error_support and does not reach the caller.
		executeThread(() -> {
			try{
				URL url = new URL(png_url);
				((Swing_image_panel)n.object()).setImage(url);
			}
			catch(MalformedURLException ex){
				Error_support.report(ex);
			}
		});
	};

}
