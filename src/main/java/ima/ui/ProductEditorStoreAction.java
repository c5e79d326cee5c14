package ima.ui;

import ima.controller.ProductEditor;

import java.util.Map;

/**
 * Writes the edited product into the tariff files of its release ("cmd_producteditor_store").
 */
public class ProductEditorStoreAction extends ProductEditor_action_base {

    public ProductEditorStoreAction() {
        super("cmd_producteditor_store");
    }

    @Override
    protected boolean edit(ProductEditor editor, Map<Object, Object> parameters) throws Exception {
        return editor.storeAsFile() != null;
    }
}
