package ima.ui;

import ima.controller.ProductEditor;

import java.util.Map;

/**
 * Exports the edited product as XML into a folder the user chooses ("cmd_producteditor_export").
 */
public class ProductEditorExportAction extends ProductEditor_action_base {

    public ProductEditorExportAction() {
        super("cmd_producteditor_export");
    }

    @Override
    protected boolean edit(ProductEditor editor, Map<Object, Object> parameters) throws Exception {
        editor.exportXml();
        return true;
    }
}
