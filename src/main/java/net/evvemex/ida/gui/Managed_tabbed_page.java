/*
 * A tab page for Managed_app_view views that saves the active view's model before another view is
 * added or a tab switch goes through, and keeps the current tab when that save fails. Closing a
 * view moves activation to a remaining view on the same model document, and giving focus to a view
 * retitles its tab with the document's description and refreshes the window. The active view and
 * the closed view are cast to Managed_app_view. Memento state handling does nothing.
 */
package net.evvemex.ida.gui;

import fad.app.IApplicationWindow;
import fad.app.IPageDescriptor;
import fad.app.IView;
import fad.app.page.Tabbed_page;
import fad.swingXt.Memento;
import fad.swingXt.Swing_panel;
import fad.util.Assert;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import managed_data.Managed_document;

public class Managed_tabbed_page extends Tabbed_page 
{

	public Managed_tabbed_page() 
	{
		init();
	}

	@Override
	public void add_view(IView view)
	{
		Managed_app_view current_view = (Managed_app_view) getActiveView();
		
		if (current_view != null) 
		{
			try
			{
				// A failed save is passed to Assert.debug and the new view is still added.
				current_view.ui_document().persist_model();
			}
			catch(Exception e)
			{				
				Assert.debug(e);
			}
		}
		
		// Managed views added here close the window when they become its last view.
		if (view instanceof Managed_app_view) 
		{
			((Managed_app_view) view).setCloseWindowOnLastView(true);
		}
	
		super.add_view(view);
	}
	
	public Managed_tabbed_page(IApplicationWindow window, IPageDescriptor descriptor) 
	{
        super(window, descriptor);        
        init();
    }	
	
	public void setTitle(IView view, String title) 
	{
		int index = -1;
		// getTabIndex gives -1 for a view with no tab, in which case no title changes.
		if ((index = getTabIndex(view)) != -1) 
		{
			getTabbedPane().setTitleAt(index, title);
		}
	}
    
    @Override
    public boolean close(IView view) 
    {	
    	
    	// Taken before closing so the remaining views can be compared with it by identity.
    	Managed_document old = ((Managed_app_view) view).model_document();
    	
    	if (super.close(view)) 
    	{
    		IView[] views = getViews();
    		
    		// The first remaining view on the same model document becomes active; when none shares
    		// it, the base class's choice stands, and both cases return true.
    		for (int i = 0; i < getViews().length; i++) 
    		{
    			Managed_app_view managedView = (Managed_app_view) views[i];
    			if (managedView.model_document() == old)
    			{
    				
    				active_view(views[i]);
    				return true;
    			}
    		}
    		return true;
    	} 
    	else 
    	{
    		return false;
    	}
    }

    @Override
	protected JTabbedPane createTabbedPane() 
   	{
		return new JTabbedPane();
	}
    
    @Override
	protected JComponent createComponent() 
    {
		JPanel panel = new Swing_panel(new BorderLayout());
		panel.add(getTabbedPane());
		return panel;
	}

    private void init() 
	{

	}
    
	@Override
	public void restoreState(Memento memento) 
	{

	}

	@Override
	public Memento getMemento() 
	{
		return null;
	}

	@Override
	public void saveState(Memento memento) 
	{
		
	}


	@Override
	protected void onTabChange(IView view) 
	{
		Managed_app_view current_view = (Managed_app_view) getActiveView();
		
		if (view == current_view)
			return;
		
    	if (current_view != null)
    	{	
    		// A FOCUS_LOST with this page's component as source is sent to a focused Swing
    		// component before the model is saved.
    		Component focus_owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    	
    		if (focus_owner != null && focus_owner instanceof JComponent) 
    		{
    			focus_owner.dispatchEvent(new FocusEvent(getComponent(), FocusEvent.FOCUS_LOST));        			    
    		}
    			
    	
    		try 
    		{ 
    			// If saving throws, the current view's tab is selected again and the base tab
    			// change is skipped.
    			current_view.ui_document().persist_model();
    		} 
    		catch (Exception e) 
    		{
    			Assert.debug(e);
    			getTabbedPane().setSelectedIndex(getTabIndex(current_view));
    			return;
    		}
    	}
    	
		super.onTabChange(view);
	}
	
	@Override
	public void active_view(IView active_view)
	{
		// Activating the view that is already active does nothing.
		if(active_view == getActiveView())
			return;
		
		super.active_view(active_view);
	}
	
	@Override
	protected boolean give_focus_to(IView view)
	{
		if (super.give_focus_to(view)) 
		{
			Managed_app_view managed_view = (Managed_app_view) view;
			Managed_document document = managed_view.model_document();
			if (document != null) 
			{
				// The tab title follows the model document's description only when the view has a
				// document.
				setTitle(view, document.description());
			}
			
			
			getApplicationWindow().refresh_window();
			return true;
		}
		return false;
	}
}
