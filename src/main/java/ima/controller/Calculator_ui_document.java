/*
 * UI document for the calculator. It carries the "enable_web_frontend" parameter across
 * transformations and builds a chain made of one stylesheet.
 */
package ima.controller;

import java.util.Map;

import managed_data.Abstract_document;
import managed_data.Managed_document;
import managed_data.Managed_stylesheet;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;
import managed_data.Xsl_transformation_chain_element;

public class Calculator_ui_document
	extends Web_ui_document_base
{
    private Object enable_web_frontend_param;

	protected Calculator_ui_document(Managed_document model_document) {
		super(model_document);
	}

	public Calculator_ui_document(String				xmlres,
                                  Managed_ui_document   parent,
                                  Managed_document		model_document) {
		super(xmlres, parent, model_document);
	}

    @Override
    public boolean on_pre_transform(Managed_transformation_chain transformationChain, Abstract_document caller, Map<Object, Object> parameters, boolean partialTransformation)
    {
        // Reads the parameter while the field is still null. Once a non-null value has been
        // captured, it is written back on every later call, so later callers cannot change or
        // remove it.
        if (this.enable_web_frontend_param == null) {
            this.enable_web_frontend_param = parameters.get("enable_web_frontend");
        }
        parameters.put("enable_web_frontend", this.enable_web_frontend_param);
        return super.on_pre_transform(transformationChain, caller, parameters, partialTransformation);
    }

    @Override
    protected Managed_transformation_chain create_default_transformation_chain()
    {
        Managed_transformation_chain tc = new Managed_transformation_chain(this);

        // The chain holds only the template named by this view's template id, taken from the model
        // document's configuration.
        Managed_stylesheet primary_template = model_document().configuration().getTemplate(getTemplateId());

        tc.add( new Xsl_transformation_chain_element(primary_template) );

        return tc;
    }

}
