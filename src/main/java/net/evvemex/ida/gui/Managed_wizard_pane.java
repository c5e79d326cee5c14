/*
 * A wizard container that shows the pages of an IDA wizard model beside a left navigation list,
 * with a lower details area and a title area holding one bold label. Page changes go through
 * gotoPage, which runs the target page's show action and then onPostGotoPage. There, checkComplete
 * walks forward from the current page and, depending on the page's hide rule, lets the move
 * through, asks the user to confirm or refuses with an error dialog. refreshPagesMenu rebuilds the
 * navigation entries from the wizard's pages. A ModifiedListener attached to the shown page's
 * binding context keeps the selected entry's completion flag and the enabled state of later
 * entries up to date. refreshPagesMenu uses pagesMenu and the navigation list, so
 * createContentPane must have run first.
 */
package net.evvemex.ida.gui;

import fad.app.IApplicationWindow;
import fad.app.IView;
import fad.app.IViewDescriptor;
import fad.app.impl.Application;
import fad.app.impl.dialog.Application_dialog;
import fad.app.impl.dialog.ConfirmDialog;
import fad.app.impl.dialog.Message_dialog;
import fad.swingXt.Swing;
import fad.swingXt.Swing_dialog;
import fad.swingXt.Swing_dimension;
import fad.swingXt.Swing_list;
import fad.swingXt.Swing_panel;
import fad.swingXt.Swing_popup_menu;
import fad.swingXt.Swing_scroll_pane;
import fad.swingXt.action.ActionExecutionListener;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.binding.Binding;
import fad.swingXt.binding.BindingContext;
import fad.swingXt.binding.BindingContextListener;
import fad.swingXt.binding.BindingSupport;
import fad.swingXt.binding.BindingUtils;
import fad.swingXt.binding.ModifiedEvent;
import fad.swingXt.border.IBevelBorder;
import fad.swingXt.dialog.DefaultTitleAreaContainer;
import fad.swingXt.dialog.TitleAreaContainer;
import fad.swingXt.fuml.elm.Wizard_node;
import fad.swingXt.renderer.LabelRendererController;
import fad.swingXt.renderer.RendererController;
import fad.swingXt.resource.GUIResources;
import fad.swingXt.resource.impl.Image_registry;
import fad.swingXt.wizard.DefaultWizardContainer;
import fad.swingXt.wizard.WizardPage;
import fad.util.Assert;
import fad.util.LogUtils;
import fad.util.Stopwatch;
import fad.util.SystemUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import managed_data.Abstract_document;
import managed_data.Managed_transform_listener_swing;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;

import net.miginfocom.swing.MigLayout;

import ixrerix.XML_element;

/**
 * Both transform callbacks from Managed_transform_listener_swing have empty bodies, so
 * transformation events cause no reaction in this pane.
 */
public class Managed_wizard_pane extends DefaultWizardContainer implements Managed_transform_listener_swing {
	

	private Swing_panel pageContainer;
	/**
	 * Built in createContentPane, emptied on each refreshPagesMenu, and shown just below the
	 * button that fires the "goto" command.
	 */
	protected JPopupMenu pagesMenu;

	private JScrollPane navP;

	/**
	 * Together with navAutoHide this decides whether the left panel shows: while auto hide is on,
	 * the panel is visible only when navVisible is set and there is more than one navigation
	 * entry.
	 */
	private boolean navVisible = true;

	private boolean navAutoHide = true;

	private Swing_panel left_component;

	private JLabel title;

	/**
	 * Created lazily and kept hidden until setDetailsContentPane receives a non-null component.
	 */
	private Swing_panel detailsContainer;

	/**
	 * One instance is created and reused, so the object removed from a binding context is the same
	 * one that was added to it.
	 */
	private BindingContextListener bindingContextListener;

	private TitleAreaContainer titleAreaContainer;
	
	private NavigationHandler navigationHandler;
	protected Swing_list navigation;

	/**
	 * Read by the navigation renderer: when false, complete pages show the transparent icon
	 * instead of the complete icon.
	 */
	private boolean showComplete=false;

	/**
	 * Replaced by a new model on every refreshPagesMenu. It holds only NavigationListItem objects,
	 * and row indices match list indices, which the handler and ModifiedListener rely on.
	 */
	private DefaultListModel navigationModel;

	/**
	 * Binding context of the page currently shown. showView moves the listener from the old
	 * context to this one, and removeNotify detaches it.
	 */
	private BindingContext bindingContext;

	private Managed_ui_document parser;

	private Managed_transformation_chain.Managed_transform_listener markupListener;
	
	private BindingContextListener getContextListener() {
		if(bindingContextListener==null){
			bindingContextListener=new ModifiedListener();
		}
		return bindingContextListener;
	}

