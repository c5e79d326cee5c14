package ima.controller;

import fad.app.impl.Application;
import fad.swingXt.Memento;

import ima.history.IMA_ui_history_mgr;

import java.util.Map;

import galteza.text.Strings;

import managed_data.Abstract_document;
import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_stylesheet;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;
import managed_data.Xsl_transformation_chain_element;

import ixrerix.XmlDocument;

public class Note_ui_document extends IMA_ui_document {

	public Note_ui_document( String view, Managed_ui_document parent, Managed_document model, IMA_ui_history_mgr history_mgr ) throws Managed_exception {
		super( view, parent, model, history_mgr );
	}

	@Override
	protected Managed_transformation_chain create_default_transformation_chain() {
		Managed_transformation_chain chain = new Managed_transformation_chain( this );
		Managed_configuration config = this.model_document().configuration();
		Managed_stylesheet template = config.getTemplate( this.getTemplateId() );
		Managed_stylesheet include = new Managed_stylesheet( "evvemex/ima/views/style/include.xsl" );

		// wizard level specific stylesheets
		Managed_stylesheet basics = config.getTemplate("basics");
		Managed_stylesheet rating = config.getTemplate("rating");
		Managed_stylesheet details = config.getTemplate("vergleich");
		Managed_stylesheet Decision = config.getTemplate("entscheidung");
		Managed_stylesheet Documentation = config.getTemplate("dokumentation");
		Managed_stylesheet Templates = config.getTemplate("templates");
		// The template chosen by the UI document's template id is applied first and without a
		// condition.
		chain.addXslStylesheetToTransformationChain(template);
		// Grunddaten matches any level starting with that text; the other levels below need an
		// exact match.
		chain.add(new Xsl_transformation_chain_element( basics, scope -> 
				scope.document.xpath_bool("starts-with(/*/Wizard/@currentLevel, 'Grunddaten')")));
		chain.add(new Xsl_transformation_chain_element( rating, scope -> 
				scope.document.xpath_bool("/*/Wizard/@currentLevel eq 'rating'")));
		chain.add(new Xsl_transformation_chain_element( details, scope -> 
				scope.document.xpath_bool("/*/Wizard/@currentLevel eq 'details-gruppe'")));
		chain.add(new Xsl_transformation_chain_element( Decision, scope -> 
				scope.document.xpath_bool("/*/Wizard/@currentLevel eq 'Entscheidung'")));
		chain.add(new Xsl_transformation_chain_element( Documentation, scope -> 
				scope.document.xpath_bool("/*/Wizard/@currentLevel eq 'Dokumentation'")));
		chain.add(new Xsl_transformation_chain_element( Templates, scope -> 
				scope.document.xpath_bool("/*/Wizard/@currentLevel eq 'Vorlage'")));
		// Applied last and always, after whichever level stylesheet ran.
		chain.add(new Xsl_transformation_chain_element( include ));
		return chain;
	}

	
	@Override
	protected void on_pre_transform( XmlDocument model_document, Managed_stylesheet stylesheet, Map<Object, Object> parameters ) {
		super.on_pre_transform(model_document, stylesheet, parameters);
		if ( stylesheet != null && "dialog".equals(stylesheet.name()) ) {
			// The class comes from the document being transformed, while the result checks below
			// read the UI document's own model document.
			String classname = model_document.xpath_text("/*/Class");
			String value = Strings.nullToEmpty( (String) parameters.get("ratingSortedBy") );
			String preset_value = "";
			Memento mcomparison_sorting = Application.getInstance().getMemento().getChild("rating_sorting", true);
			Memento sort_toggle = mcomparison_sorting.getChildById( "Class", classname, true );
			// True when at least one rated product result has price text.
			boolean has_results = model_document().xpath_bool("/*/Temp/Rating/Product/Result/Price/text()");

			// Without a stored entry for the class, ratingSortedBy stays as passed in.
			if( sort_toggle != null ) {
				String preset = Strings.nullToEmpty( sort_toggle.getString("value"));				
				if ( has_results && value.isEmpty()) {
					preset_value = model_document().xpath_bool("/*/Temp/Rating/Product/Result/Target") ? "price_netto" : "price";
				}
				// An explicit value wins; otherwise the stored preset; otherwise the default. With
				// no value, no preset and results that have a Target, the result is "price_netto";
				// without results it is empty.
				parameters.put("ratingSortedBy", value.isEmpty() ? preset.isEmpty() ? preset_value : preset : value );
			}
		}  
	}

	@Override
	protected void on_post_transform(Managed_transformation_chain chain, Abstract_document model_view, Map<Object,Object> parameters ) {
		super.on_post_transform(chain, model_view, parameters);
		String classname = model_document().xpath_text("/*/Class"); 
		Memento mcomparison_sorting = Application.getInstance().getMemento().getChild("rating_sorting", true);
		String rating_result_sort_by = Strings.nullToEmpty( (String) parameters.get("ratingSortedBy") );
		Memento sort_toggle = mcomparison_sorting.getChildById( "Class", classname, true );
		// An empty value is not stored, so the remembered sorting for the class is kept.
		if( !rating_result_sort_by.isEmpty() ) {
			sort_toggle.putString("value", rating_result_sort_by );
		}		
	}

	
}
