package fad.swingXt.highlighter;

import fad.lang.Types;
import fad.swingXt.filter.Component_adapter;
import fad.util.SystemUtil;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;

import javax.swing.UIManager;

/**
 * Stripes unselected rows with two backgrounds. The selected background stays null here, so the
 * base class leaves the background of selected rows unchanged.
 */
public class AlternateRowHighlighter extends Highlighter {

    /**
     * The odd row background.
     */
    private Color oddBackground = new Color(240, 240, 224);
    /**
     * The even row background.
     */
    private Color evenBackground = Color.WHITE;
    
    /**
     * Instantiates a new Alternate row highlighter.
     */
    public AlternateRowHighlighter() {
        init();
    }
    
    /**
     * Instantiates a new Alternate row highlighter.
     *
     * @param background the background
     * @param selectedBackground the selected background (unused)
     * @param foreground the foreground
     */
    public AlternateRowHighlighter(Color background, Color selectedBackground, Color foreground) {
        super(background, foreground);
        init();
    }

    /**
     * Perform initialization.
     */
    private void init() {
        if (SystemUtil.is_mac()) {
            oddBackground = Types.decodeColor("#f1f5fa");
        }
        // The map must exist before updateUI runs, because updateUI looks colors up in it.
        initColorMap();
        updateUI();
    }

    /**
     * Returns the stripe background depending on the row of the component adapter.
     * 
     */
    @Override
    protected Color getUnselectedBackground(Component renderer, Component_adapter adapter) {
        // isOddRow is true for even indexes, so row 0 gets the even background and row 1 the odd
        // one.
        if (!isOddRow(adapter)) {
            return oddBackground;
        } else {
            return evenBackground;
        }
    }

    /**
     * Gets the even background.
     *
     * @return the even background
     */
    public Color getEvenBackground() {
        return evenBackground;
    }

    /**
     * Sets the even background.
     *
     * @param evenBackground the even background
     */
    public void setEvenBackground(Color evenBackground) {
        this.evenBackground = evenBackground;
    }

    /**
     * Gets the odd background.
     *
     * @return the odd background
     */
    public Color getOddBackground() {
        return oddBackground;
    }

    /**
     * Sets the odd background.
     *
     * @param oddBackground the odd background
     */
    public void setOddBackground(Color oddBackground) {
        this.oddBackground = oddBackground;
    }

    /**
     * Updates the look and feel colors from UIManager.
     */
    @Override
    public void updateUI() {
        // Runs at construction and on each look-and-feel change, replacing any odd background set
        // earlier.
        setOddBackground(getMappedColor(UIManager.getColor("Table.selectionBackground")));
    }

    /**
     * Gets a nice background color from one used for selection.
     *
     * @param selectionBackground the selection background
     * @return the mapped color
     */
    private Color getMappedColor(Color selectionBackground) {
        // Color equality compares RGB and alpha, so a selection color of (49, 106, 197) yields
        // (224, 233, 246). A missing or unmapped color falls back to light gray.
        Color result = colorMap.get(selectionBackground);

        if (result == null) {
            result = new Color(239, 239, 239);
        }

        return result;
    }

    /**
     * Checks if is odd row.
     *
     * @param adapter the adapter
     * @return true if the row index is even; such rows get the even row background.
     */
    protected boolean isOddRow(Component_adapter adapter) {
        return adapter.row % 2 == 0;
    }

    /** 
     * Map from selection background to stripe background of alternate rows. 
     */
    private HashMap<Color, Color> colorMap;

    /**
     * Creates the color map.
     */
    private void initColorMap() {
        colorMap = new HashMap<Color, Color>();

        colorMap.put(new Color(49, 106, 197), new Color(224, 233, 246));
        colorMap.put(new Color(178, 180, 191), new Color(235, 235, 236));
        colorMap.put(new Color(147, 160, 112), new Color(228, 231, 219));
        colorMap.put(new Color(10, 36, 106), new Color(218, 222, 233));
        colorMap.put(new Color(0, 0, 128), new Color(218, 222, 233));
        colorMap.put(new Color(205, 205, 255), new Color(235, 235, 255));
    }
}
