/*
 * Keys for the shared image registry. A key with no registered image is tried as a resource path
 * by the registry's getImage.
 */
package fad.swingXt.resource;

public class GlobalImageIds {

	public final static String IMG_DOWN_ARROW = "black_down_arrow";

	public final static String IMG_LOADER_ICON = "img_loader_icon";

	public final static String IMG_DOWN_ARROW_BOTTOM = "img_down_arrow_bottom";

	public final static String IMG_DELETE_ENABLED = "delete_enabled";

	public final static String IMG_DELETE_DISABLED = "delete_disabled";
	
	public final static String IMG_BACK = "image_back";

	public final static String IMG_NEXT= "image_next";

}
