/*
 * Passes the full parameter map unchanged to the editor that the base class found.
 */
package ima.ui;

import ima.controller.ProductEditor;

import java.util.Map;

/**
 * Removes a package from the edited product ("cmd_producteditor_remove_package_from_product").
 */
public class ProductEditorRemovePackageFromProductAction extends ProductEditor_action_base {

    public ProductEditorRemovePackageFromProductAction() {
        super("cmd_producteditor_remove_package_from_product");
    }

    /**
     * Unconditional true makes the base class re-transform the parent view; exceptions from the
     * editor propagate.
     */
    @Override
    protected boolean edit(ProductEditor editor, Map<Object, Object> parameters) throws Exception {
        editor.removePackageFromProduct(parameters);
        return true;
    }
}
