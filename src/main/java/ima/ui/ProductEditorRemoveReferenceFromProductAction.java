/*
 * Forwards all action parameters unchanged to the editor that the base class found.
 */
package ima.ui;

import ima.controller.ProductEditor;

import java.util.Map;

/**
 * Removes a reference from the edited product ("cmd_producteditor_remove_reference_from_product").
 */
public class ProductEditorRemoveReferenceFromProductAction extends ProductEditor_action_base {

    public ProductEditorRemoveReferenceFromProductAction() {
        super("cmd_producteditor_remove_reference_from_product");
    }

    /**
     * Returning true unconditionally makes the base class re-transform the parent view; editor
     * exceptions propagate.
     */
    @Override
    protected boolean edit(ProductEditor editor, Map<Object, Object> parameters) throws Exception {
        editor.removeReferenceFromProduct(parameters);
        return true;
    }
}
