/*
 * An application view that shows a managed UI document built over a model document and keeps the
 * UI in step with that model. Opening the view installs window, UI-document and persistent-store
 * listeners and shows a wait card. Transforms of the UI document are queued on one worker shared
 * by all views. When the UI document reports it has transformed, the content pane is rebuilt into
 * the canvas, focus returns to the previously focused binding, and the wait card is hidden.
 * Commands pass through a chain of controllers, and dropped files or vCard text go to an import
 * handler.
 */
package net.evvemex.ida.gui;

import fad.app.IApplicationPage;
import fad.app.IApplicationWindow;
import fad.app.IView;
import fad.app.IViewDescriptor;
import fad.app.IWindowListener;
import fad.app.Managed_ui_document_aware;
import fad.app.impl.Application;
import fad.app.impl.view.View_base;
import fad.swingXt.Memento;
import fad.swingXt.Swing;
import fad.swingXt.Swing_dialog;
import fad.swingXt.Swing_frame;
import fad.swingXt.Swing_panel;
import fad.swingXt.Swing_wait_panel;
import fad.swingXt.Swing_wait_view;
import fad.swingXt.action.AbstractActionController;
import fad.swingXt.action.ActionControllerToAction;
import fad.swingXt.action.ActionFace;
import fad.swingXt.action.Action_controller;
import fad.swingXt.action.Action_mgr;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.binding.BindingSupport;
import fad.swingXt.binding.BindingUtils;
import fad.swingXt.event.Default_message_event_bus;
import fad.swingXt.event.Default_progress_event_bus;
import fad.swingXt.event.Message_event_bus;
import fad.swingXt.event.Progress_event_bus;
import fad.swingXt.node.Managed_document_ui_node;
import fad.swingXt.node.UI_node;
import fad.swingXt.node.UI_node_supplier;
import fad.util.Assert;
import fad.util.Stopwatch;
import fad.util.SystemUtil;
import fad.xml.dom.XSLException;

import fusion.lang.Strings;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import managed_data.Abstract_document;
import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_event_handler;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_swing_canvas;
import managed_data.Managed_transform_listener_swing;
import managed_data.Managed_ui_document;
import managed_data.Persistent_store_event_listener;

import net.evvemex.data.Import_handler;

import ixrerix.XML_element;
import ixrerix.XML_node;

