/*
 * UI document for a company, shown as a wizard. Its transformation chain always applies the view's
 * own template. It then adds one stylesheet per wizard level, each running only when
 * current_wizard_level equals that level's label. Before transforming the "discounts" view with
 * "on_show_discounts" set to "true", it first transforms the model document, which enables
 * Company's discount-release step. It then resets the flag so the step is not repeated.
 */
package ima.controller;

import ima.history.IMA_ui_history_mgr;

import java.util.Map;

import managed_data.Abstract_document;
import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_stylesheet;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;
import managed_data.Xsl_transformation_chain_element;

public class Company_ui_document
    extends IMA_ui_document
{

    public Company_ui_document(String 				resId,
    						   Managed_ui_document	parent,
                               Managed_document 	node,
                               IMA_ui_history_mgr	pl_history_mgr)
        throws Managed_exception
    {
        super(resId, parent, node, pl_history_mgr);
    }

    @Override
    public boolean on_pre_transform(Managed_transformation_chain	transformationChain,
									Abstract_document				sourceDoc,
									Map<Object, Object>				parameters,
									boolean							partialTransformation)
    {
        // Assumes the caller is a Company_ui_document; any other source document makes this cast
        // throw ClassCastException.
        String wizard_level = ((Company_ui_document)sourceDoc).getTemplateId();
        if (sourceDoc.is_view() && "discounts".equals(wizard_level) && "true".equals(parameters.get("on_show_discounts"))) {
            // Runs the model transformation with the flag still "true", so Company's
            // gen_discount_releases_xsl_enabled accepts it. Setting "false" afterwards keeps later
            // transformations from triggering it again.
            model_document().transform(true, parameters);
            parameters.put("on_show_discounts", "false");
        }
        return super.on_pre_transform(transformationChain, sourceDoc, parameters, partialTransformation);
    }

    @Override
    protected Managed_transformation_chain create_default_transformation_chain() 	{
    	Managed_transformation_chain	tc = new Managed_transformation_chain(this);
        Managed_configuration	config = model_document().configuration();
        String 					templateId = getTemplateId();

        Managed_stylesheet primary_template 		= config.getTemplate(templateId);
        Managed_stylesheet address_template 		= config.getTemplate("adresse");
        Managed_stylesheet lifecycle_template 		= config.getTemplate("lebensabschnitt");
        Managed_stylesheet asset_template 			= config.getTemplate("assets");
        Managed_stylesheet contract_template 		= config.getTemplate("maklervertrag");
        Managed_stylesheet documentations_template 	= config.getTemplate("dokumenationen");
        Managed_stylesheet investment_xsl_template	= config.getTemplate("investment");
        Managed_stylesheet bank_connection_template	= config.getTemplate("bankverbindung");
        Managed_stylesheet inquiries_template 		= config.getTemplate("anfragen");
        Managed_stylesheet requests_template		= config.getTemplate("antraege");
        Managed_stylesheet contracts_template		= config.getTemplate("vertraege");
        Managed_stylesheet damages_template			= config.getTemplate("damages");
        Managed_stylesheet follow_up_template		= config.getTemplate("followup");
        Managed_stylesheet letters_template			= config.getTemplate("letters");
        Managed_stylesheet notes_template			= config.getTemplate("notes");
        Managed_stylesheet inbox_template			= config.getTemplate("inbox");
        Managed_stylesheet outbox_template			= config.getTemplate("outbox");
        Managed_stylesheet draft_template			= config.getTemplate("draft");
        Managed_stylesheet sent_template			= config.getTemplate("sent");
        Managed_stylesheet archive_template			= config.getTemplate("archive");

        Managed_stylesheet discounts_xsl			= config.getTemplate("discounts");
        Managed_stylesheet shortened_xsl			= config.getTemplate("verkuerzt");

        // The view's primary template is added unconditionally and comes first.
        tc.addXslStylesheetToTransformationChain(primary_template);
     	// All level labels below are distinct, so for a given level value at most one of these
     	// conditional stylesheets matches. The labels are case-sensitive and do not always equal
     	// the template ids; for example, template "discounts" runs at level "rabatte".
     	tc.add( new Xsl_transformation_chain_element(address_template, 	scope -> "Grunddaten".equals(current_wizard_level())) );
	    tc.add( new Xsl_transformation_chain_element(contract_template, 	scope -> "Maklervertrag".equals(current_wizard_level())) );
     	tc.add( new Xsl_transformation_chain_element(lifecycle_template, 	scope -> "Lebensabschnitt".equals(current_wizard_level())) );
    	tc.add( new Xsl_transformation_chain_element(asset_template, 		scope -> "Eigentum".equals(current_wizard_level())) );
	    tc.add( new Xsl_transformation_chain_element(documentations_template, scope -> "Beratungen".equals(current_wizard_level())) );
    	tc.add( new Xsl_transformation_chain_element(investment_xsl_template,scope -> "Investment".equals(current_wizard_level())) );
    	tc.add( new Xsl_transformation_chain_element(inquiries_template, 	scope -> "Anfragen".equals(current_wizard_level())) );
    	tc.add( new Xsl_transformation_chain_element(requests_template, 	scope -> "Antraege".equals(current_wizard_level())) );
    	tc.add( new Xsl_transformation_chain_element(contracts_template, 	scope -> "Vertraege".equals(current_wizard_level())) );
   	    tc.add( new Xsl_transformation_chain_element(bank_connection_template,	scope -> "Bankverbindung".equals(current_wizard_level())) );
	    tc.add( new Xsl_transformation_chain_element(damages_template, 		scope -> "Schaeden".equals(current_wizard_level())) );
	    tc.add( new Xsl_transformation_chain_element(follow_up_template, 	scope -> "Wiedervorlagen".equals(current_wizard_level())) );
   	    tc.add( new Xsl_transformation_chain_element(letters_template, 		scope -> "Briefe".equals(current_wizard_level())) );
	    tc.add( new Xsl_transformation_chain_element(notes_template, 		scope -> "Notizen".equals(current_wizard_level())) );
	    tc.add( new Xsl_transformation_chain_element(inbox_template,		scope -> "Posteingang".equals(current_wizard_level())) );
		tc.add( new Xsl_transformation_chain_element(outbox_template,		scope -> "Postausgang".equals(current_wizard_level())) );
 	    tc.add( new Xsl_transformation_chain_element(draft_template,		scope -> "Entwuerfe".equals(current_wizard_level())) );
	    tc.add( new Xsl_transformation_chain_element(sent_template,			scope -> "Gesendet".equals(current_wizard_level())) );
	    tc.add( new Xsl_transformation_chain_element(discounts_xsl,			scope -> "rabatte".equals(current_wizard_level())) );
	    tc.add( new Xsl_transformation_chain_element(shortened_xsl,			scope -> "verkuerzt".equals(current_wizard_level())) );
	    tc.add( new Xsl_transformation_chain_element(archive_template,		scope -> "archive".equals(current_wizard_level())) );

		return tc;
    }

}
