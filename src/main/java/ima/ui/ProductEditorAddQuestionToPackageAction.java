package ima.ui;

import ima.controller.ProductEditor;

import java.util.Map;

/**
 * Adds a question to a package of the edited product ("cmd_producteditor_add_question_to_package").
 */
public class ProductEditorAddQuestionToPackageAction extends ProductEditor_action_base {

    public ProductEditorAddQuestionToPackageAction() {
        super("cmd_producteditor_add_question_to_package");
    }

    @Override
    protected boolean edit(ProductEditor editor, Map<Object, Object> parameters) throws Exception {
        editor.addQuestionToPackage(parameters);
        return true;
    }
}
