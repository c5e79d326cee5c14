package net.evvemex.xml.om.types;

import ima.controller.IMA_ui_document;
import ima.history.IMA_ui_history_mgr;

import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_ui_document;

/**
 * {@link IMA_ui_document} to manage {@link Archive_document}
 *
 */
public class Archive_ui_document extends IMA_ui_document {

	//== constructors ============================================================

	/**
	 * Constructor for archive ui document.
	 */
	public Archive_ui_document(final String location_id, final Managed_ui_document parent_ui_doc, 
			final Managed_document md, final IMA_ui_history_mgr history_mgr) throws Managed_exception {
		super(location_id, parent_ui_doc, md, history_mgr);
	}

	//== other methods ===========================================================

	/**
	 * {@inheritDoc}
	 * <p>
	 * Calling this method leads to nothing while the current wizard level is the filechooser.
	 * </p>
	 */
	@Override public void persist_model() throws Managed_exception {
		// Any other level, including a null level, persists as usual.
		if (! "filechooser".equals(current_wizard_level()))
			super.persist_model();
	}

}
