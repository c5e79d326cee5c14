package net.evvemex.ida.gui;

import fad.app.IApplicationPage;
import fad.app.IPageDescriptor;
import fad.app.IPageListener;
import fad.app.IView;
import fad.app.IViewListener;
import fad.swingXt.action.Swing_action_list;
import fad.swingXt.widget.statusbar.IStatusBar;

import java.awt.Window;
import java.util.Map;

import managed_data.Abstract_document;
import managed_data.Managed_transform_listener_swing;

public class IDAWindow extends Managed_window implements IPageListener, IViewListener {

	private class Handler implements Managed_transform_listener_swing  {

		@Override
		public void on_should_transform(Abstract_document sender, Map<Object, Object> state) {

		}
		
		
		@Override
		public void on_transformed(Abstract_document sender, Map<Object, Object> state) {

			if (sender.is_model()) {
				
			}
		}
	}
	public static final String ID = "idaWindow";

	public IDAWindow() {

		super();

		init();
	}

	@Override
	public String getId() {

		return IDAWindow.ID;
	}
	
	@Override
	public boolean hasAction(String action) {
		if("cmd_call_external".equals(action)) {
			
			return true;
		}
		return super.hasAction(action);
	}
	
	private void init() {

		setApplicationPageId("idaPage");
		setPageClass(IDAHistoryPage.class);

		getWindowConfigurer().setTitle("%s");
		// it makes no status bar (createStatusBar below)
		getWindowConfigurer().setShowStatusBar(false);

		// The window listens to its own pages so it can attach itself as a view listener when a
		// page opens and detach when it closes.
		addPageListener(this);
	}

	@Override
	protected void initWindow() {

		super.initWindow();
	}

	@Override
	public void showPage(IPageDescriptor page_descriptor) {

		super.showPage(page_descriptor);
		// The refresh runs after the superclass has switched pages, so the window reflects the new
		// page.
		refresh_window();
	}

	@Override
	protected IStatusBar createStatusBar(Window owner) {

		// No status bar is created, and the menu bar and tool bar below return no action lists
		// either.
		return null;
	}

	@Override
	public Swing_action_list getMenuBarActionList() {

		return null;
	}

	@Override
	public Swing_action_list getToolBarActionList() {

		return null;
	}

	@Override
	public void pageClosed(IApplicationPage page) {

		// This undoes the addViewListener() call from pageOpened(), so a closed page keeps no
		// reference to this window.
		page.removeViewListener(this);
	}

	@Override
	public void pageOpened(IApplicationPage page) {

		page.addViewListener(this);
	}

	@Override
	public void viewOpened(IApplicationPage page, IView view) {

	}

	@Override
	public void viewClosed(IView view) {


	}

	@Override
	public void viewFocusGained(IView view) {

	}

	@Override
	public void viewFocusLost(IView view) {

	}
}
