package ima.ui;

import ima.controller.ProductEditor;

import java.util.Map;
import java.util.Optional;

import managed_data.Managed_document;
import managed_data.Managed_ui_document;

import net.evvemex.ida.gui.action.Managed_abstract_action;

/**
 * An action of the product editor: it works on the editor document (the action's domain object,
 * else the document of the view it was started from) and shows the view again afterwards.
 */
abstract class ProductEditor_action_base extends Managed_abstract_action {

    ProductEditor_action_base(String action_command) {
        super(action_command);
    }

    /** Does the action's work on the editor; false when nothing was done. */
    protected abstract boolean edit(ProductEditor editor, Map<Object, Object> parameters) throws Exception;

    private Optional<ProductEditor> editor() throws Exception {
        Optional<Managed_document> target = domain_object();
        if (target.isPresent() && target.get() instanceof ProductEditor) {
            return Optional.of((ProductEditor) target.get());
        }
        Optional<Managed_ui_document> ui_document = parent_ui_document();
        if (ui_document.isPresent() && ui_document.get().getMNDocument() instanceof ProductEditor) {
            return Optional.of((ProductEditor) ui_document.get().getMNDocument());
        }
        return Optional.empty();
    }

    @Override
    protected boolean doExecute() throws Throwable {
        Optional<ProductEditor> editor = editor();
        if (!editor.isPresent()) {
            return false;
        }
        boolean done = edit(editor.get(), getParameters());
        Optional<Managed_ui_document> ui_document = parent_ui_document();
        if (done && ui_document.isPresent()) {
            ui_document.get().transform(true);
        }
        return done;
    }

    /** The account of a server request: the parameters "user" and "pass", else the editor's. */
    static String user(ProductEditor editor, Map<Object, Object> parameters) {
        Object user = parameters.get("user");
        return user != null ? user.toString() : editor.getUsername();
    }

    static String pass(ProductEditor editor, Map<Object, Object> parameters) {
        Object pass = parameters.get("pass");
        return pass != null ? pass.toString() : editor.getPassword();
    }
}
