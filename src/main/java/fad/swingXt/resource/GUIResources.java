/*
 * Holds one process-wide image registry and fills it once, when the class loads, with arrow and
 * navigation images keyed by GlobalImageIds. The static getters forward to that registry, which
 * also loads unregistered keys as resources on demand.
 */
package fad.swingXt.resource;

import fad.swingXt.resource.impl.Image_registry;
import fad.util.SystemUtil;

import java.awt.Image;

import javax.swing.Icon;

public class GUIResources {

	private static Image_registry imageRegistry = null;

	static {
		// Runs after the field initializer sets imageRegistry to null, so this call creates the
		// registry; put skips any image that comes back as null.
		Image_registry	reg = getImageRegistry();
		reg.put(GlobalImageIds.IMG_DOWN_ARROW, SystemUtil.createImage(GUIResources.class, "images/black_down_arrow.png"));
		reg.put(GlobalImageIds.IMG_DOWN_ARROW_BOTTOM, SystemUtil.createImage(GUIResources.class, "images/black_down_arrow_larger.png"));
		reg.put(GlobalImageIds.IMG_BACK, SystemUtil.createImage(GUIResources.class, "images/icons/ebl24/back.png"));
		reg.put(GlobalImageIds.IMG_NEXT, SystemUtil.createImage(GUIResources.class, "images/black_down_arrow.gif"));
	}

	public static Image_registry getImageRegistry() {
		if (null == imageRegistry) {
			imageRegistry = new Image_registry();
		}
		return imageRegistry;
	}

	public static Image getImage(String key) {
		return getImageRegistry().getImage(key);
	}

	public static Icon getIcon(String key) {
		return getImageRegistry().getIcon(key);
	}

	public static Icon getIcon(String key, int width, int height) {
		return getImageRegistry().getIcon(key, width, height);
	}

	public static Icon getIcon(String key, IIconSource.IconSize size, IIconSource.IconType type) {
		return getImageRegistry().getIcon(key, size, type);
	}

}
