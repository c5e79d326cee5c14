/*
 * Contract for obtaining an Image from a resource path.
 */
package fad.swingXt.resource;

import java.awt.Image;

public interface IImageSource {

	public abstract Image getImage(String path);

}
