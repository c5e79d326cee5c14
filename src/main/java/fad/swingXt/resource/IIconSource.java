/*
 * Contract for looking up an icon by name, in a given size and in an enabled or disabled variant.
 */
package fad.swingXt.resource;

import javax.swing.Icon;

public interface IIconSource {

	public static enum IconSize {
		SIZE_16, SIZE_24;
	}

	public static enum IconType {
		DISABLED, ENABLED;
	}

	public abstract Icon getIcon(String path, IconSize size, IconType type);
}
