/*
 * A state action that shows an application page by id and reports itself selected while that page
 * is the last one opened. Executing reads the "page" parameter and asks the active window to show
 * that page. As a page listener on the window manager, it records the id of each page that opens.
 * getValue compares that id with the default page parameter to answer the selected state.
 */
package fad.swingXt.action;

import fad.app.IApplicationPage;
import fad.app.IApplicationWindow;
import fad.app.IPageDescriptor;
import fad.app.IPageListener;
import fad.app.impl.Application;
import fad.app.impl.WindowManager;
import fad.util.Assert;

import java.util.Map;

import javax.swing.Icon;

import galteza.text.Strings;

public class ShowPageStateAction extends Swing_action_base implements IPageListener
{
	public static final String PAGE_ID = "page";
	private boolean pageListenerAdded = false;
	
	public ShowPageStateAction() {
		// The delegated constructor already runs init, so init runs twice here; the flag keeps the
		// listener from being added twice.
		this("action");
		init();
	}
	
	public ShowPageStateAction(String id, Icon Icon) {
		super(id, Icon);
		init();
	}
	
	public ShowPageStateAction(String id) {
		super(id);
		init();
	}
	
	@Override
	public void putDefaults(Map<Object, Object> m) {
		super.putDefaults(m);
	}
	
	@Override
	public void putDefaultParameter(Object key, Object d) {
		if( PAGE_ID.equals(key) ) {
			// The page id is only looked up to log a debug message when no page has it; the value
			// is stored either way.
			IPageDescriptor pd = Application.getObject(d.toString(), IPageDescriptor.class);
			if( pd == null ) Assert.debug("page not found %s", d);
		}
		super.putDefaultParameter(key, d);
	}
	
	@Override
	public void putParameter(Object key, Object obj) {
		super.putParameter(key, obj);
	}
	
	public void init() {
		setActionCommand("cmd_show_page");
		WindowManager wm = Application.getWindowManager();
		// With no window manager yet, no listener is registered, and a later init call can still
		// add it.
		if( wm != null && !pageListenerAdded) {
			wm.addPageListener(this);
			pageListenerAdded = true;
		}
	}

	@Override
	protected boolean doExecute() throws Throwable
	{		
		IApplicationWindow aw = Application.getActiveWindow();
		String pid = (String) getParameter(PAGE_ID);

		// Returns false, and changes no selection, when there is no active window or no page
		// parameter.
		if (aw != null && pid != null)
			aw.showPage(pid);
		else
			return false;
		setSelected(true);
		return true;
	}

	@Override
	public Object getGroup() {
		return ShowPageStateAction.class.getName();
	}
	
	@Override
	public boolean isStateAction() {
		return true;
	}
	
	/**
	 * Starts empty, so an action whose default page id is null or empty reports selected before
	 * any page opens.
	 */
	private String current_page_id = "";
	
	private void on_page_event( IApplicationPage page, boolean active)
	{
		// Closing a page does not clear the id, so it stays the id of the last page opened.
		if( active ) {
			current_page_id = Strings.nullToEmpty(page.getId());
		}
	}
	
	@Override
	public Object getValue(String key) {
		switch (key) {
		case SELECTED_KEY:
			// Compares against the default page parameter, not the per-execution one, so selection
			// follows the configured page.
			return current_page_id.equals( Strings.nullToEmpty((String) getDefaults().get(PAGE_ID)) );
		default:
			return super.getValue(key);
				
		}
		
	}
	
	@Override
	public void pageOpened(IApplicationPage page) {
		on_page_event(page, true);
	}

	@Override
	public void pageClosed(IApplicationPage page) {
		on_page_event(page, false);
	}

}
