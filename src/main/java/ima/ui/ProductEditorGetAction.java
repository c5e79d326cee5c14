package ima.ui;

import ima.controller.ProductEditor;

import java.util.Map;

/**
 * Fetches the product of the release from the server into the editor ("cmd_producteditor_get").
 */
public class ProductEditorGetAction extends ProductEditor_action_base {

    public ProductEditorGetAction() {
        super("cmd_producteditor_get");
    }

    @Override
    protected boolean edit(ProductEditor editor, Map<Object, Object> parameters) throws Exception {
        return Boolean.TRUE.equals(editor.get(user(editor, parameters), pass(editor, parameters)));
    }
}
