/*
 * Hands the whole parameter map to the editor that the base class located.
 */
package ima.ui;

import ima.controller.ProductEditor;

import java.util.Map;

/**
 * Removes a question from a package of the edited product ("cmd_producteditor_remove_question_from_package").
 */
public class ProductEditorRemoveQuestionFromPackageAction extends ProductEditor_action_base {

    public ProductEditorRemoveQuestionFromPackageAction() {
        super("cmd_producteditor_remove_question_from_package");
    }

    /**
     * Always returns true, so the parent view is re-transformed after each call; exceptions
     * propagate.
     */
    @Override
    protected boolean edit(ProductEditor editor, Map<Object, Object> parameters) throws Exception {
        editor.removeQuestionFromPackage(parameters);
        return true;
    }
}
