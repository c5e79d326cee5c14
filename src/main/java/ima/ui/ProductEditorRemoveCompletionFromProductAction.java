/*
 * Passes the whole parameter map to the editor that the base class found.
 */
package ima.ui;

import ima.controller.ProductEditor;

import java.util.Map;

/**
 * Removes a completion from the edited product ("cmd_producteditor_remove_completion_from_product").
 */
public class ProductEditorRemoveCompletionFromProductAction extends ProductEditor_action_base {

    public ProductEditorRemoveCompletionFromProductAction() {
        super("cmd_producteditor_remove_completion_from_product");
    }

    /**
     * Always true, so the base class re-transforms the parent view after each call; exceptions
     * propagate.
     */
    @Override
    protected boolean edit(ProductEditor editor, Map<Object, Object> parameters) throws Exception {
        editor.removeCompletionFromProduct(parameters);
        return true;
    }
}
