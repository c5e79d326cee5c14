/*
 * Page descriptor built around one managed ui document. Its id and name come from that document's
 * managed document, its page class is IDAHistoryPage, and its initial layout adds a single
 * Managed_app_view over the same ui document. Filtering and the title bar are off, the badge
 * provider and action map are null, and the filter placeholder is "Suchen".
 */
package net.evvemex.ida.gui;

import fad.app.IApplicationPage;
import fad.app.IPageDescriptor;
import fad.app.IPageLayoutBuilder;
import fad.swingXt.renderer.BadgeContentProvider;

import javax.swing.ActionMap;

import managed_data.Managed_document;
import managed_data.Managed_ui_document;

public class IDAPageDescriptor implements IPageDescriptor {

	/**
	 * getDocument, getId, getName and createInitialLayout all read this field, and a null value
	 * makes the first three throw.
	 */
	private Managed_ui_document view;
	
	public IDAPageDescriptor(Managed_ui_document view) {

		this.view = view;
		
		init();
	}
	
	private void init() {

	}
	
	@Override
	public Class<? extends IApplicationPage> page_class() {

		return IDAHistoryPage.class;
	}

	@Override
	public BadgeContentProvider getBadgeContentProvider() {
	
		return null;
	}

	@Override
	public boolean isFilteringEnabled() {
	
		return false;
	}

	@Override
	public String getFilterFieldPlaceholder() {

		return "Suchen";
	}

	public Managed_document getDocument() {

		return view.getMNDocument();
	}
	
	@Override
	public String getId() {
		return view.getMNDocument().getId();
	}

	@Override
	public String getName() {
		
		return view.getMNDocument().description();
	}

	@Override
	public boolean isUsingTitlebar() {
		
		return false;
	}
	
	@Override
	public void createInitialLayout(IPageLayoutBuilder layout) {
		
		layout.add_view(new Managed_app_view(view), null);
	}

	@Override
	public ActionMap getActionMap() {

		return null;
	}

}
