package ima.ui;

import ima.controller.ProductEditor;

import java.util.Map;

/**
 * Sends the edited product of the release to the server ("cmd_producteditor_send").
 */
public class ProductEditorSendAction extends ProductEditor_action_base {

    public ProductEditorSendAction() {
        super("cmd_producteditor_send");
    }

    @Override
    protected boolean edit(ProductEditor editor, Map<Object, Object> parameters) throws Exception {
        return Boolean.TRUE.equals(editor.send(user(editor, parameters), pass(editor, parameters)));
    }
}