public class Managed_app_view extends View_base 
    implements 	IViewDescriptor, 
				Persistent_store_event_listener, 
				Managed_ui_document_aware, 
				Managed_document_event_handler, 
				IWindowListener,
				Managed_transform_listener_swing,
				Message_event_bus,
				Progress_event_bus,
				PropertyChangeListener {

	/**
	 * Built for the model document of whatever UI document ui_document(...) attaches. It is set on
	 * the canvas, set on the frame when opening needs a transform, and cleared from the frame in
	 * dispose.
	 */
	private ManagedTransferHandler	transferHandler;
	
	/**
	 * The message and progress event-bus methods of this view forward to these helpers
	 * (description and caption to the message one). The progress calls themselves do nothing.
	 * dispose clears the listeners of both helpers.
	 */
	private final Default_message_event_bus message_source_helper;
	private final Default_progress_event_bus progress_source_helper;

	public String legacy_page_id() {
		return legacy_page_id;
	}

	public void legacy_page_id(String legacy_page_id) {
		this.legacy_page_id = legacy_page_id;
	}

	/**
	 * Routing controller for commands. execute tries the document action controller first, then
	 * the built-in cmd_replace_ui, then actions declared in the UI document, then the base view.
	 * Because the document controller is asked first, it takes any command it knows, even
	 * cmd_replace_ui.
	 */
	private final Action_controller actionController = new AbstractActionController() {
		
		@Override
		public boolean execute(String command, Map<Object, Object> parameters)
				throws Throwable {
			
			if (document_action_controller != null && document_action_controller.hasAction(command)) {
				return document_action_controller.execute(command, parameters);
			}
			if (command.equals("cmd_replace_ui")) {
				return on_replace_ui(parameters);
			}		
			// ist die action  im ui-docuemnt definiert ? //
			if (ui_document().has_action(command)) {
				// Wraps the UI document's action so it runs through the controller interface with
				// the same command and parameters.
				return new ActionControllerToAction(ui_document.get_action(command)).execute(command, parameters);
			}
			// Qualifying super with the outer class reaches the base view's controller instead of
			// the overriding getActionController, which would return this controller again.
			return Managed_app_view.super.getActionController().execute(command, parameters);
		}
		
		@Override
		public boolean hasAction(String command) {
			if (command == null) {
				return false;
			}
			if (command.equals("cmd_replace_ui")) {
				return true;
			}
			if (document_action_controller != null && document_action_controller.hasAction(command)) {
				return true;
			}		
			if (ui_document().has_action(command)) {
				return true;
			}
			return Managed_app_view.super.getActionController().hasAction(command);
		}
		
		@Override
		public boolean isEnabled(String command) {
			// Any command this controller can route counts as enabled; no other state is
			// consulted.
			return hasAction(command);
		}
		
		@Override
		public ActionFace getFace(String command) {
			// No face is supplied for any command routed here.
			return null;
		}		
	};
	
	/**
	 * Replaced by ui_document(...) and by the cmd_replace_ui command; nearly every method reads it
	 * through ui_document().
	 */
	private Managed_ui_document ui_document;
	/**
	 * Looked up in ui_document(...) only when the UI document has a model document; when it is
	 * null, execute skips straight to the other routes.
	 */
	private Managed_document_action_controller document_action_controller;

	/**
	 * One-shot flag. on_view_opened sets it, and the first attempt to focus the first input
	 * control clears it, so later rebuilds don't move focus back to the top.
	 */
	private boolean request_focus_for_first_component_enabled = false;
	
	// parameters to be passed to the ui document
	public Map<Object,Object> parameters;
	
	/**
	 * When set, createContentPane collects the components of every element this XPath matches
	 * instead of using the UI document's root component.
	 */
	private String path;						// a simple xpath to a existing component
	/**
	 * Default prompt title; setStoreTitle turns an empty or null value into null.
	 */
	private String storeTitle = "Der Datensatz wurde nicht gespeichert.\n";
	private String storeDescription;
	/**
	 * When true, disposing the last view of a window closes that window, provided it is not
	 * already closing and its number is above zero.
	 */
	private boolean closeWindowOnLastView = false;
	private boolean storeOnCloseAutomatically = true;

	/**
	 * Field initializers such as deleteAction run before this body, so the action exists here.
	 * This constructor leaves the UI document null; the other constructors and setConfig attach
	 * one through ui_document(...).
	 */
	public Managed_app_view() {
		deleteAction.setActionCommand("cmd_delete");
		message_source_helper = new Default_message_event_bus(this);
		progress_source_helper = new Default_progress_event_bus(this);
	}
	
	public Managed_app_view(Managed_ui_document ui_document) {
		this();
		this.ui_document(ui_document);
	}
	
	public Managed_app_view(Managed_ui_document ui_document, String path) {
		this();		
		this.path = path;
		this.ui_document(ui_document);		
	}
	
	/**
	 * Returns null unless a rendered component exists, a binding context is found from it, and the
	 * focus owner supports bindings. Callers treat null as "no binding to restore".
	 */
	private String find_binding_path(Component owner) {
		if (owner == null || current_component == null) {
			return null;
		}
		if (BindingUtils.findBindingContext(current_component) == null) {
			return null;
		}
		if (owner instanceof BindingSupport) {
			return ((BindingSupport)owner).getBindingPath();
		}
		return null;
	}
	
	/**
	 * Called before the UI is rebuilt, so that the binding path of the old focused component can
	 * be matched in the new component tree.
	 */
	private String capture_focused_path() {
		Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		return find_binding_path(owner);
	}
	
	/**
	 * A binding given in the parameters wins over the one that had focus. If neither matches a
	 * JComponent in the new container, focus falls back to the first input control, which only
	 * happens while the one-shot flag is still set.
	 */
	private void restore_focus(Managed_document document, String tobeSelected, String selected, Container component) {
		boolean success = request_focus_for_binding(document, (tobeSelected != null) ? tobeSelected : selected, component);
		if (!success) {
			request_focus_for_first_input_control(component);
		}
	}
	
	/**
	 * Swaps in a UI document created from the template named by parameter "name", for the same
	 * model and under the old document's parent. Focus is captured before the swap. The listener
	 * moves from the old document to the new one before rendering, so transform events of the new
	 * document reach this view. The built flag is cleared so refresh renders anew, and the old
	 * document is disposed only after refresh has been called.
	 */
	private boolean on_replace_ui(Map<Object, Object> parameters) throws Managed_exception {
		String 	ui_document_template = (String)parameters.get("name");
		String tobeSelected = (String)parameters.get(Managed_ui_document.BINDING_PARAM_KEY);
		String 	selected = capture_focused_path();

		Managed_ui_document ui_parent = ui_document().getParent();
		Managed_ui_document old_ui_document = ui_document();
		old_ui_document.remove_listener(this);
		this.ui_document = ui_document().model_document().create_ui_document(ui_parent, ui_document_template, parameters);
		this.ui_document.install_listener(this);
		content_pane_built = false;
		
		// Runs once the new component is rendered, putting focus into it.
		refresh((c) -> restore_focus(model_document(), tobeSelected, selected, c));		
		old_ui_document.dispose();
		return true;
	}

	/**
	 * Rebuilds the transfer handler for the new document's model and clears the built flag so the
	 * next refresh renders anew. The argument's model_document() is called at once, so a null
	 * argument fails here. Returns this for chaining.
	 */
	public Managed_app_view ui_document(Managed_ui_document ui_document) {
		this.ui_document = ui_document;
		this.transferHandler = new ManagedTransferHandler(ui_document.model_document());
		content_pane_built = false;
		
		if (has_model_document()) {
			this.document_action_controller = Managed_document_action_controller.getController(ui_document());
		}
		return this;
	}
	
	public void setStoreOnCloseAutomatically(boolean storeOnCloseAutomatically) {
		this.storeOnCloseAutomatically = storeOnCloseAutomatically;
	}
	
	public boolean isStoreOnCloseAutomatically() {
		return storeOnCloseAutomatically;
	}
	
	public void setCloseWindowOnLastView(boolean closeWindowOnLastView) {
		this.closeWindowOnLastView = closeWindowOnLastView;
	}
	
	public boolean isCloseWindowLastViewEnabled() {
		return closeWindowOnLastView;
	}
	
	public String getStoreTitle() {
		return storeTitle;
	}
	
	public void setStoreTitle(String storeTitle) {
		// Empty and null titles are both stored as null.
		this.storeTitle = Strings.isEmpty(storeTitle) ? null : storeTitle;
	}
	
	public String getStoreDescription() {
		// When no description is set, the default text is rebuilt on each call from the UI
		// document's current description. For example, a description of "Order 12" is quoted
		// inside the default German question.
		if (storeDescription == null) {
			return "Der Datensatz \"" + ui_document.getDescription() + "\" wurde nicht gespeichert. Möchten Sie die Daten speichern ?";
		} else {
			return storeDescription;
		}
	}
	
	public void setStoreDescription(String storeDescription) {
		// Empty input is stored as null, which makes getStoreDescription fall back to the default
		// text.
		this.storeDescription = Strings.isEmpty(storeDescription) ? null : storeDescription;
	}

	/**
	 * findet erste view, die diese model document als model document hat
	 * @param document
	 * @return null or a view
	 */
	public static Managed_app_view findView(Managed_document document) {
		// Only windows whose page descriptor is an IDAPageDescriptor are searched. The first
		// Managed_app_view whose model document equals the argument is returned, and a null
		// argument always gives null.
		IApplicationWindow[] windows = Application.getWindowManager().getWindows();
		for (IApplicationWindow window : windows) {
			if (!(window.getPage().getDescriptor() instanceof IDAPageDescriptor)) {
				continue;
			}
			for (IView view : window.getPage().getViews()) {
				if (!(view instanceof Managed_app_view)) {
					continue;
				}
				Managed_document d = ((Managed_app_view)view).model_document();
				if (document != null && document.equals(d)) {
					return (Managed_app_view)view;
				}
			}			
		}
		return null;
	}
	
	public static Managed_ui_document findUiDocument(Component c) {
		// A menu item inside a popup is mapped to the popup's invoker first, because the popup is
		// not inside the view's component tree.
		if (c instanceof JMenuItem) {
			JPopupMenu popupMenu = (JPopupMenu)SwingUtilities.getAncestorOfClass(JPopupMenu.class, c);
			if (popupMenu != null) {
				c = popupMenu.getInvoker();
			}
		}
		// The nearest window or canvas ancestor decides the result. A managed canvas answers
		// directly. A window is mapped to its application window and to the page's view for the
		// component. Anything else yields null.
		Container p = Swing.window_or_canvas_ancestor(c);
		if (p instanceof Managed_swing_canvas) {
			return ((Managed_swing_canvas)p).getMNView();
		}
		if (p instanceof Window) {
			IApplicationWindow window = Application.getWindowManager().getAppWindow((Window)p);
			if (window != null) {
				IView view = window.getPage().getViewForComponent(c);
				if (view instanceof Managed_app_view) {
					return ((Managed_app_view)view).ui_document();
				}
			}
		}
		return null;
	}
	
	/**
	 * Steps from a popup menu to its invoker rather than to the popup's own parent; null gives
	 * null.
	 */
	private static Container getParent(Component p) {
		if (p == null) {
			return null;
		}
		if (p instanceof JPopupMenu) {
			return getParent(((JPopupMenu)p).getInvoker());
		}
		return p.getParent();
	}
	
	/**
	 * Called from on_view_opened once a page is set. It registers for window events, for the UI
	 * document's transform callbacks, and for the model's persistent store when one exists.
	 * uninstall_event_listeners undoes each step.
	 */
	private void install_event_listeners() {
		this.getPage().getApplicationWindow().addWindowListener(this);
		this.ui_document().install_listener(this);
		if (this.model_document() != null && this.model_document().has_persistent_store()) {
			this.model_document().persistent_store().register(this);
		}
	}
	
	private void uninstall_event_listeners() {
		// Returns the window to the content card and hides the wait cursor before the listeners
		// go. Optional.of requires the page to be non-null here.
		waiting(java.util.Optional.of(getPage()), false);
		
		//
		//// decouple model from window and ui document ////
		//
		this.ui_document().remove_listener(this);
		if (this.model_document() != null && this.model_document().has_persistent_store()) {
			this.model_document().persistent_store().unregister(this);
		}
		this.getPage().getApplicationWindow().removeWindowListener(this);
	}

	//
	//// IDisposable ////
	// 

	@Override
	public void restoreState(Memento memento) {
	}

	/**
	 * No state is saved to or restored from a memento for this view.
	 */
	@Override
	public void saveState(Memento memento) {
	}
	
	/**
	 * Teardown order: listeners are removed first so no transform callback reaches a half-disposed
	 * view. Then the document controller and bus listeners are released and the base view is
	 * disposed. After that the frame's drop handler is cleared, the page listeners are removed,
	 * the canvas is emptied, actions are cleared and the window may close. Finally the UI
	 * document, the toolbar processor and the wait panel are disposed, and the model's children
	 * are released.
	 */
	@Override
	public void dispose() {
		// Holds the UI document attached at the start of teardown; it is disposed further down.
		Managed_ui_document ui_document = this.ui_document();
		
		//
		//// uninstall all listener ///
		//
		uninstall_event_listeners();
		if (document_action_controller != null) {
			document_action_controller.dispose();
		}
		message_source_helper.clear_listeners();
		progress_source_helper.clear_listeners();

		//
		//// super dispose ////
		//
		super.dispose();
		
		// Only a Swing_frame had this view's handler installed, in on_view_opened.
		Container window =  getPage().getApplicationWindow().getComponent();		
		if (window instanceof Swing_frame) {
			((Swing_frame)window).setTransferHandler(null);			
		}
	
		
		//
		//// remove property change listener
		//
		while(property_change_listener_count > 0) {
			// Each setPage call added this listener once, so it is removed as many times as the
			// counter shows.
			this.getPage().removePropertyChangeListener(this);
			property_change_listener_count--;
		}
		
		//
		//// remove children from canvas ////
		//
		canvas.removeAll();
		// Clearing the flag makes a later refresh render anew instead of returning early.
		content_pane_built = false;
		
		//
		//// clear actions ///
		//
		actionController.dispose();

		// Closes the window only when this was its last view, closing on the last view is enabled,
		// the window is not already closing and its number is above zero. For example, window
		// number 0 is never closed here.
		if (!getPage().getApplicationWindow().isClosing() && (getPage().getViews() == null || getPage().getViews().length == 0) && this.isCloseWindowLastViewEnabled() && getPage().getApplicationWindow().getNumber() > 0) {
			getPage().getApplicationWindow().close();
		}

		//
		//// delete ui document ////
		//
		
		ui_document.dispose();
		if (this.toolbar_markup_processor != null) {
			this.toolbar_markup_processor.dispose();
		}
		
		//
		//// destroy wait panel ////
		//
		if (wait_panel != null) {
			// The wait panel is created in on_view_opened; it is nulled after disposal so this
			// step is not repeated.
			wait_panel.dispose_browser();
			wait_panel = null;
		}		
		
		// resources dispose //
		this.ui_document().model_document().release_children();
	}

	
	//
	//// IView ////
	//
	@Override
	protected Action_controller getActionController() {
		// The base view dispatches through this, so every command uses the chain defined above.
		return actionController;
	}

	/**
	 * Counts the addPropertyChangeListener calls made by setPage. setPage can run more than once,
	 * for example through createView, and dispose removes the listener the same number of times.
	 */
	int property_change_listener_count = 0;
	
	@Override
	public void setPage(IApplicationPage page) {
		super.setPage(page);
		
		//
		//// install page listerner ////
		//
		// allow "transform async" to be executed on the page //
		//
		page.addPropertyChangeListener(this);
		// Keeps the counter equal to the number of times this listener was added to a page.
		property_change_listener_count++;
	}
	
	
	@Override
	public void onPreViewClose() {
		// If the hosting dialog was cancelled, the model's pending changes are discarded instead
		// of stored; a failure is rethrown unchecked.
		Container comp = getPage().getApplicationWindow().getComponent();
		if (comp instanceof Swing_dialog && ((Swing_dialog)comp).isDialogCancelled()) {
			// rest der änderungen verwerfen //
			try {
				this.ui_document().model_document().discard();
			} catch (Managed_exception e) {
				throw new RuntimeException(e);
			}			
		}
	}


	
	// view that was active when this view has been opened //
	private IView parent_view;
	
	/**
	 * Records the page's active view before this one opens; parent_view() returns it.
	 */
	@Override
	public void on_view_should_open(IApplicationPage page) {
		//
		//// remember the currently active view
		//
		parent_view = page.getActiveView();
	}
	
	@Override
	public IView parent_view() {
		return parent_view;
	}

	/**
	 * Adds the wait card, arms the first-focus flag and installs listeners. If no transform is
	 * needed, the window is only refreshed. Otherwise the frame gets this view's drop handler and
	 * a wait pane enabled by the model's store setting, a transient model becomes THIN, the wait
	 * card is shown and the delete action is bound to this view. The transform itself is queued
	 * later, on focus gain or window activation.
	 */
	@Override
	public void on_view_opened(IApplicationPage page) {
		super.on_view_opened(page);
		wait_panel = new Swing_wait_panel(null, "wait_panel-".concat(id));
		this.container.add(wait_panel, "wait_pane");
		request_focus_for_first_component_enabled = true;

		// install event listeners //
		install_event_listeners();
		
		IApplicationWindow window = page.getApplicationWindow();
		
		if (!this.ui_document().transformation_chain().transform_required(false)) {	
			window.refresh();			
			return;
		} else {
			if (window.getComponent() instanceof Swing_frame) {
				Swing_frame frame = (Swing_frame)window.getComponent();
				Managed_configuration configuration = this.ui_document().model_document().configuration();
				boolean enabled = this.ui_document().model_document().isStoreEnabled();
				// Example: entity base name "Preferences" with template "homepage" disables the
				// wait pane even when storing is enabled.
				if ("Preferences".equals(configuration.entity_base_name())) {
					if ("homepage".equals(this.ui_document().getTemplateId())) {
						enabled = false;
					}
				}
				
				frame.setTransferHandler(transferHandler);
				frame.wait_pane_enabled(enabled);				
			}
			
			Managed_document document = model_document();
			if (document.isTransient()) {
				document.turn_into(Managed_document.StateType.THIN);
			}
			// Shows the wait card until on_transformed rebuilds the content and switches back.
			waiting(Optional.of(page), true);
			
			message_source_helper.setDescription(document.description());

			deleteAction.setController(this);
			connect_tasks_to_wait_panel(progress_source_helper);				
		}
		
	
	}
	
	// switches between wait pane and content pane //
	private void waiting(Optional<IApplicationPage> page, boolean on) {
		// Does nothing without a page or when the window component is not a Swing_wait_view.
		// Otherwise it toggles the wait cursor and flips the card layout between "wait_pane" and
		// "content_pane".
		if (!page.isPresent()) return;
		Container window = page.get().getApplicationWindow().getComponent();
		if (!(window instanceof Swing_wait_view)) {
			return;
		}
		((Swing_frame)window).setWaitCursorVisible(on);				
		card_layout.show(container, on ? "wait_pane" : "content_pane");		
		Swing.revalidate_component(container);
	}
	
	private static final Fifo_queue<Runnable> next = new Fifo_queue<>(1);
	/**
	 * One executor is shared by every view, so transforms of all views run one at a time on a
	 * single worker.
	 */
	private static final Single_executor executor = new Single_executor("Managed_app_view Executor");

	/**
	 * The view is passed as the target, so a newer task from the same place for the same view
	 * replaces one that is still waiting.
	 */
	public static void submit(Object target, Consumer<Integer> task) {
		executor.submit(target, task);
	}
	
	/**
	 * The selection count seen by the previous transform_async call. A change forces the
	 * selection-dependent part of the transform.
	 */
	private int prev_selected_count = 0;
	
	/**
	 * Skipped until content has been built, unless forced. Domain and selection counts are
	 * published as UI document properties before queuing. Example: a previous count of 2 and a
	 * current count of 3 gives selection_changed true; 3 and 3 without force gives false.
	 */
	private void transform_async(boolean force) {
		
		if (!content_pane_built && !force) {
			return;
		}
		int domain_object_count = getPage().domain_object_count();
		int selected_domain_object_count = getPage().selected_domain_object_count();
		this.ui_document.putProperty("domain_object_count", domain_object_count);
		this.ui_document.putProperty("selected_domain_object_count", selected_domain_object_count);
		
		boolean selection_changed = force || prev_selected_count != selected_domain_object_count;
		
		prev_selected_count = selected_domain_object_count;
		submit(this, (task_num) -> {			
			// Runs on the executor's worker: the model is turned RICH before transforming, and the
			// task number is exposed to the UI document as a property.
			ui_document().model_document().turn_into(Managed_document.StateType.RICH);	
			ui_document().putProperty("task_num", task_num);
			// Pending parameters are applied once, with a forced transform of both model and UI
			// document. They are then cleared, so later runs take the plain path.
			if (parameters != null) {
				ui_document.model_document().transform(true, parameters);
				ui_document.transform(true, parameters);
				parameters = null;
			} else {
				ui_document().transform(selection_changed);				
			}
		});
	
}

	
	@Override
	public void on_view_focus_lost() {
		// Losing focus persists the model through the UI document and empties the page's action
		// list.
		checkStore();
		getActions().clear();
	}
	
	
	/**
	 * Returns true in every case where it does not throw; a persist failure is rethrown unchecked,
	 * which also aborts a close.
	 */
	private boolean checkStore() {
		try {
			ui_document().persist_model();
			return true;
		} catch (Managed_exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public boolean canDispose() {
		// Without a page the view cannot be disposed. An onclose value of "none" allows disposal
		// with no store. Otherwise the result of the chosen action decides.
		if (getPage() == null) {
			return false;
		}
		if ("none".equals(on_close_action)) {
			return true;
		}
		// If the onclose name has no registered action, the default action persists the model. If
		// it does and the name is non-empty, a fresh action carrying that command is executed
		// instead of the registered instance.
		Swing_action_base action = (Swing_action_base) Action_mgr.getInstance().getAction(on_close_action); 
		if (action == null) {
			action = defaultOnCloseAction;
		} else {
			if (!Strings.isEmpty(on_close_action)) {
				action = new Swing_action();
				action.setActionCommand(on_close_action);				
			}
		}
		
		// The view's component is handed to the action as "__source__".
		action.putParameter("__source__", this.getComponent());
		
		try {
			return action.execute();
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}
	

	//
	//// IViewDescriptor ////
	//
	public void setConfig(String conf) {
		try {
			// Builds a model document from the configuration string plus its default UI document,
			// and attaches them in place of the current one.
			this.ui_document(Managed_document.create(conf).create_ui_document());
		} catch (Managed_exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public String getConfig() {
		return model_document().getConfig();
	}
	
	
	//
	//// Managed_ui_view ////
	//
	@Override
	public Managed_ui_document ui_document() {
		return ui_document;
	}
	
	private boolean has_model_document() {
		// True only when a UI document is attached and it reports a model document.
		return ui_document() != null && ui_document().hasMNDocument();
	}
	
	public Managed_document model_document() {
		return ui_document().getMNDocument();
	}

	
	//
	//// IViewDescriptor ////
	//
	@Override
	public IView createView(IApplicationPage page) {
		// This object is its own descriptor; creating a view just attaches the page and returns
		// this same instance.
		setDescriptor(this);
		setPage(page);
		return this;
	}

	//
	//// IFocusListener ////
	//
	@Override
	public void on_view_focus_gain() {
		IApplicationPage page = getPage();

		// A first build, or parameters waiting to be applied, forces the transform.
		boolean force = !content_pane_built || parameters != null;
		
		render_tab_bar();
		
		// If a transform is required and the window is open and not closing, a transform is
		// queued. Otherwise a view whose content was never built only gets first-input focus and
		// loses its wait card.
		if (ui_document().transformation_chain().transform_required(force)) {
			if (page.getApplicationWindow() != null && !page.isClosing()) {
				this.transform_async(force);
			}
		} else {
			if (!content_pane_built) {
				request_focus_for_first_input_control(container);
				waiting(Optional.ofNullable(page), false);
			}
		}
	}
	
	private void request_focus_for_first_input_control(Container container) {
		// Runs at most once per opening; the flag is cleared in finally, so it stays cleared even
		// if focusing throws.
		if (!request_focus_for_first_component_enabled) {
			return;
		}		
		try {
			Swing_panel.Swing_focus_traversal_policy.request_focus_for_first_input_control(container);
		} finally {
			request_focus_for_first_component_enabled = false;
		}
	}

	@Override
	public String getId() {
		// Computed once and cached. As its own descriptor, the id is the hash of the config, the
		// template id ("dialog" without a UI document) and the model id. The model id is included
		// only when storing is enabled, so stored models of the same config and template get
		// separate ids while unstored ones share one. Otherwise the descriptor's id is used.
		if (id == null) {
			if (getDescriptor() == null || getDescriptor() == this) {	
				Managed_document_id model_id = null;
				if (model_document().configuration().isStoreEnabled()) {
					model_id = model_document().id();
				}
				id = String.valueOf(Objects.hash(getConfig(), ui_document() != null ? ui_document().getTemplateId() : "dialog", model_id));
			} else {
				id = getDescriptor().getId();
			}
		}
		return id;
	}
	
	@Override
	public int hashCode() {
		// Identity hash, consistent with equals below, which compares identity.
		return System.identityHashCode(this);
	}

	@Override
	public String getName() {
		// As its own descriptor the view always shows the UI document's title. Otherwise it shows
		// the base name, falling back to the title when that name is empty.
		String name = getDescriptor() == this ? "" : Objects.toString(super.getName(), "");
		String title = ui_document().title();
		return !name.isEmpty() ? name : title;
	}
	
	@Override
	public IViewDescriptor name(String name) {
		return getDescriptor().name(name);
	}

	
	//
	//// Managed_ui_view_base //
	//

	private boolean is_building_content_pane = false;
	private boolean content_pane_built = false;
	
	/**
	 * The guard flag makes refresh ignore calls made while building. Children are the components
	 * of XPath matches, or else the UI document's root component. An existing pane in the canvas
	 * is reused unless it holds a child missing from that list. Example: a pane holding [A, B]
	 * with children [A] is replaced, because B is not in the list.
	 */
	protected Container createContentPane() {
		Stopwatch stopwatch = Stopwatch.emplace_started();
		is_building_content_pane = true;
		try {
			List<Component> children = new ArrayList<>();
			if (path != null) {
				for (XML_node xml : ui_document.xpath(path)) {
					if (xml instanceof XML_element) {
						Object ui_object = ui_document.getObject((XML_element)xml);
						if (ui_object instanceof Component) {
							children.add((Component)ui_object);
						}
					}
				}
			} else {
				Container content_pane = ui_document().getComponent();
				if (content_pane != null) {
					children.add(content_pane);
				}
			}
			Container content_pane = contentpane();
			if (content_pane != null) {
				for (Component child : content_pane.getComponents()) {
					if (!children.contains(child)) {
						return createContentPane(children);
					}
				}
				return content_pane;
			} else {
				return createContentPane(children);
			}
		} finally {
			is_building_content_pane = false;
			// Build time is logged only when the stopwatch reports a slow run.
			if (stopwatch.is_slow()) SystemUtil.logger.warning("Managed_app_view::createContentPane" + stopwatch);
		}
	}

	/**
	 * One child fills the panel through BorderLayout, several children are stacked vertically with
	 * a Y_AXIS BoxLayout, and no children gives an empty BorderLayout panel.
	 */
	private Container createContentPane(List<Component> children) {
		Swing_panel content_pane;
		content_pane = new Swing_panel();
		content_pane.setLayout(children.size() > 1 ? new BoxLayout(content_pane, BoxLayout.Y_AXIS) : new BorderLayout());
		for (Component child : children) {
			content_pane.add(child);
		}
		return content_pane;
	}
	
	private String on_close_action;
	
	/**
	 * Read from the root element of the UI document when the component is created and again after
	 * every render; canDispose uses it.
	 */
	private void evalOnClose() {
		this.on_close_action = ui_document().xml_root_element().attr_val("onclose");
	}
	
	private Container contentpane() {
		// The canvas's first child is the content pane; an empty canvas gives null.
		return canvas.getComponentCount() > 0 ? (Container)canvas.getComponent(0) : null;
	}
	
	/**
	 * The component from the last render. refresh compares it to detect a change, and
	 * find_binding_path needs it.
	 */
	private Container current_component;
	
	public void refresh(Consumer<Container> then) {
		// A no-op while building or once built; callers clear content_pane_built first to force a
		// rebuild.
		if (this.is_building_content_pane || content_pane_built) {
			return;
		}
		final Container prev_component = this.current_component;
		// Renders into the canvas using createContentPane. The callback re-reads onclose, marks
		// the content built, and refreshes the window and tab bar. Only when the component changed
		// does it drop the wait card, record the component and fire the view-changed event. The
		// caller's callback then runs with the new component.
		ui_document().render(canvas, this::createContentPane, (new_component) -> {
			evalOnClose();
			content_pane_built = true;
			if (getPage() != null) {
				IApplicationWindow window = getPage().getApplicationWindow();
				if (window != null) {
					window.refresh();
					refresh_toolbar_actions(this);
				}				
			}
			if (prev_component != new_component) {
				waiting(Optional.of(getPage()), false);
				// fire view changed ( and build toolbar, if page is present ) //
				if (getPage() != null) {
					this.current_component = new_component;
					getPage().onViewChanged(this);
				}	
			}	
			then.accept(new_component);
		});
	}

	// a markup procesor to support markup binding //
	private Managed_ui_document.Managed_processor markup_processor;
	
	public Managed_ui_document.Managed_processor markup_processor() {
		// Rebuilt whenever the UI document has been swapped, copying the mappers of that
		// document's own processor.
		if (markup_processor == null || markup_processor.getUiDocument() != ui_document()) {
			markup_processor = new Managed_ui_document.Managed_processor(ui_document());
			markup_processor.mappers(ui_document().markup_processor().mappers());
		}
		return markup_processor;
	}
	
	private Managed_ui_document.Managed_processor toolbar_markup_processor;
	
	private Managed_ui_document.Managed_processor toolbar_markup_processor() {
		// Created once for the first UI document and kept until dispose releases it.
		if (toolbar_markup_processor == null) {
			toolbar_markup_processor = new Managed_ui_document.Managed_processor(ui_document());
			toolbar_markup_processor.mappers(ui_document().markup_processor().mappers());
		}
		return toolbar_markup_processor;
	}
	

	@Override
	public void on_view_closed(IView closeView) {
		render_tab_bar();
	}

	/**
	 * re-renders the tab bar, if the window is a frame
	 * @param view
	 */
	private void refresh_toolbar_actions(IView view) {
		IApplicationWindow currentWindow = getPage().getApplicationWindow();
		// Only frames get the tab bar re-rendered.
		if (currentWindow.getComponent() instanceof Swing_frame) {
			render_tab_bar();
		}
	}
	
	/**
	 * Filled by set_value keyed by field id; a later value for the same id replaces the earlier
	 * one.
	 */
	private final Map<String, String> values = new HashMap<>();
	
	@Override
	public void set_value(String field_id, String value) {
		values.put(field_id, value);
	}
	
	private void render_tab_bar() {
		// Only Managed_window windows have a tab bar. It is rendered for the page's active view
		// with this view's UI document.
		IApplicationWindow currentWindow = getPage().getApplicationWindow();
		if (currentWindow instanceof Managed_window) {
			((Managed_window)currentWindow).render_tab_bar(currentWindow.getPage().getActiveView(), this.ui_document());
		}
	}
	
	//
	//// Swing dependent code begin ////
	//
	
	
	//
	//// Swing_view_base ////
	// 

	private final Swing_panel content_pane = new Swing_panel(new BorderLayout());
	/**
	 * Switches the container between the "content_pane" card, which holds the canvas, and the
	 * "wait_pane" card added when the view opens.
	 */
	private final CardLayout card_layout = new CardLayout();
	private final Swing_panel container = new Swing_panel(card_layout);
	
	/**
	 * Canvas that offers a single node for the model document, both as all nodes and as the
	 * selected nodes, and reports transfer support.
	 */
	private static class Panel extends Swing_panel implements UI_node_supplier {
		private final List<UI_node> ui_nodes = new ArrayList<>();
		public Panel(Managed_document model_document) {
			super(new BorderLayout());
			ui_nodes.add(new Managed_document_ui_node(model_document));
		}
		@Override
		public List<UI_node> nodes() {
			return ui_nodes;
		}
		@Override
		public List<UI_node> selected_nodes() {
			return ui_nodes;
		}
		@Override
		public boolean has_transfer_support() {
			return true;
		}		
	}
	
	private Panel canvas; // this Container is being displayed //
	
	@Override
	protected JComponent create_component() {
		// Without a UI document no component is made. Any exception while building is passed to
		// Assert.debug and null is returned.
		if (ui_document == null) {
			return null;
		}
		try {			
			canvas = new Panel(model_document());
			// the view's drop handler, which the lists' row handlers hand a drop on to (Component_adapter)
			canvas.setTransferHandler(transferHandler);
			canvas.setOpaque(true);
			canvas.setBackground(Color.white);

			// set panel backgrund for better looking tabs ( when switching from a copmonent without backround to a compoent with background ) //
			// otherwise the compoent without backgrund stays black ///			
			content_pane.add(canvas, BorderLayout.CENTER);
			container.add(content_pane, "content_pane");
			card_layout.show(container, "content_pane");
			evalOnClose();
			return container;			
		} catch (Exception ex) {
			Assert.debug(ex);
			return null;
		}
	}
	
	private Swing_wait_panel wait_panel;

	public void connect_tasks_to_wait_panel(Default_progress_event_bus progress_source_helper) {
		
	}


	
	//
	//// Swing dependent code end ////
	//
	
	 /**
	  * delete action, bound to the command "cmd_delete"
	  */
	private final Swing_action deleteAction = new Swing_action("Löschen");

	/**
	 * The default close action persists the model; returning true lets the view close.
	 */
	private final Swing_action defaultOnCloseAction = new Swing_action() {
		@Override
		protected boolean doExecute() {
			return checkStore();
		}
	};

	/**
	 * When the deletion set holds this view's model id, the page closes this view later on the
	 * Swing event thread rather than during the notification.
	 */
	@Override
	public void on_documents_should_deleted(Collection<Managed_document_id> ids) {
		if (ids.contains(model_document().id()))  {
			Swing.invoke_later(() -> getPage().close(this));			
		}
	}

	@Override
	public void on_documents_deleted(Collection<Managed_document_id> ids, File_line cmd) {
	}

	@Override
	public void on_document_changed(Managed_document model, EventType type) {
	}
	
	private String id;


	@Override
	public void propertyChange(PropertyChangeEvent evt) {	
		// Only models with storing disabled react to page count changes.
		if (this.ui_document().model_document().configuration().isStoreEnabled()) {
			return;
		}
		String property = evt.getPropertyName();
		// Either count changing on the active view queues a non-forced transform, which
		// transform_async skips until content has been built.
		if ("selected_domain_object_count".equals(property) || "domainObjectCount".equals(property)) {
			IApplicationPage page = getPage();
			if (page.getActiveView() == this) {
				transform_async(false);
			}
		}
	}

	private String legacy_page_id;

	/**
	 * Handles drops onto the canvas and frame. A file list imports each file into the model, and
	 * text containing "BEGIN:VCARD" is imported as a vCard; other text is ignored. canImport
	 * accepts only file lists and vCard text. importData returns false in every case, and checked
	 * errors are rethrown unchecked.
	 */
	public static class ManagedTransferHandler extends TransferHandler {
		private final Managed_context  managedContext = Managed_context.getDefaultContext();
		private final Managed_document model;
		private final Import_handler processor = new Import_handler(); 

		public ManagedTransferHandler(Managed_document model) {
			this.model = model;
		}
		
		@Override
		public int getSourceActions(JComponent c) {
			return MOVE | COPY;
		}
		
		@Override
		public boolean importData(TransferSupport info) {
			// The TransferSupport path delegates with no target component.
			return importData(null, info.getTransferable());
		}
		
		@Override
		public boolean importData(JComponent row, Transferable transferable) {
			try {
				if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					List<File> list = (List<File>) (List) fusion.lang.Objects.cast(transferable.getTransferData(DataFlavor.javaFileListFlavor));
					for (File file : list) {
						processor.import_file(file, model);
					}
				}
				else if(isStringDataSupported(transferable)) {
					String text = getStringData(transferable);
					if (text.contains("BEGIN:VCARD")) {
						processor.import_vcard(text);
					}
				}
				return false;
			} catch (IOException | Managed_exception | NoSuchAlgorithmException | InvalidAlgorithmParameterException | InvalidKeySpecException | InvalidKeyException | XSLException | UnsupportedFlavorException  e) {
				throw new RuntimeException(e);
			}		
		}
		
		protected String getStringData(Transferable transferable)
				throws UnsupportedFlavorException, IOException {
			// Uses stringFlavor when offered. Otherwise it uses the first flavor whose
			// representation class is String, and yields an empty string when none exists.
			if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				return (String) transferable.getTransferData(DataFlavor.stringFlavor);
			} else {
				for (DataFlavor df : transferable.getTransferDataFlavors()) {
					if (df.getRepresentationClass() == String.class) {
						return (String) transferable.getTransferData(df);
					}
				}
				return "";
			}
		}
		
		protected boolean isStringDataSupported(Transferable transferable) {
			// Applies the same flavor choice as getStringData, so true here means getStringData
			// can find a flavor to read.
			if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				return true;
			}
			for (DataFlavor df : transferable.getTransferDataFlavors()) {
				if (df.getRepresentationClass() == String.class) {
					return true;
				}
			}
			return false;
		}
		
		
		@Override
		public boolean canImport(TransferSupport support) {
			if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				return true;
			} else {
				try {
					if (!isStringDataSupported(support.getTransferable())) {
						return false;
					}
					// Reads the text during the import check itself, so only vCard text is
					// accepted.
					return getStringData(support.getTransferable()).contains("BEGIN:VCARD");
					
				} catch (UnsupportedFlavorException | IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	@Override
	public void windowActivated(IApplicationWindow window) {
		// Only the page's active view reacts: it notifies the advisor and queues a non-forced
		// transform.
		if (getPage().getActiveView() != this) {
			return;
		}
		Application.app_advisor().on_window_activated(window);
		transform_async(false);
	}

	@Override
	public void windowDeactivated(IApplicationWindow window) {
		
	}

	@Override
	public void windowResizing(IApplicationWindow window) {
	}
	
	@Override
	public void windowClosing(IApplicationWindow window) {
		
	}

	/**
	 *
	 * hides ui, before transformation is done ///
	 */	
	@Override
	public void on_should_transform(Abstract_document document, Map<Object, Object> parameters) {
		// Before either of this view's documents transforms, the wait cursor is turned on.
		if (document == this.ui_document() || document == this.ui_document.model_document()) {
			wait_cursor_enabled(true);			
		} 
		if (document == this.ui_document()) {
			// For UI document transforms, the window number and view id are added to the
			// parameters passed to the transform.
			parameters.put("window_number", this.getPage().getApplicationWindow().getNumber());
			parameters.put("view_id", this.getId());
		}
	}

	private void wait_cursor_enabled(boolean enabled) {
		java.util.Optional<IApplicationPage> page = java.util.Optional.ofNullable(getPage());
		if (!page.isPresent()) {
			return;
		}		
		Container comp = page.get().getApplicationWindow().getComponent();
		if (comp instanceof Swing_wait_view) {
			((Swing_frame)comp).setWaitCursorVisible(enabled);			
		}		
	}

	/**
	 * 
	 * shows ui, after document has been transformed ///
	 * 
	 */
	@Override
	public void on_transformed(Abstract_document document, Map<Object, Object> parameters) {
		Stopwatch stopwatch = Stopwatch.emplace_started();
		try {
			// Transform results are applied only by the page's active view.
			if (getPage().getActiveView() != this) {
				return;
			}
			
			String tobeSelected = (String)parameters.get(Managed_ui_document.BINDING_PARAM_KEY);
			
			Application.app_advisor().on_refresh(this);	
			// A model transform updates the tab title on tabbed pages and hides the wait cursor.
			if (document.is_model() && document == model_document()) {
				if (getPage() instanceof Managed_tabbed_page) {
					((Managed_tabbed_page)getPage()).setTitle(this, ((Managed_document)document).description());
				}
				wait_cursor_enabled(false);
			}
			// A UI document transform captures focus, clears the built flag and re-renders. The
			// wait card is hidden in finally, so it goes away even if restoring focus throws.
			if (document == this.ui_document()) {
				String selected = capture_focused_path();
				content_pane_built = false;
				refresh((c) -> {
					try {
						restore_focus(document.model_document(), tobeSelected, selected, c);
					} finally {
						waiting(Optional.ofNullable(getPage()), false);
					}
				});
				wait_cursor_enabled(false);

			}		
		} finally {
			// Logged only when the stopwatch reports a slow run.
			if (stopwatch.is_slow()) SystemUtil.logger.warning("Managed_app_view::on_transformed "  + stopwatch);
		}
	}
	
	/**
	 * Requests the focus for the component bound to the given binding path
	 * @param document
	 * @param binding
	 * @param container
	 * @return true, if a component has been found
	 */
	private boolean request_focus_for_binding(Managed_document document, String binding, Container container) {
		// A null container, or a null or empty binding, returns false without searching.
		if (container == null || "".equalsIgnoreCase(Strings.nullToEmpty(binding))) {
			return false;
		}
		Component c = find_component_by_binding_path(container, binding);
		if (c instanceof JComponent) {
			c.requestFocusInWindow();
			return true;
		}
		return false;
	}
	
	/**
	 * Depth-first search in component order. A matching JComponent with BindingSupport is returned
	 * before its children are searched, and the first match found wins.
	 */
	private Component find_component_by_binding_path(Container container, String bindingPath) {
		for(Component c : container.getComponents()) {
			if (c instanceof JComponent) {
				if (c instanceof BindingSupport) {
					if (bindingPath.equals(((BindingSupport)c).getBindingPath())) {
						return c;
					}
				}
			}
			if (c instanceof Container) {
				Component found = find_component_by_binding_path((Container)c, bindingPath);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Override
	public boolean is_ready() {
		// True from the end of a render until a rebuild is requested by clearing the flag.
		return content_pane_built;
	}

	@Override
	public void description(String description) {
		message_source_helper.description(description);
	}

	@Override
	public void caption(String caption) {
		message_source_helper.caption(caption);
	}

	/**
	 * Progress reports are accepted but ignored by this view.
	 */
	@Override
	public void start_progress(int min, int max) {
		// do nothing ////
	}

	@Override
	public void increment_progress(int increment) {
		// do nothing ////		
	}

	@Override
	public void increment_progress() {
		increment_progress(1);
	}

	@Override
	public void end_progress() {
		// do nothing ////
	}
	
	@Override
	public boolean equals(Object obj) {
		// Views are equal only to themselves, matching the identity hashCode.
		return this == obj;
	}
	
	/**
	 * Runs queued tasks one at a time on a single worker. Waiting tasks are keyed by the task's
	 * class and target, in insertion order. A submit starts a worker only when none is running.
	 * The worker takes the oldest task, runs it, and stops once the map is empty.
	 */
	public static class Single_executor {
		/// the waiting task of each place that submits (the class of its task) and its target, oldest first
		private final Map<List<Object>, Runnable> latest_submit;
		/**
		 * Set inside the lock when a worker is started and cleared inside the same lock when that
		 * worker finds the map empty. Each submit therefore either leaves its task to the running
		 * worker or starts a new one.
		 */
		private final AtomicBoolean is_submit_running;
		private int task_count = 0;
		private final String name;

		public Single_executor(String name) {			
			this.name = name;
			this.latest_submit = new LinkedHashMap<>();
			this.is_submit_running = new AtomicBoolean(false);			
		}
		
		/**
		 * Only the newest task of a place for one target is kept. A task submitted while an earlier
		 * one from the same place for the same target is still waiting replaces it, so a burst of
		 * submits runs the one in progress plus the last one; a waiting task of another place (the
		 * first transform of a view just opened, beside the re-render of the view that opened it) or
		 * of another target (the transform of another view) still runs. Task numbers grow by one per
		 * submit, so the first task gets 1.
		 */
		public void submit(Consumer<Integer> task) {
			submit(null, task);
		}

		public void submit(Object target, Consumer<Integer> task) {
			task_count++;
			// Each runnable carries the task number counted at submission and passes it to the
			// consumer when run.
			Runnable r = new Single_executor_runnable(task_count) {
				@Override
				public void run() {
					task.accept(this.task_num());
				}				
				@Override
				public String toString() {
					return name + " " + this.task_num();
				}
			};
			boolean start;
			synchronized (latest_submit) {
				// The key is a list, so list equality matches the same task class and an equal
				// target. Removing before put sends a replacing task to the end of the order
				// instead of leaving it in the old task's slot.
				List<Object> place = Arrays.asList(task.getClass(), target);
				latest_submit.remove(place);
				latest_submit.put(place, r);
				// Example: while A0 runs, A1 and then A2 from the same place are submitted. A2
				// replaces A1, so the worker runs A0 and then A2.
				start = is_submit_running.compareAndSet(false, true);
			}
			if (start) {
				// The loop handed to Application.start runs until stop_if_empty confirms, under
				// the lock, that nothing is waiting.
				Application.start(() -> {
					while(true) {
						Runnable runnable = take();
						if (runnable == null) {
							// check again //
							if (!stop_if_empty()) {
								// okay get again //
							} else {
								// done //
								break;
							}
						} else {
							runnable.run();
						}						
					}
					// The flag is cleared together with the last empty check. Until then, new
					// submits rely on this worker instead of starting another one.
				});
			}
		}
		
		public int task_count() { return task_count;}

		/**
		 * Removes and returns the oldest waiting task, or null when none is queued.
		 */
		private Runnable take() {
			synchronized (latest_submit) {
				Iterator<Runnable> oldest = latest_submit.values().iterator();
				if (!oldest.hasNext())
					return null;
				Runnable runnable = oldest.next();
				oldest.remove();
				return runnable;
			}
		}

		/**
		 * Clears the running flag only while holding the lock and seeing an empty map. A task
		 * queued in the meantime makes it return false, and the worker keeps going.
		 */
		private boolean stop_if_empty() {
			synchronized (latest_submit) {
				if (!latest_submit.isEmpty()) {
					return false;
				}
				is_submit_running.set(false);
				return true;
			}
		}
	}

	/**
	 * Holds the task number fixed at submission so the task and its toString can report it.
	 */
	abstract static class Single_executor_runnable implements Runnable {
		private final int num;
		public Single_executor_runnable(int num) {
			this.num = num;
		}
		public int task_num() { return num; }
	}
	
}
