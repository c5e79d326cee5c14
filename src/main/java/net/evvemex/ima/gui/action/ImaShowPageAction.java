/*
 * Shows the page named by the "page" parameter, or by "id" when "page" is missing, but only in the
 * window whose id is "mainWindow". The active window falls back to the window that contains the
 * action's source. For ImaPageDescriptor beans, the action parameters are merged into the
 * descriptor and the page name becomes the legacy page id. When the current page is an
 * IDAMainHistoryPage, the descriptor's main view opens inside that page instead of replacing the
 * page. Otherwise the page is shown, and with "transform" set its active managed view is
 * transformed again. False means no page was shown.
 */
package net.evvemex.ima.gui.action;

import fad.app.IApplicationWindow;
import fad.app.IPageDescriptor;
import fad.app.IView;
import fad.app.IViewDescriptor;
import fad.app.impl.Application;
import fad.lang.Types;
import fad.swingXt.action.ShowPageAction;
import fad.util.Assert;

import ima.app.PageAndViewConfigurer;

import java.awt.Container;

import managed_data.Managed_ui_document;

import net.evvemex.ida.gui.IDAMainHistoryPage;
import net.evvemex.ida.gui.Managed_app_view;
import net.evvemex.ima.gui.page.ImaPageDescriptor;

public class ImaShowPageAction extends ShowPageAction {


	
	@Override
	protected boolean doExecute() throws Throwable {
		try {
			IApplicationWindow active_window = Application.getActiveWindow();
			if (active_window == null && source_window_ancestor().isPresent()) {
				Container window_ancestor = (Container) source_window_ancestor().get();
				active_window = Application.getWindowManager().getAppWindow(window_ancestor);
			}
			
			String page = (String) getParameter("page");
			if(page == null){
				// If both "page" and "id" are missing, toString throws; the exception is caught
				// below and the method returns false.
				page = getParameter("id").toString();
			}		    
	
		    if(active_window != null && page != null && active_window.getId().equals("mainWindow")){
		    	
		    	 IPageDescriptor newPageDesc = (IPageDescriptor) Application.getInstance().getBean(page);
		    	 if(newPageDesc instanceof ImaPageDescriptor)
		    	 {
		    		 ((ImaPageDescriptor)newPageDesc).getParameters().putAll(getParameters());
		    		 ((PageAndViewConfigurer.MnViewDescriptor)((ImaPageDescriptor)newPageDesc).main_view_descriptor()).legacy_page_id(page);
		    	 }
		    	
		    	// A history page keeps its own page, so only the main view is added to it, named
		    	// after the page descriptor. The method returns true even when the bean is not an
		    	// ImaPageDescriptor.
		    	if(active_window.getPage() instanceof IDAMainHistoryPage){
					
		    		IPageDescriptor idaPageDesc = (IPageDescriptor) Application.getInstance().getBean(page);
	
					if (idaPageDesc instanceof ImaPageDescriptor) {
						((ImaPageDescriptor) idaPageDesc).getParameters().putAll(getParameters());
						IViewDescriptor viewDescr = ((ImaPageDescriptor) idaPageDesc).main_view_descriptor();
						viewDescr.name(idaPageDesc.getName());
						((PageAndViewConfigurer.MnViewDescriptor)viewDescr).legacy_page_id(page);
						
						active_window.getPage().showView(viewDescr);
						
					}	    			
	    			return true;
				}	    	 
		    	 
		    	active_window.showPage(newPageDesc);
		    	
		    	if(Types.bool(getParameters().get("transform"))){
		    		IView active_view = active_window.getPage().getActiveView();
					if (active_view instanceof Managed_app_view) {
						Managed_ui_document ui_doc =  ((Managed_app_view) active_view).ui_document();
						
						// The parameters reach the managed document first, and that document is
						// transformed before its UI document, so the UI works from the updated
						// data.
						ui_doc.getMNDocument().getParameters().putAll(getParameters());
						ui_doc.getMNDocument().transform(true);
						
						ui_doc.transform(true);
					}		    		
		    	}
		    	
		    	return true;
		    	
		    	
		    } 
		    
		    
		} catch (Exception e) {
			Assert.debug(e);
		}

		return false;
	}
}
