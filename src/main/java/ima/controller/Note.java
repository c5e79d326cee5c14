/*
 * Note document with a computed "category" property and a pre-transform step. When the model's
 * view asks for assets and has no Template without an old attribute, the step appends a Template
 * element to the model. That element holds the id of the "keine Vorlage" template for the first
 * Sparte.
 */
package ima.controller;

import fad.app.error.Error_support;
import fad.swingXt.binding.data.Predicate;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import managed_data.Abstract_document;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_fetch_request;
import managed_data.Managed_transformation_chain;

public class Note extends Insurance_base {

	@Override
	public Object get(String propname) {
		switch (propname) {
		case "category":
			Optional<Insurance_type> it = insurance_type();
			// The category is the description of the insurance type, or null when there is none.
			return it.isPresent()? it.get().description() : null;
 		default: return super.get(propname);
		}
	}

	@Override
	protected boolean on_pre_transform( Managed_transformation_chain chain, Abstract_document model_view, Map<Object, Object> params, boolean transform_enabled ) {
		// The superclass result is ignored; this step always returns true.
		super.on_pre_transform(chain, model_view, params, transform_enabled);
		
		Abstract_document node = model_view;
		boolean createassets = node.xpath_bool( "/*/Assets" ) && !node.xpath_bool( "/*/Template[not(@old)]" );
		if( is_model() && createassets ) {
			List<Insurance_type> sparten = (List<Insurance_type>) ((Managed_document) node).get("Sparte"); 
			Insurance_type sparte = sparten.get(0);
			// A null first Sparte searches templates with an empty Sparte id.
			String sparte_id = sparte == null? "" : sparte.id().absolute_id();
			xml_root_element().append_element("Template").setText( default_template_id_for_class(sparte_id) );
		}
  
		return true;
	}
	
	
	/**
	 * look up the id of the "keine Vorlage" template for the insurance class
	 * @param spt_id
	 * @return <code>String</code>
	 */
	private String default_template_id_for_class(String spt_id) {
		// Returns an empty string when the fetch fails or no template is named "keine Vorlage".
		String default_id = "";
 		List<Managed_document> templates = null;
		
		Managed_fetch_request<Managed_document> fetch_request = new Managed_fetch_request.ManagedDocumentFetchRequest<>( "Template" );
		fetch_request.add( new Predicate("Sparte", "eq", spt_id ) );
		try {
			templates = fetch_request.execute();
		} catch (Managed_exception e) {
			Error_support.report(e);
			return default_id;
		}
		
		// The loop does not stop at a match, so with several matches the last one wins.
		for( Managed_document tpl : templates) {
			if ("keine Vorlage".equals((String) tpl.get("Name"))) {
				default_id = tpl.id().absolute_id();
			}
		}
		
		return default_id;
	}
}
