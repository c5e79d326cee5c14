/*
 * Application configuration document, loaded from a fixed id and switched to the RICH state, with
 * its own ui document for the "mainWindow" location. That ui document remembers the sitemap level
 * and config parameters from its own last transformation. It supplies them again to later
 * transformations that arrive without a level id. Every other location gets the superclass's ui
 * document.
 */
package net.evvemex.xml.om.types;

import java.util.Map;

import galteza.text.Strings;

import managed_data.Abstract_document;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;

public class ImaConfig extends Managed_document {

	/**
	 * Returns the IMA appl configuration
	 * @return
	 * @throws Managed_exception
	 */
	public static ImaConfig getImaConfiguration() throws Managed_exception {
		// Each call loads the document anew, casts it to ImaConfig and switches it to RICH before
		// returning it.
		final ImaConfig imaConfig = (ImaConfig) Managed_document.load(Managed_document_id.get("/db/ima/Config/config.xml"));
    	imaConfig.turn_into(StateType.RICH);
    	return imaConfig;	
	}
	
	 
	/**
	 * {@link Managed_ui_document} for the appls mainWindow
	 *
	 */
	@SuppressWarnings("serial")
	private class MainWindowUiDocument extends Managed_ui_document {
		/**
		 * Null until this ui document's first own post-transform, which keeps the restore in
		 * on_pre_transform inactive until then.
		 */
		private String currentLevelId;
		private String config;
		
	    public static final String XSL_PARAMETER_SITEMAP_LEVEL_ID = "sitemapLevelId"; 
	    public static final String XSL_PARAMETER_CONFIG_ID = "config"; 
		
	    MainWindowUiDocument(final String creator_uri, final Managed_ui_document parent_ui_doc,
                final Managed_document md) throws Managed_exception {
            super(creator_uri, parent_ui_doc, md);
	    }

	    @Override
	    protected void on_post_transform(Managed_transformation_chain mtc,
	    		Abstract_document top_s, Map<Object, Object> parameter) {
	        super.on_post_transform(mtc, top_s, parameter);
	 
	        // Backup sitemap parameters, if transformation was called for this document (not for submodel documents)
	        if (top_s == this) {
	            currentLevelId = Strings.nullToEmpty((String) parameter.get(XSL_PARAMETER_SITEMAP_LEVEL_ID));
	            config = Strings.nullToEmpty((String) parameter.get(XSL_PARAMETER_CONFIG_ID));
	        }
	    }
	    

	    @Override
	    public boolean on_pre_transform(Managed_transformation_chain mtc, Abstract_document top_s,
	    		Map<Object, Object> parameter, boolean stop_processing) {
	 
	        // Transcribe sitemap level parameters, if transformation was called for this document (not for submodel documents)
	        if (top_s == this && !parameter.containsKey(XSL_PARAMETER_SITEMAP_LEVEL_ID) && currentLevelId != null) {
	            parameter.put(XSL_PARAMETER_SITEMAP_LEVEL_ID, currentLevelId);
	            parameter.put(XSL_PARAMETER_CONFIG_ID, config);
	        }
	        return super.on_pre_transform(mtc, top_s, parameter, stop_processing);
	    }
	}

	@Override
	public Managed_ui_document create_ui_document(Managed_ui_document parent_ui_doc, 
																			  String location_name, 
																			  Map<Object, Object> parameters) throws Managed_exception {
		switch (location_name) {
		case "mainWindow":
            // Caller parameters are put on the new main window ui document before it is returned.
            MainWindowUiDocument ui_document = new MainWindowUiDocument(location_name, parent_ui_doc, this);
            ui_document.putParameters(parameters);
            return ui_document;
		default:
			return super.create_ui_document(parent_ui_doc, location_name, parameters);
		}
	}



	/**
	 * Creates the default transformation chain for this configuration document.
	 */
	@Override protected Managed_transformation_chain create_default_transformation_chain() {
		// Only delegates, so this document uses the superclass's default chain.
		return super.create_default_transformation_chain();
	}

}