	public Managed_wizard_pane(Wizard_node.IDAWizardModel model) {
		super(model);
		
		// The ui document is read again in addNotify, so the field follows the model's current
		// document each time the pane is added to a hierarchy.
		parser=getWizardModel().ui_document();
		
		setTitleAreaVisible(true);
	}

	
	
	@Override
	public void showStartingPage() {
	}
	@Override
	public void addNotify() {
		parser=getWizardModel().ui_document();
		super.addNotify();
		// onPostGotoPage sets this flag after every navigation attempt; adding the pane to a
		// hierarchy clears it.
		if(request_focus_for_first_input_control_enabled) {
			request_focus_for_first_input_control_enabled=false;
		}
	}
	
	@Override
	public void on_should_transform(Abstract_document document,Map<Object,Object> context) {
		
	}
	@Override
	public void on_transformed(Abstract_document document,Map<Object,Object> context) {
		
	}
	
	

	/**
	 * Rebuilds the navigation entries, shows the model's current page and then runs that page's
	 * on-transform action, if it has one. Anything the action throws, including checked
	 * throwables, is rethrown wrapped in a RuntimeException.
	 */
	public void refresh() {
		Stopwatch lap=lap=Stopwatch.emplace_started();
		refreshPagesMenu();
		IDAWizardPage current_page=getWizardModel().getCurrentPage();
		showView(current_page);
		
		Swing_action action=current_page.getOnTransformAction();
		
		if(action!=null) {
			try {
				action.execute(this);
			}catch(Throwable ex) {
				throw new RuntimeException(ex);
			}
		}
		// Logs a warning with the stopwatch text only when the stopwatch reports the run as slow.
		if(lap.is_slow())SystemUtil.logger.warning("Managed_wizard_pane::refresh"+lap);
		
	}

	@Override
	public void removeNotify() {
		// Removes the listener so the context of the last shown page stops calling back into a
		// pane that has left the hierarchy.
		if(bindingContext!=null) {
			bindingContext.removeBindingContextListener(getContextListener());
		}
		super.removeNotify();
	}
	
	/**
	 * A white opaque panel with a one-pixel top line in a brightened control shadow colour, used
	 * as the strip under the navigation list.
	 */
	protected Swing_panel createDetailsContainer() {
		Swing_panel swing_panel = new Swing_panel(new BorderLayout(0, 0));
		swing_panel.setBackground(Color.WHITE);
		swing_panel.setOpaque(true);
		swing_panel.setBorder(new MatteBorder(1,0,0,0,UIManager.getColor("controlShadow").brighter()));
		return swing_panel;
	}
	
	/**
	 * One row of the navigation list. name holds the page id, is used for lookups and is what
	 * toString returns. caption is the text the renderer draws. complete is a public field so
	 * ModifiedListener can update it in place.
	 */
	private class NavigationListItem {
		private final String name;
		private final String caption;
		
		public boolean complete;
		private boolean disabled;
		
		public NavigationListItem(String name,String caption,boolean complete,boolean disabled){
			this.name=name;
			this.caption=caption;
			this.complete=complete;
			this.disabled=disabled;
		}

		public String getCaption() {
			return caption;
		}
		public boolean isDisabled() {
			return disabled;
		}
		public void setDisabled(boolean disabled) {
			this.disabled=disabled;
		}
		
		public boolean isComplete() {
			return complete;
		}

		public String getName() {
			return name;
		}

		
		@Override
		public String toString() {
			return name;
		}
	}
	
	private NavigationHandler getNavigationHandler() {
		if (navigationHandler == null) {
			navigationHandler = new NavigationHandler();
		}
		return navigationHandler;
	}

	/**
	 * Of all the callbacks, only mouseReleased and keyReleased act. Both reach change(int), which
	 * turns a row into a page change.
	 */
	private class NavigationHandler implements ListSelectionListener,MouseListener,KeyListener {

		public void valueChanged(ListSelectionEvent e) {
		}

		

		public void mouseClicked(MouseEvent e) {
			
		}

		public void mouseEntered(MouseEvent e) {
			
		}

		public void mouseExited(MouseEvent e) {
			
		}
		
		private void change() {
			change(navigation.getSelectedIndex());
		}

		/**
		 * Rows outside the model are ignored. For example, index -1 comes from a key release with
		 * no selection. A disabled row puts the selection back on the page actually shown.
		 * Otherwise the page is looked up by the row's name, and any throwable from gotoPage is
		 * swallowed, leaving the list as it is.
		 */
		private void change(int index) {
			navigation.requestFocus();
			if(index<0 || index>=navigationModel.getSize())return;
			NavigationListItem item=(NavigationListItem) navigationModel.get(index);
			
			if(item==null) {
				return;
			}
			if(item.disabled) {
				resetNavigationSelection();
				return;
			}
			String page_name = item.getName();
			
			try {
				gotoPage(page_name);
			} catch(Throwable e1) {
				// ignored
			}
		}
		
