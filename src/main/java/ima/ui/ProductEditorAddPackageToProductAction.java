/*
 * Ignores the action's parameters entirely, because the editor call takes none.
 */
package ima.ui;

import ima.controller.ProductEditor;

import java.util.Map;

/**
 * Adds a package to the edited product ("cmd_producteditor_add_package_to_product").
 */
public class ProductEditorAddPackageToProductAction extends ProductEditor_action_base {

    public ProductEditorAddPackageToProductAction() {
        super("cmd_producteditor_add_package_to_product");
    }

    /**
     * Returning true unconditionally makes the base class re-transform the parent view after every
     * call.
     */
    @Override
    protected boolean edit(ProductEditor editor, Map<Object, Object> parameters) throws Exception {
        editor.addPackageToProduct();
        return true;
    }
}
