package fad.swingXt.decorator;

/**
 * Interface for objects holding a foreground and a background {@code Paint_delegate}.
 */
public interface Paint_delegate_support {
	
	/**
	 * Returns the foreground painter delegate.
	 * 
	 * @return painter the painter
	 */
	Paint_delegate foreground_paint_delegate();
	
	/**
	 * Sets the foreground painter delegate.
	 *
	 * @param p the painter
	 */
	void setForegroundPaintDelegate(Paint_delegate p);
	
	/**
	 * Returns the background painter delegate.
	 *
	 * @return the background painter
	 */
	Paint_delegate background_paint_delegate();
	
	/**
	 * Sets the background painter delegate.
	 *
	 * @param p
	 *          the background painter
	 */
	void setBackgroundPaintDelegate(Paint_delegate p);
}
