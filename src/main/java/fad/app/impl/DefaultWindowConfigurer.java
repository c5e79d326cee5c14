package fad.app.impl;

import fad.app.IWindowConfigurer;
import fad.swingXt.Swing_dimension;

import java.awt.Dimension;

/**
 * A default implementation for configuration of window. Each window can set
 * itself require separate {@link DefaultWindowConfigurer} instances.
 */
public class DefaultWindowConfigurer implements IWindowConfigurer {

    /**
     * Window title.
     */
    private String title = null;

    /**
     * Width of the initial window (pixels). -1 indicates that width is not set.
     */
    private int initialWidth = -1;

    /**
     * Height of the initial window (pixels). -1 indicates that height is not
     * set.
     */
    private int initialHeight = -1;

    /**
     * Initial window position type.
     */
    private int positionType = 0;

    /**
     * Initial window position value. null indicates that this field is not set.
     */
    private Object positionValue = null;

    /**
     * Flag indicating whether the menu bar is visible.
     */
    private boolean showMenuBar = true;

    /*
     * Dimension type. This field can be altered after construction of this
     * ApplicationWindow.
     */
    private int dimensionType = 2;

    /**
     * Flag indicating whether the coolbar is visible.
     */
    private boolean showToolBar = true;

    /**
     * flag indicating whether the statusline is visible
     */
    private boolean showStatusBar = true;

    /**
     * Constructs an instance.
     */
    public DefaultWindowConfigurer() {
    }

    @Override
    public String getTitle() {
        if (title == null) {
            // uses application name as default title
            title = Application.app_advisor().application_title();
            // if application title is null or empty, use default window title.
            if ((title == null) || (title.length() == 0)) {
                title = null;
                return "New Application Window";
            }
        }

        return title;
    }

    @Override
    public int getInitialWidth() {
        return initialWidth;
    }

    @Override
    public int getInitialHeight() {
        return initialHeight;
    }

    @Override
    public boolean getShowMenuBar() {
        return showMenuBar;
    }

    @Override
    public boolean getShowToolBar() {
        return showToolBar;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setInitialHeight(int initialHeight) {
        this.initialHeight = initialHeight;
    }

    @Override
    public void setInitialWidth(int initialWidth) {
        this.initialWidth = initialWidth;
    }

    @Override
    public Dimension getInitialDimension() {
        return new Swing_dimension(initialWidth, initialHeight);
    }

    @Override
    public boolean getShowStatusBar() {
        return showStatusBar;
    }

    @Override
    public void setShowMenuBar(boolean showMenuBar) {
        this.showMenuBar = showMenuBar;
    }

    @Override
    public void setInitialDimensionType(int dimensionType) {
        this.dimensionType = dimensionType;
    }

    @Override
    public int getInitialDimensionType() {
        return dimensionType;
    }

    @Override
    public void setShowToolBar(boolean showToolBar) {
        this.showToolBar = showToolBar;
    }

    @Override
    public void setShowStatusBar(boolean showStatusBar) {
        this.showStatusBar = showStatusBar;
    }

    @Override
    public void setInitialPosition(int type, Object value) {
        positionType = type;
        positionValue = value;
    }

    @Override
    public int getInitialPositionType() {
        return positionType;
    }

    @Override
    public Object getInitialPositionValue() {
        return positionValue;
    }
}
