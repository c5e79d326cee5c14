/*
 * Declares one method that returns a caption string.
 */
package fad.swingXt.renderer;

public interface Caption_supplier {

	public String caption();

}
