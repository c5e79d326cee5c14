/*
 * Caches images and scaled icons in one untyped map, keyed by resource name for images and by name
 * plus requested size for icons. getImage loads a missing entry as a class resource and keeps it.
 * getIcon builds on getImage and scales by the Swing scale factor. The size-and-type getIcon
 * rewrites the name into an icon folder path and then goes through the same cache. put refuses a
 * key that already holds a non-image value.
 */
package fad.swingXt.resource.impl;

import fad.swingXt.Swing;
import fad.swingXt.resource.IIconSource;
import fad.swingXt.resource.IImageSource;
import fad.util.Assert;
import fad.util.SystemUtil;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.imgscalr.Scalr;

@SuppressWarnings("rawtypes")
public class Image_registry implements IIconSource, IImageSource {

	private final static String		RELATIVE_ICON_PATH = "images/icons";
	
	private Map map = new HashMap(20);

	public Image getImage(String resourceName) {
		Object object = map.get(resourceName);

		if (null != object && object instanceof Image) {
			return (Image) object;
		}

		Image img = SystemUtil.createImage(Image_registry.class,resourceName);
		if (null != img) {
			map.put(resourceName, img);
		} else {
			Assert.debug("image not found: " + resourceName);
		}
		return img;
	}

	public Icon getIcon(String resourceName) {
		return getIcon(resourceName, -1, -1);
	}

	public Icon getIcon(String resourceName, int width, int height) {

		// Icon keys get an "@WxH.icon" suffix, e.g. "a.png@-1x-1.icon" for an unsized request, so
		// they don't share an entry with the image of the same name and each requested size is
		// cached separately.
		String iconId = resourceName + "@" + width + "x" + height	+ ".icon"; 
		Object object = map.get(iconId);

		Icon	icon = null;
		
		if (null != object && object instanceof Icon) {
			icon = (Icon) object;
			return icon;
		}
		Image image = this.getImage(resourceName);
		if (null == image) {
			return null;
		}
		// The result is cached even when scale hands back the unscaled icon.
		icon = new Scalable_icon(image).scale(width, height, Swing.scale_factor());
		map.put(iconId, icon);
		
		return icon;
	}

	/**
	 * put an image in the image registry
	 * 
	 * @param key
	 *            the key (the unique name for a resource image)
	 * @param value
	 *            the bitmap image
	 */
	public void put(String key, Image value) {
		Object obj = map.get(key);
		// A key may be replaced by another Image but not when it holds a cached icon; a null value
		// leaves the entry unchanged.
		if (null != obj && !(obj instanceof Image)) {
			throw new IllegalArgumentException(
					"ImageRegistry key already in use");
		}
		if (null != value) {
			map.put(key, value);
		}
	}

	@Override
	public Icon getIcon(String name, IconSize size, IconType type) {
		
		String prefix = "ebl";
		String sizeSuffix = "16";
		if (type == IconType.DISABLED) {
			prefix = "dbl";
		}
		switch (size) {
			case SIZE_16:
				sizeSuffix = "16";
				break;
			case SIZE_24:
				sizeSuffix = "24";
				break;
		}
		
		StringBuffer buf = new StringBuffer();

		String path = "";
		// A bare name goes under images/icons/<prefix><size>/, e.g. "save.png" disabled at SIZE_24
		// becomes "images/icons/dbl24/save.png". A name with separators keeps its path, with
		// backslashes made slashes and any part starting with ebl or dbl replaced by the chosen
		// folder, so "images/icons/ebl16/x.png" enabled at SIZE_24 becomes
		// "images/icons/ebl24/x.png".
		if (!name.contains("/") && !name.contains("\\")) {
			path = RELATIVE_ICON_PATH + "/" + prefix + sizeSuffix + "/" + name;
		}
		else {
			String[] parts = name.replace("\\", "/").split("/");
			int i = 0;
			for (String part : parts) {
				if (part.startsWith("ebl") || part.startsWith("dbl")) {
					buf.append(prefix + sizeSuffix);
				} else {
					buf.append(part);
				}
				// Adds a slash after every part but the last.
				if (i < parts.length && i < (parts.length - 1)) {
					buf.append("/");
				}
				i++;
			}
			path = buf.toString();
		}
		
		return getIcon(path);
	}
	
	public static class Scalable_icon extends ImageIcon {
		
		public Scalable_icon(Image image) {
			super(image);
		}
		
	    /**
	     * At a factor of 1.0 the icon is returned as is, ignoring the requested width and height.
	     * Otherwise a width or height of zero or less falls back to the image's own, e.g. a 16x16
	     * image at factor 1.5 with -1,-1 becomes 24x24. If the image size is still unknown
	     * (getWidth returns -1), the icon is returned unscaled.
	     */
	    public Scalable_icon scale(int iconWidth, int iconHeight, float scaleFactor) {
			
			if (scaleFactor == 1.0f) {
				return this;
			}
			Image img = this.getImage();
			int w = iconWidth > 0 ? iconWidth : img.getWidth(null);
			int h = iconHeight > 0 ? iconHeight : img.getHeight(null);
			if (w <= 0 || h <= 0) {
				return this;
			}
			BufferedImage buf = SystemUtil.toBufferedImage(img);
			buf = Scalr.resize(buf, Scalr.Method.QUALITY, (int) (scaleFactor * w), (int) (scaleFactor * h));
			return new Scalable_icon(buf);
	    }

	}

}