		private boolean mouse_pressed=false;
		public void mousePressed(MouseEvent e) {
			mouse_pressed=true;
		}
		public void mouseReleased(MouseEvent e) {
			mouse_pressed=false;
			navigation.requestFocus();
			Point point = e.getPoint();
			// The component adapter maps the mouse point to cell coordinates, and for a list the y
			// coordinate is the row index.
			int idx=navigation.getComponentAdapter().locationToCellCoordinates(point).y;
			
			change(idx);
		}

		public void keyPressed(KeyEvent e) {
			
		}

		/**
		 * Runs after keys such as the arrows have moved the selection, so keyboard movement
		 * navigates to the newly selected row.
		 */
		public void keyReleased(KeyEvent e) {
			change();
			
		}

		public void keyTyped(KeyEvent e) {
			
		}

		
		
	} 

	public static class Navigation_list extends Swing_list {

		public Navigation_list(ListModel model) {
			super(model);
		}
		
	}
	
	/**
	 * Each call makes a new model and list and registers the single shared handler for selection,
	 * mouse and key events. getLeftComponent calls this only once, when it first builds the panel.
	 */
	protected JScrollPane createNavContainer() {
		
		navigationModel = new DefaultListModel();
		navigation=new Navigation_list(navigationModel);
		
		// A null command means double clicks trigger no list action; single releases are handled
		// by NavigationHandler.
		navigation.setDoubleClickActionCommand(null);
		
		navigation.addFocusListener(new FocusAdapter() {
			
			@Override
			public void focusGained(FocusEvent e) {
			}
		});
		
		navigation.setRendererController(getNavigationRenderer());
		navigation.addListSelectionListener(getNavigationHandler());
		navigation.addMouseListener(getNavigationHandler());
		navigation.addKeyListener(getNavigationHandler());
		
		navP = new Swing_scroll_pane();
		// Horizontal scrolling is turned off, so entries are fitted to the panel width.
		navP.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		navP.setViewportView(navigation);
		navP.setBorder(null);
		navP.setViewportBorder(new IBevelBorder(1));
		
		return navP;
	}
	
	/**
	 * Uses a wrapping MigLayout holding only the content pane. createButtons is empty, so no
	 * button row is added here.
	 */
	@Override
	protected void createUI() {
		setLayout(new MigLayout("wrap"));
		add(createContentPane());
	}
	@Override
	protected void createButtons() {
	}

	protected Container getDetailsContainer() {
		if(detailsContainer==null) detailsContainer=createDetailsContainer();
		return detailsContainer;
	}
	
	/**
	 * A null component only hides the container and leaves its old content in place. A non-null
	 * component replaces whatever was there and shows the container.
	 */
	public void setDetailsContentPane(JComponent component) {
		if(component==null) {
			getDetailsContainer().setVisible(false);
		}else {
			getDetailsContainer().setVisible(true);
			getDetailsContainer().removeAll();
			getDetailsContainer().add(component,BorderLayout.CENTER);
		}
		
	}
	
	
	/**
	 * Built once: the navigation scroll pane in the centre, the hidden details container at the
	 * bottom, a preferred width of 180 with unbounded height, and a line on the right edge.
	 */
	protected JComponent getLeftComponent() {
		if(left_component==null) {
			left_component = new Swing_panel(new BorderLayout(Swing.scale(3), Swing.scale(3)));
			left_component.add(createNavContainer(), BorderLayout.CENTER);
			left_component.add(getDetailsContainer(),BorderLayout.SOUTH);
			getDetailsContainer().setVisible(false);
			
			left_component.setPreferredSize(new Swing_dimension(180,Integer.MAX_VALUE));
			left_component.setBorder(new MatteBorder(0,0,0,1,UIManager.getColor("controlShadow").brighter()));
		}
		return left_component;
	}

	@Override
	protected JComponent createContentPane() {
		// pagesMenu must exist before refreshPagesMenu runs, which removes all of its items.
		pagesMenu=new Swing_popup_menu();
		
		Swing_panel swing_panel = new Swing_panel(new BorderLayout(0, 0));
		swing_panel.setOpaque(true);
		
		swing_panel.add(getLeftComponent(),BorderLayout.WEST);

		swing_panel.add(getPageContainer(),BorderLayout.CENTER);
		
		return swing_panel;
	}

	@Override
	protected void buttonPressed(ActionEvent evt) {
		super.buttonPressed(evt);
		// Only the "goto" command opens the menu, anchored at x 0 and y equal to the source's
		// height, that is, directly under the button. The cast assumes the event source is a
		// JComponent.
		if (evt.getActionCommand().equals("goto")) {
			refreshPagesMenu();
			JComponent source = (JComponent) evt.getSource();
			int x = 0;
			int y = source.getSize().height;
			pagesMenu.show(source, x, y);
		}
	}

