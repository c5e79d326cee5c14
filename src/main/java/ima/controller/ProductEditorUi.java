/*
 * ProductEditorUi is the UI document for a ProductEditor; its transformation chain always applies
 * the UI's own template first. It then adds eight level stylesheets from the model's
 * configuration, each guarded by a test on /Wizard/@currentLevel. For any single level value, at
 * most one of these level stylesheets runs. The post-transform hook simply delegates to the
 * superclass.
 */
package ima.controller;

import java.util.Map;

import managed_data.Abstract_document;
import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_stylesheet;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;
import managed_data.Xsl_transformation_chain_element;

public class ProductEditorUi extends Managed_ui_document {

	public ProductEditorUi(String docid, Managed_ui_document outer_document, Managed_document model)
			throws Managed_exception {
		super(docid, outer_document, model); 
	}
	@Override
	protected void on_post_transform (Managed_transformation_chain scope, Abstract_document target_document, Map<Object, Object> parameters) {
		super.on_post_transform(scope, target_document, parameters);
	}
	@Override
	protected Managed_transformation_chain create_default_transformation_chain() {
		Managed_transformation_chain chain = new Managed_transformation_chain(this);
		Managed_configuration config = model_document().configuration();
		// The UI's own template has no condition and always runs before the level stylesheets.
		Managed_stylesheet template = config.getTemplate(this.getTemplateId());
		Managed_stylesheet preview = config.getTemplate("level-preview");
		Managed_stylesheet product = config.getTemplate("level-product");
		Managed_stylesheet ncp = config.getTemplate("level-ncp");
		Managed_stylesheet packages = config.getTemplate("level-packages");
		Managed_stylesheet assets = config.getTemplate("level-assets");
		Managed_stylesheet others = config.getTemplate("level-others");
		Managed_stylesheet questionsorder = config.getTemplate("level-questionsorder");
		Managed_stylesheet completioneditor = config.getTemplate("level-completioneditor");

		chain.addXslStylesheetToTransformationChain(template);
		// Each condition compares currentLevel with one fixed name. If currentLevel matches none
		// of them, only the template runs.
		chain.add(new Xsl_transformation_chain_element(preview, scope -> scope.document.xpath_bool("/Wizard/@currentLevel eq 'preview'")));
		chain.add(new Xsl_transformation_chain_element(product, scope -> scope.document.xpath_bool("/Wizard/@currentLevel eq 'product'")));
		chain.add(new Xsl_transformation_chain_element(ncp, scope -> {
			return scope.document.xpath_bool("/Wizard/@currentLevel eq 'ncp'");
		}));
		chain.add(new Xsl_transformation_chain_element(packages, scope -> {
			return scope.document.xpath_bool("/Wizard/@currentLevel eq 'packages'");
		}));
		chain.add(new Xsl_transformation_chain_element(assets, scope -> {
			return scope.document.xpath_bool("/Wizard/@currentLevel eq 'assets'");
		}));
		chain.add(new Xsl_transformation_chain_element(others, scope -> {
			return scope.document.xpath_bool("/Wizard/@currentLevel eq 'others'");
		}));
		chain.add(new Xsl_transformation_chain_element(questionsorder, scope -> {
			return scope.document.xpath_bool("/Wizard/@currentLevel eq 'questionsorder'");
		}));
		chain.add(new Xsl_transformation_chain_element(completioneditor, scope -> {
			return scope.document.xpath_bool("/Wizard/@currentLevel eq 'completioneditor'");
		}));
		return chain;
	}
}
