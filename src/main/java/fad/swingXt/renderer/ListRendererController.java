/*
 * Renders a List value as its element count, so a three-element list shows "3"; other values
 * render as labels.
 */
package fad.swingXt.renderer;

import java.util.List;

public class ListRendererController extends LabelRendererController {
    public ListRendererController() {
    }

    public ListRendererController(StringConverter controller) {
        super(controller);
    }

    public String getStringValue() {
        if (getValue() instanceof List)
            return String.valueOf(((List) getValue()).size());
        return super.getStringValue();
    }
}
