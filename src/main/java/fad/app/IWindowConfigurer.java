package fad.app;

import java.awt.Dimension;

/**
 * The initial look of an application window: title, size, position and bars.
 * <p>
 * Dimension type 1 maximizes the window, any other type uses width and height (-1 for none).
 * Position type 1 centers over the parent, 2 centers on the screen, 3 uses the position value
 * (a Point); any other type lets the platform place the window.
 */
public interface IWindowConfigurer {

	String getTitle();

	void setTitle(String title);

	int getInitialWidth();

	void setInitialWidth(int width);

	int getInitialHeight();

	void setInitialHeight(int height);

	Dimension getInitialDimension();

	int getInitialDimensionType();

	void setInitialDimensionType(int type);

	int getInitialPositionType();

	Object getInitialPositionValue();

	void setInitialPosition(int type, Object value);

	boolean getShowMenuBar();

	void setShowMenuBar(boolean show);

	boolean getShowToolBar();

	void setShowToolBar(boolean show);

	boolean getShowStatusBar();

	void setShowStatusBar(boolean show);
}
