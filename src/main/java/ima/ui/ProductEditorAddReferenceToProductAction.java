/*
 * Forwards the full parameter map unchanged to the editor that the base class found.
 */
package ima.ui;

import ima.controller.ProductEditor;

import java.util.Map;

/**
 * Adds a reference to the edited product ("cmd_producteditor_add_reference_to_product").
 */
public class ProductEditorAddReferenceToProductAction extends ProductEditor_action_base {

    public ProductEditorAddReferenceToProductAction() {
        super("cmd_producteditor_add_reference_to_product");
    }

    /**
     * Always true, so the parent view is re-transformed afterwards; exceptions from the editor
     * propagate.
     */
    @Override
    protected boolean edit(ProductEditor editor, Map<Object, Object> parameters) throws Exception {
        editor.addReferenceToProduct(parameters);
        return true;
    }
}
