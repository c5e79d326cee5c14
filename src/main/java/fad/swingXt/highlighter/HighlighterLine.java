package fad.swingXt.highlighter;

import fad.swingXt.filter.Component_adapter;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

/**
 * A collection of highlighters.
 */
public class HighlighterLine {

    /**
     * Highlighters are applied in insertion order. Duplicates are kept, so a highlighter added
     * twice runs twice.
     */
    private List<Highlighter> highlighters = new ArrayList<Highlighter>();

    public HighlighterLine() {

    }

    public HighlighterLine(Highlighter[] highlighters) {
        this();
        for (int i = 0; i < highlighters.length; i++) {
            addHighlighter(highlighters[i]);
        }
    }

    /**
     * Adds the given highlighter to this line.
     */
    public void addHighlighter(Highlighter highlighter) {
        // The highlighter picks up the current look-and-feel colors as soon as it joins the line.
        highlighters.add(highlighter);
        updateUI(highlighter);
    }

    public int getHighlighterCount() {
        return highlighters.size();
    }

    /**
     * Removes the given {@code Highlighter} from this {@code HighlighterLine}.
     */
    public void removeHighlighter(Highlighter highlighter) {
        // Removes only the first occurrence, matched with equals.
        highlighters.remove(highlighter);
    }

    /**
     * Updates the highlighter's UI from the currently set LookAndFeel.
     */
    protected void updateUI(Highlighter highlighter) {
        highlighter.updateUI();
    }

    /**
     * Resets the component's renderer before highlighting.
     */
    protected Component resetRenderer(Component component, Component_adapter componentAdapter) {
        return component;
    }

    /**
     * Gets all the highlighters as an array or Highlighter objects.
     */
    public Highlighter[] toArray() {
        // Returns a new array, so changing it does not change the line.
        return highlighters.toArray(new Highlighter[0]);
    }

    /**
     * Applies each highlighter of this line to the given component.
     */
    public Component apply(Component component, Component_adapter adapter){
        component = resetRenderer(component, adapter);
        
        // Later highlighters win, since each may overwrite what an earlier one set on the same
        // component.
        for (Highlighter highlighter: highlighters) {
           component = highlighter.highlight(component, adapter);
        }
        return component;
    }
}
