/*
 * Forwards the full parameter map to the editor that the base class located.
 */
package ima.ui;

import ima.controller.ProductEditor;

import java.util.Map;

/**
 * Adds a completion to the edited product ("cmd_producteditor_add_completion_to_product").
 */
public class ProductEditorAddCompletionToProductAction extends ProductEditor_action_base {

    public ProductEditorAddCompletionToProductAction() {
        super("cmd_producteditor_add_completion_to_product");
    }

    /**
     * Unconditional true makes the base class redraw the parent view after each successful call;
     * exceptions propagate.
     */
    @Override
    protected boolean edit(ProductEditor editor, Map<Object, Object> parameters) throws Exception {
        editor.addCompletionToProduct(parameters);
        return true;
    }
}
