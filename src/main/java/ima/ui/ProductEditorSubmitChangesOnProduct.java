package ima.ui;

import ima.controller.ProductEditor;

import java.util.Map;

/**
 * Takes the changes of the editor form into the edited product ("cmd_producteditor_submit_changes_on_product").
 */
public class ProductEditorSubmitChangesOnProduct extends ProductEditor_action_base {

    public ProductEditorSubmitChangesOnProduct() {
        super("cmd_producteditor_submit_changes_on_product");
    }

    @Override
    protected boolean edit(ProductEditor editor, Map<Object, Object> parameters) throws Exception {
        editor.submitChangesOnProduct(parameters);
        return true;
    }
}
