/*
 * Hands all action parameters unchanged to the editor that the base class located.
 */
package ima.ui;

import ima.controller.ProductEditor;

import java.util.Map;

/**
 * Adds an asset parameter to the edited product ("cmd_producteditor_add_asset_parameter_to_product").
 */
public class ProductEditorAddAssetParameterToProductAction extends ProductEditor_action_base {

    public ProductEditorAddAssetParameterToProductAction() {
        super("cmd_producteditor_add_asset_parameter_to_product");
    }

    /**
     * Always returns true, so the base class re-transforms the parent view; an exception from the
     * editor propagates instead.
     */
    @Override
    protected boolean edit(ProductEditor editor, Map<Object, Object> parameters) throws Exception {
        editor.addAssetParameterToProduct(parameters);
        return true;
    }
}
