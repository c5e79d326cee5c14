/*
 * Needs an account before sending: one is taken from the parameters, the editor, or a login
 * dialog.
 */
package ima.ui;

import ima.controller.ProductEditor;

import java.util.Map;
import java.util.Optional;

/**
 * Sends the edited product of the release to the server ("cmd_producteditor_send").
 */
public class ProductEditorSendAction extends ProductEditor_action_base {

    public ProductEditorSendAction() {
        super("cmd_producteditor_send");
    }

    /**
     * A cancelled dialog gives false without sending; a null or false result from send also gives
     * false, and the view is then not re-transformed.
     */
    @Override
    protected boolean edit(ProductEditor editor, Map<Object, Object> parameters) throws Exception {
        Optional<String[]> account = account(editor, parameters);
        return account.isPresent() && Boolean.TRUE.equals(editor.send(account.get()[0], account.get()[1]));
    }
}
