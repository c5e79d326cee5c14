package ima.ui;

import fad.app.impl.dialog.Login_dialog;

import ima.controller.ProductEditor;

import java.awt.EventQueue;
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

    /**
     * The account of a server request, as user and password: the parameters' or the editor's, else
     * the one the user gives (Login_dialog); empty when the user cancels.
     */
    protected Optional<String[]> account(ProductEditor editor, Map<Object, Object> parameters) throws Exception {
        String user = user(editor, parameters);
        if (!user.isEmpty()) {
            return Optional.of(new String[] { user, pass(editor, parameters) });
        }
        Login_dialog[] login_dialog = new Login_dialog[1];
        Runnable ask = () -> {
            login_dialog[0] = new Login_dialog(parent_app_window());
            login_dialog[0].showPage();
        };
        if (EventQueue.isDispatchThread()) {
            ask.run();
        } else {
            EventQueue.invokeAndWait(ask);
        }
        if (login_dialog[0].isDialogCancelled()) {
            return Optional.empty();
        }
        return Optional.of(new String[] { login_dialog[0].getLoginName(), login_dialog[0].getPassword() });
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