	/**
	 * Jumps to the first page the model reports as unacceptable and does nothing when there is
	 * none. Throwables are rethrown wrapped in a RuntimeException, the same as in showIncomplete.
	 */
	public void showUnacceptable() {
		try {
			WizardPage page = getWizardModel().getFirstUnacceptablePage();
			if (page != null)
				gotoPage(page.getName());
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	public void showIncomplete() {
		try {
			WizardPage page = getWizardModel().getFirstIncompletePage();
			if (page != null)
				gotoPage(page.getName());
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}
	public boolean gotoPage(String pageName) throws Throwable {
		return gotoPage(getWizardModel().getPage(pageName));
	}

	protected void resetNavigationSelection(final int index) {
		navigation.setSelectedIndex(index);
	}
	/**
	 * Compares the current page name with each entry's name, which refreshPagesMenu fills from the
	 * page id. If nothing matches, the selection is left unchanged.
	 */
	protected void resetNavigationSelection() {
		String name = getWizardModel().getCurrentPageName();

		for (int i=0;i<navigationModel.getSize();i++) {
			String page_name =((NavigationListItem) navigationModel.get(i)).getName();
			if (name.equals(page_name)) {
				resetNavigationSelection(i);
				return;
			}
		}
	}
	
	/**
	 * Returns false when the target is already current. Otherwise the focused control's value is
	 * pushed first. A page that is not an IDAWizardPage returns true without switching. Without a
	 * show action, onPostGotoPage runs at once and true is returned whatever it decides. With one,
	 * onPostGotoPage runs after the action, and the action's result is returned. Exceptions are
	 * passed to Assert.debug and also give true.
	 */
	public boolean gotoPage(final WizardPage page) throws Throwable {
		if (getWizardModel().getCurrentPageName().equals(page.getName())){
			return false;
		}
		try {
			// Pushes pending input from the focused control into the model before completeness is
			// judged.
			BindingUtils.pushCurrentFocus();

			String destinationPage = page.getName();
			String sourcePage = getWizardModel().getCurrentPageName();

			if (!(page instanceof IDAWizardPage))
				return true;

			IDAWizardPage wizard_page = (IDAWizardPage) page;

			Swing_action show_action = wizard_page.getOnPageShowAction();
			
			if (show_action == null) {
				onPostGotoPage(sourcePage,destinationPage);
				return true;
			}

			/* register a new ActionExecutionListener */
			show_action.addActionExecutionListener(new ActionExecutionListener() {

				@Override
				public void preExecution(Swing_action_base action) {

				}

				@Override
				public void postExecution(final Swing_action_base action) {
					// invokeLater defers the check to a later event-dispatch turn. Removing the
					// listener inside the runnable makes it fire only once, so later runs of the
					// same action do not repeat this navigation.
					SwingUtilities.invokeLater(() -> {
						onPostGotoPage(sourcePage,destinationPage);
						action.removeActionExecutionListener(this);
					});
				}
			});

			return show_action.execute(this);

		}catch(Exception ex) {
			Assert.debug(ex);
			return true;
		}
	}
	
	private boolean request_focus_for_first_input_control_enabled=false;
	
	static{

		// Registers the three navigation icons under the IMG_ keys when the class loads; the
		// renderer fetches them by these keys.
		Image_registry imageRegistry = GUIResources.getImageRegistry();
				
		imageRegistry.put(Managed_wizard_pane.IMG_COMPLETE, SystemUtil.createImage(Managed_wizard_pane.class,"images/ready.png"));

		imageRegistry.put(Managed_wizard_pane.IMG_INCOMPLETE, SystemUtil.createImage(Managed_wizard_pane.class,"images/stop.png"));

		imageRegistry.put(Managed_wizard_pane.IMG_TRANSPARENT, SystemUtil.createImage(Managed_wizard_pane.class,"images/stopreadytrans.png"));
		
	}

	/**
	 * The current page name is set only after the completeness check passes, and the focus flag is
	 * set in the finally block on every path, including failure. Going back is never checked.
	 */
	private boolean onPostGotoPage(String sourcePage,String destinationPage) {
		try {
		// Moving to an earlier page skips the completeness check.
		if (getWizardModel().isPreviousPage(sourcePage, destinationPage)) {
			/* back */
		} else if (!checkComplete(getWizardModel().getPage(destinationPage))) {
			/* forward/jump: a page on the way may not be left */
			resetNavigationSelection();
			// When the move is refused, the list selection goes back to the current page, the
			// model document is transformed, and a transform of the ui document is submitted
			// through Managed_app_view.submit.
			getWizardModel().ui_document().model_document().transform();
			Managed_app_view.submit(this, o -> getWizardModel().ui_document().transform());
			return false;
		} else {
			/* forward/jump to */
		}
		getWizardModel().setCurrentPageName(destinationPage);
		return true;
		}finally {
			request_focus_for_first_input_control_enabled=true;
		}
	}

	public static final String IMG_COMPLETE = "complete_img";
	public static final String IMG_TRANSPARENT = "transparent_img";
	public static final String IMG_INCOMPLETE = "incomplete_img";

	/**
	 * Every model access in this class goes through this cast, so the wizard must be an
	 * IDAWizardModel.
	 */
	public Wizard_node.IDAWizardModel getWizardModel() {
		return (Wizard_node.IDAWizardModel) getWizard();
	}

	@Override
	protected boolean backPressed() {

		// Returns false when there is no previous page or when gotoPage refuses the move. Any
		// throwable is rethrown wrapped in a RuntimeException.
		String prevName = getWizardModel().getPreviousPageName();
		if (prevName != null) {
			try {

				if (!gotoPage(prevName))
					return false;

			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
			return true;
		}
		/* no previous page */
		return false;
	}
	private Component north;
	/**
	 * Docks the component at the top of the content pane with a MigLayout "dock north" constraint.
	 * Any earlier component added this way is removed first, so at most one is docked at a time.
	 */
	public void upper_panel(JComponent component) {
		Component north2=north;
		if(north2!=null) getContentPane().remove(north2);
		getContentPane().add(component, "dock north");
		north=component;
	}
	
	/**
	 * If the focus owner supports bindings, its binding pushes its value. Any other focus owner is
	 * asked on the event-dispatch thread to move focus to the next component.
	 */
	private void checkBinding() {
		
		Component owner=KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		if(owner instanceof BindingSupport) {
			Binding binding = ((BindingSupport)owner).getBinding();
			if(binding!=null) binding.push();
		}else if(owner!=null){
			Swing.dispatch_to_edt(() -> owner.transferFocus());
		}
		
	}
	

	/**
	 * Walks from the current page toward the target through getNextPage. It returns true on
	 * reaching the target, when the target is null, or past the last page. It stops at the first
	 * page that has a hide rule and is not complete by both the page's own check and the model's
	 * check. Example: current A has rule PREVENT and is incomplete, target C: A is not C and is
	 * incomplete, so the loop breaks and an error dialog refuses the move. If A were complete it
	 * would step to B, then to C, and return true.
	 */
	private boolean checkComplete(IDAWizardPage page) {
		checkBinding();
		
		IDAWizardPage lastPage = getWizardModel().getCurrentPage();

		IDAWizardPage currentPage = lastPage;

		List<Object> mList = new ArrayList<Object>();

		String lastPageName = null;

		// Default advice and title; the stopped page's own error message and title replace them
		// when set.
		String advice = "Bitte vervollständigen Sie die Daten um fortzufahren.";

		String errorTitle = "Sie können nicht fortfahren";

		boolean completed;

		/* walk towards the target page and stop at the first page whose hide rule is not satisfied */
		do {
			lastPageName = currentPage.getName();

			if (page == null || lastPageName.equals(page.getName())) {
				return true;
			}

			completed = currentPage.isComplete();

			if ((currentPage.getOnPageHideRule()==null) || (completed && getWizardModel().isPageComplete(lastPageName))) {
				if ((currentPage = (IDAWizardPage) getWizardModel().getNextPage(currentPage)) == null) {
					return true;
				}
			} else {
				break;
			}
		} while (currentPage != null);
		
		if(currentPage!=null && currentPage.getOnPageHideRule()!=null) {
			
			if(currentPage.getErrorMessage()!=null) advice=currentPage.getErrorMessage();
			if(currentPage.getErrorTitle()!=null) errorTitle=currentPage.getErrorTitle();
			
			// Runs only when the page calls itself complete but the model check failed. The first
			// incomplete binding supplies its path and, when present, its comment as the advice.
			if (completed) {
				BindingContext bindingContext = BindingUtils.findBindingContext(currentPage.getComponent());
				if (bindingContext != null) {
					for (Binding b : bindingContext.getAllBindings()) {
						if (!b.isComplete()) {
							if(b.getComment()!=null) advice=b.getComment();
							mList.add(b.getPath());
							break;
						}
					}
				}
			}
			// A page that calls itself complete and has no incomplete binding is let through even
			// though the model check failed.
			if (completed && mList.size() == 0 && currentPage.getOnPageHideRule()!=null) {
				return true;
			}
			// The dialog text is the title, a line break and then the advice.
			advice=errorTitle+"\n"+advice;

			Message_dialog dlg = new fad.app.impl.dialog.Message_dialog(getApplicationWindow());
			
			// WARN shows a confirm dialog whose buttons are renamed. It returns true only if the
			// last action command was "cmd_ok".
			if (currentPage.getOnPageHideRule()==IDAWizardPage.OnPageHideRule.WARN) {
				dlg = new ConfirmDialog(getApplicationWindow());
				dlg.getAlertMessagePage().finish_action().setName("Trotzdem fortfahren");
				dlg.getAlertMessagePage().cancel_action().setName("Abbrechen");
				dlg.setMessage(advice, LogUtils.WARN_INT);
				dlg.show();
				return dlg.getLastActionCommand().equals("cmd_ok");
				
			}
			
			// PREVENT and PREVENT_IF_INCOMPLETE both show an error dialog and refuse the move. Any
			// other rule value falls through to the final true.
			if (currentPage.getOnPageHideRule()==IDAWizardPage.OnPageHideRule.PREVENT) {
				dlg.setMessage(advice, LogUtils.ERROR_INT);
				dlg.show();
				return false;
			}

			if (currentPage.getOnPageHideRule()==IDAWizardPage.OnPageHideRule.PREVENT_IF_INCOMPLETE) {
				dlg.setMessage(advice, LogUtils.ERROR_INT);
				dlg.show();
				return false;
			}

		}

		return true;
	}

	@Override
	protected boolean pagePressed(String name) {
		return page(getWizardModel().getPage(name));
	}
	
	/**
	 * Checks completeness toward nextPage first. If there is no target, or the target is already
	 * current, and the document has changed, the ui document is transformed. If the page name is
	 * unchanged afterwards, the target becomes the page after the current one. Example: pressing
	 * next on the last page gives null, and after a transform that adds a page, the new following
	 * page is used. A target that is still null gives false.
	 */
	protected boolean page(IDAWizardPage nextPage) {
		try {
			if (!checkComplete(nextPage))
				return false;
		}catch(Throwable ex) {
			throw new RuntimeException(ex);
		}

		String page_name = getWizardModel().getCurrentPageName();
		
		if (nextPage==null || page_name.equals(nextPage.getName())) {
			
			if (getWizardModel().ui_document().getMNDocument().hasChanged()) {
				getWizardModel().ui_document().transform();
				/* at this point the current page name may have changed */
				String new_page_name = getWizardModel().getCurrentPageName();
				
				if(page_name.equals(new_page_name)) {
					nextPage=(IDAWizardPage) getWizardModel().getNextPage(getWizardModel().getPage(page_name)); 
				}
			}
		}
		if(nextPage==null) return false;
		
		
		try {

			if (!gotoPage(nextPage ))
				return false;

		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
		
		return true;
	}
	
	@Override
	protected boolean nextPressed() {
		IDAWizardPage nextPage = (IDAWizardPage) getWizardModel().getNextPage(getWizardModel().getCurrentPage());
		return page(nextPage);
	}

	/**
	 * Always true; page completeness is handled by checkComplete and isCurrentPageComplete.
	 */
	protected boolean isComplete() {
		return true;
	}
	/**
	 * True when every binding in the current page's binding context is complete, and also when
	 * there are no bindings. The loop stops at the first incomplete binding.
	 */
	public boolean isCurrentPageComplete() {
		boolean completed=true;
		for (Iterator i = BindingUtils
				.findBindingContext(((IDAWizardPage) getCurrentPage()).getComponent())
				.getAllBindings().iterator(); i.hasNext();) {
			Binding b = (Binding) i.next();
			if (!b.isComplete()) {
				completed=false;
				break;
			}
		}
		return completed;
	}
	
	public WizardPage getCurrentPage() {
		return getWizardModel().getCurrentPage();
	}

	@Override
	protected TitleAreaContainer getTitleAreaContainer() {
		// Created once and reused, so the label set up in createTitleArea is kept.
		if (titleAreaContainer != null) {
			return titleAreaContainer;
		}

		titleAreaContainer = new IDATitleAreaContainer();
		return titleAreaContainer;

	}

	/**
	 * Persists the model before closing. If persisting throws, the exception goes to Assert.debug,
	 * the window stays open and false is returned.
	 */
	public boolean performFinish() {
		try {
			getWizardModel().ui_document().persist_model();
			return performClose();
		}catch(Exception ex) {
			Assert.debug(ex);
		}
		return false;
	}

	/**
	 * A window with only one view is closed, and a Swing_dialog component is first marked
	 * cancelled. With several views, only the active view is closed.
	 */
	public boolean performClose() {
		
		IApplicationWindow window = Application.getWindowManager().getAppWindow(this);
		
		IView activeView = window.getPage().getActiveView();
		
		if(window.getPage().getViews().length==1) {
			if(window.getComponent() instanceof Swing_dialog) ((Swing_dialog)window.getComponent()).setDialogCancelled(true);
			window.close();
		}else {
			window.getPage().close(activeView);
		}
		return true;
	}
	
	@Override
	protected boolean finishPressed() {
		
		return performFinish();
	}

	@Override
	protected boolean cancelPressed() {
		return performCancel();
	}

	/**
	 * With several views open, the active Managed_app_view's changed flag is cleared and only that
	 * view is closed, without discarding. Otherwise an Application_dialog is cancelled, the
	 * document's changes are discarded, and the window or view is closed as in performClose.
	 */
	public boolean performCancel() {
		
		IApplicationWindow window = Application.getWindowManager().getAppWindow(this);
		
		if(window.getPage().getViews().length>1) {
		
			IView activeView=window.getPage().getActiveView();
			if(activeView instanceof Managed_app_view) {
				((Managed_app_view)activeView).model_document().setChanged(false);
			}
			window.getPage().close(activeView);
			return true;
		}
			
		if(window instanceof Application_dialog) {
			((Application_dialog)window).cancel();
		}
		
		IView activeView=window.getPage().getActiveView();

		try {
			getWizardModel().ui_document().getMNDocument().discard();
		}catch(Exception ex) {
			throw new RuntimeException(ex);
		}

		if(window.getPage().getViews().length==1) {
			if(window.getComponent() instanceof Swing_dialog) ((Swing_dialog)window.getComponent()).setDialogCancelled(true);
			window.close();
		}else {
			window.getPage().close(activeView);
		}
		return true;
	}
	
	@Override
	public IView showView(IViewDescriptor descriptor) {
		// A null descriptor, or the page already shown, returns the current page without moving
		// listeners or rebuilding the menu.
		if(descriptor==null || descriptor==currentPage) return currentPage;
		
		if(bindingContext!=null) {
			bindingContext.removeBindingContextListener(getContextListener());
		}
		
		IView view = super.showView(descriptor);
		
		// Assumes the descriptor is a WizardPage; its component's binding context becomes the one
		// observed for modification events.
		bindingContext=BindingUtils.findBindingContext(((WizardPage) descriptor).getComponent());
		if(bindingContext!=null) {
			bindingContext.addBindingContextListener(getContextListener());
		}
		refreshPagesMenu();
		return view;
	}

	/**
	 * Whenever a binding's modified state changes, recomputes the current page's completeness and
	 * stores it on the selected entry. Every later entry is disabled if the page is incomplete and
	 * prevents leaving when incomplete, and enabled otherwise. Example: with four entries and row
	 * 1 selected and incomplete under that rule, rows 2 and 3 are disabled. No selection, or a
	 * selection past the end, changes nothing.
	 */
	private final class ModifiedListener implements BindingContextListener {

		public void modifiedStateChanged(ModifiedEvent evt) {
			IDAWizardPage page = (IDAWizardPage) getCurrentPage();

			boolean complete = isCurrentPageComplete();
			
			int selectedIndex=navigation.getSelectedIndex();
			if(selectedIndex>=navigationModel.size()) return;
			if(selectedIndex<0) return;
			
			(((NavigationListItem)navigationModel.getElementAt(selectedIndex))).complete=complete;

			boolean disable_elements = false;

			try {
				for (int i = selectedIndex+1; i < navigationModel.size(); i++) {

					NavigationListItem item = ((NavigationListItem) navigationModel.get(i));

					if (!complete && page.isPreventIfIncompleteEnabled()) {
						disable_elements = true;
					}
					item.setDisabled(disable_elements);
				}
			} catch (Exception e) {
				Assert.debug(e);
			}
		}
	}


	public void setShowCompleteEnabled(boolean b) {
		showComplete=b;
		
	}
	public boolean isShowCompleteEnabled() {
		return showComplete;
	}
	
	/**
	 * Always true for this container.
	 */
	public boolean needsNavigationButtons() {
		return true;
	}

	/**
	 * Disabled entries use their normal colours as selection colours, so selecting them shows no
	 * highlight. Icon choice: disabled, or complete while showComplete is off, gives the
	 * transparent icon; complete while showComplete is on gives the complete icon; incomplete
	 * gives the incomplete icon. Disabled captions use the label's disabled foreground colour.
	 */
	private RendererController getNavigationRenderer() {
		RendererController listRendererController = new LabelRendererController() {

			@Override
			protected void configureColors() {
				NavigationListItem item=((NavigationListItem)getValue());
				if(item.isDisabled()) {
					setSelectionBackground(getBackground());
					setSelectionForeground(getForeground());
				}
				super.configureColors();
			}

			@Override
			protected void configureContent() {
				NavigationListItem item=((NavigationListItem)getValue());
				
				Icon icon=null;
				if(item.isDisabled() || (item.isComplete() && !isShowCompleteEnabled())) {
					icon=GUIResources.getIcon(IMG_TRANSPARENT);
				}else {
					if(item.isComplete() && isShowCompleteEnabled()) {
						icon=GUIResources.getIcon(IMG_COMPLETE);
					}else if(!item.isComplete()){
						icon=GUIResources.getIcon(IMG_INCOMPLETE);
					}
				}
				if(item.isDisabled()) {
					this.getRendererComponent().setForeground(UIManager.getColor("Label.disabledForeground"));
				}
				this.getRendererComponent().setText(item.getCaption());
				
				this.getRendererComponent().setIcon(icon);
			}

		};

		return listRendererController;
	}
	
	/**
	 * Clears the menu and attaches a fresh empty model. With no XML root element it returns there,
	 * leaving the list empty and skipping both the visibility update and the selection.
	 */
	public void refreshPagesMenu() {
		Stopwatch lap=lap=Stopwatch.emplace_started();
		pagesMenu.removeAll();
		navigationModel = new DefaultListModel();
		navigation.setModel(navigationModel);
		
		Wizard_node.IDAWizardModel wiz=(Wizard_node.IDAWizardModel) getWizard();
		if(wiz.ui_document().xml_root_element()==null) return;
		
		int item_index=-1;
		
		try {
			boolean disable_rest=false;
			Iterator nodeI = getWizard().iterator();
			int index=0;
			while (nodeI.hasNext()) {
				IDAWizardPage page = (IDAWizardPage) nodeI.next();
				String page_id = page.getId();
				String title = page.getTitle();
				XML_element interior_element = page.getXmlElement();
				
				boolean disable_on_incomplete = page.isPreventIfIncompleteEnabled();
				// Pages without an XML element get no row and do not advance index, so item_index
				// matches the row of the current page.
				if (interior_element != null) {
					boolean completed = wiz.ui_document().isPageComplete(interior_element);
					// The icon state comes from the ui document's element check, while disabling
					// below uses the model's check by page id.
					NavigationListItem item = new NavigationListItem(page_id, title,completed,disable_rest);
					
					navigationModel.addElement(item);
					
					// An incomplete page that prevents leaving stays enabled, and every later row
					// is disabled. Example: P1 (rule set, incomplete), P2, P3 gives P1 enabled and
					// P2 and P3 disabled.
					if(disable_on_incomplete && !wiz.isPageComplete(page_id)) {
						disable_rest=true;
					}
					
					if(page_id.equals(getWizardModel().getCurrentPage().getId())) {
						item_index=index;
					}
					index++;
				}
			}

		} catch (Exception e) {
			Assert.debug(e);
		}
		
		if(isAutoHideNavigationEnabled()) getLeftComponent().setVisible(navigationModel.size()>1 && navVisible);
		
		if(item_index!=-1) {
			navigation.setSelectedIndex(item_index);
		}
		if(lap.is_slow())SystemUtil.logger.warning("Managed_wizard_pane::refreshPageMenu"+lap);
	}

	/**
	 * Turning auto hide on applies the visibility rule at once. Turning it off leaves the panel's
	 * visibility as it is.
	 */
	public void setAutoHideNavigationEnabled(boolean b) {
		navAutoHide=b;
		if(isAutoHideNavigationEnabled()) getLeftComponent().setVisible(navigationModel.size()>1 && navVisible);
	}
	public boolean isAutoHideNavigationEnabled() {
		return navAutoHide;
	}

	/**
	 * Sets visibility directly, and the value is kept for the auto hide rule used in later
	 * refreshes.
	 */
	public void setNavigationVisible(boolean b) {
		navVisible=b;
		getLeftComponent().setVisible(b);
	}
	
	/**
	 * A title area made of one bold 14-point label with 8-pixel padding. Title text set before
	 * createTitleArea has built the label is dropped, and error messages are ignored.
	 */
	private class IDATitleAreaContainer extends DefaultTitleAreaContainer {
		private JLabel titleLbl;

		public IDATitleAreaContainer() {
		}

		@Override
		public void setTitleAreaText(String newTitle) {
			if(titleLbl==null) return;
			titleLbl.setText(newTitle);
		}

		public void updateMessage() {
		}

		@Override
		public void setErrorMessage(String data) {

		}

		@Override
		public JComponent createTitleArea() {

			Box leftPanel = new Box(BoxLayout.X_AXIS);

			// The label is created only once, so repeated calls reuse it and keep its current
			// text.
			if(titleLbl==null) {
				titleLbl = new JLabel("");
				titleLbl.setFont(titleLbl.getFont().deriveFont(14f));
				titleLbl.setFont(titleLbl.getFont().deriveFont(Font.BOLD));
			}
			leftPanel.add(titleLbl);
			
			leftPanel.setBorder(new EmptyBorder(2 * 4, 2 * 4, 2 * 4, 2 * 4));

			return leftPanel;
		}
	}



}
