package ima.ui;

import ima.controller.ProductEditor;

import java.util.Map;
import java.util.Optional;

/**
 * Fetches the product of the release from the server into the editor ("cmd_producteditor_get").
 */
public class ProductEditorGetAction extends ProductEditor_action_base {

    public ProductEditorGetAction() {
        super("cmd_producteditor_get");
    }

    @Override
    protected boolean edit(ProductEditor editor, Map<Object, Object> parameters) throws Exception {
        Optional<String[]> account = account(editor, parameters);
        return account.isPresent() && Boolean.TRUE.equals(editor.get(account.get()[0], account.get()[1]));
    }
}
