/*
 * Holds optional background, foreground and font settings for the unselected and selected states,
 * and applies them to a renderer component. highlight sets the background, then the foreground,
 * then the font. Each value comes from a protected getter that uses the adapter's isSelected() to
 * pick either the selected or the unselected hook, so subclasses change behaviour by overriding
 * those hooks, and each subclass must supply updateUI. A null from any getter leaves that property
 * of the component as it was, so an unset field means no change.
 */
package fad.swingXt.highlighter;

import fad.swingXt.filter.Component_adapter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

public abstract class Highlighter {
    
    /**
     * All six settings start as null; the two fonts can only be set through their setters, since
     * no constructor takes them.
     */
    private Color background;
    private Color foreground;
    private Color selectedBackground;
    private Color selectedForeground;
    private Font selectedFont;
    private Font unselectedFont;

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    public Color getForeground() {
        return foreground;
    }

    public void setForeground(Color foreground) {
        this.foreground = foreground;
    }

    public Color getSelectedBackground() {
        return selectedBackground;
    }

    public void setSelectedBackground(Color selectedBackground) {
        this.selectedBackground = selectedBackground;
    }

    public Color getSelectedForeground() {
        return selectedForeground;
    }

    public void setSelectedForeground(Color selectedForeground) {
        this.selectedForeground = selectedForeground;
    }

    public Font getSelectedFont() {
        return selectedFont;
    }

    public void setSelectedFont(Font selectedFont) {
        this.selectedFont = selectedFont;
    }

    public Font getUnselectedFont() {
        return unselectedFont;
    }

    public void setUnselectedFont(Font unselectedFont) {
        this.unselectedFont = unselectedFont;
    }

    /**
     * Leaves every setting null, so highlight changes nothing until setters are called or hooks
     * are overridden.
     */
    public Highlighter() {

    }

    public Highlighter(Color background, Color foreground) {
        // Passes null for both selected colors, so selected rows keep whatever colors the renderer
        // already had.
        this(background, foreground, null, null);
    }

    public Highlighter(Color background, Color foreground, Color selectedBackground, Color selectedForeground) {
        this.background = background;
        this.foreground = foreground;
        this.selectedBackground = selectedBackground;
        this.selectedForeground = selectedForeground;
    }

    /**
     * Called when to update the UI of the highlighter, for example when the look and feel is changed.
     */
    public abstract void updateUI();

    /**
     * Applies this highlighter to the given component
     */
    public Component highlight(Component component, Component_adapter componentAdapter) {
        // Changes the component in place and returns the same instance it received.
        highlightBackground(component, componentAdapter);
        highlightForeground(component, componentAdapter);
        highlightFont(component, componentAdapter);

        return component;
    }

    protected void highlightBackground(Component component, Component_adapter componentAdapter) {
        Color background = getBackground(component, componentAdapter);
        // Skipping null keeps any background set earlier, for example by a previous highlighter
        // applied to the same component.
        if (background != null) {
            component.setBackground(background);
        }
    }

    protected void highlightFont(Component component, Component_adapter componentAdapter) {
        Font font = getFont(component, componentAdapter);
        if (font != null) {
            component.setFont(font);
        }
    }

    protected void highlightForeground(Component component, Component_adapter componentAdapter) {
        Color foreground = getForeground(component, componentAdapter);
        if (foreground != null) {
            component.setForeground(foreground);
        }
    }

    protected Color getBackground(Component renderer, Component_adapter adapter) {
        // Selection state picks the hook: a selected row gets getSelectedBackground and any other
        // row gets getUnselectedBackground; subclasses such as the stripe highlighter override the
        // hook, not this method.
        return (adapter.isSelected()) ? getSelectedBackground(renderer, adapter) : getUnselectedBackground(renderer, adapter);
    }

    protected Font getFont(Component renderer, Component_adapter adapter) {
        return (adapter.isSelected()) ? getSelectedFont(renderer, adapter) : getUnselectedFont(renderer, adapter);
    }

    protected Color getForeground(Component renderer, Component_adapter adapter) {
        return (adapter.isSelected()) ? getSelectedForeground(renderer, adapter) : getUnselectedForeground(renderer, adapter);
    }

    /**
     * The default hooks just return the stored fields; overriding them lets a subclass compute a
     * value per row.
     */
    protected Color getSelectedBackground(Component renderer, Component_adapter adapter) {
        return selectedBackground;
    }

    protected Color getUnselectedBackground(Component renderer, Component_adapter adapter) {
        return background;
    }

    protected Font getSelectedFont(Component renderer, Component_adapter adapter) {
        return selectedFont;
    }

    protected Font getUnselectedFont(Component renderer, Component_adapter adapter) {
        return unselectedFont;
    }

    protected Color getSelectedForeground(Component renderer, Component_adapter adapter) {
        return selectedForeground;
    }

    protected Color getUnselectedForeground(Component renderer, Component_adapter adapter) {
        return foreground;
    }
}
