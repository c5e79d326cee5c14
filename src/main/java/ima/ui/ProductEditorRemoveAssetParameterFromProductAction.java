/*
 * Hands all action parameters unchanged to the editor that the base class located.
 */
package ima.ui;

import ima.controller.ProductEditor;

import java.util.Map;

/**
 * Removes an asset parameter from the edited product ("cmd_producteditor_remove_asset_parameter_from_product").
 */
public class ProductEditorRemoveAssetParameterFromProductAction extends ProductEditor_action_base {

    public ProductEditorRemoveAssetParameterFromProductAction() {
        super("cmd_producteditor_remove_asset_parameter_from_product");
    }

    /**
     * Returning true unconditionally makes the base class re-transform the parent view; an editor
     * exception propagates instead.
     */
    @Override
    protected boolean edit(ProductEditor editor, Map<Object, Object> parameters) throws Exception {
        editor.removeAssetParameterFromProduct(parameters);
        return true;
    }
}
