/*
 * History page that links the documents of the views it opens. addHistory makes each later view's
 * document a child of the active view's document, showViewFromHistory restores that link when an
 * earlier view is shown again, and getBackwardName turns the parent document into a label for
 * going back. onBackward saves through the "cmd_save" action, and add_view persists the active
 * view's model before a new view is added. Both constructors register an event handler with the
 * default managed context, and it is unregistered only when close succeeds.
 */
package net.evvemex.ida.gui;

import fad.app.IApplicationWindow;
import fad.app.IPageDescriptor;
import fad.app.IView;
import fad.app.page.History_page;
import fad.swingXt.action.Action_dispatcher;
import fad.util.Assert;

import fusion.lang.Strings;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusEvent;
import java.util.Map;

import javax.swing.JComponent;

import managed_data.Abstract_document;
import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_event_handler;
import managed_data.Managed_transform_listener_swing;
import managed_data.Managed_ui_document;

import ixrerix.XML_element;

public class IDAHistoryPage extends History_page implements Managed_transform_listener_swing{

	private final EventHandler eventHandler;
	
	private Managed_ui_document root;
	
	/**
	 * The handler is created before installEventListeners runs, because registration reads the
	 * eventHandler field through getEventHandler.
	 */
	public IDAHistoryPage() {

		super();
		this.eventHandler = new EventHandler();

		installEventListeners();
	}

	public IDAHistoryPage(IApplicationWindow window, IPageDescriptor pageDescriptor) {

		super(window, pageDescriptor);
		this.eventHandler = new EventHandler();

		installEventListeners();
	}
	
	private final void uninstallEventListeners() {

        Managed_context.getDefaultContext().unregister(getEventHandler());		
	}
	
	private final void installEventListeners() {

        Managed_context.getDefaultContext().register(getEventHandler());		
	}
	
	@Override
	protected boolean onBackward() {

		final Managed_app_view activeView = (Managed_app_view) getActiveView();
		
		if (activeView != null) {
			final Component component = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			if(component != null && component instanceof JComponent) {
				final JComponent jc = (JComponent) component;
				
				// let the focused editor commit its value before saving
				jc.dispatchEvent(new FocusEvent(getComponent(), FocusEvent.FOCUS_LOST));
			}
		}
		
		// Any throwable from the save action goes to Assert.debug and the method returns false, so
		// a failed save does not escape the backward step.
		try {
			return Action_dispatcher.getInstance().execute("cmd_save", null, this);	
		} catch(Throwable e) {
			
			Assert.debug(e);
		}
		return false;
	}
	
	/**
	 * Follows the active view, then its ui document, then that document's parent; a null at any
	 * step gives null, and getBackwardName() then gives no label.
	 */
	private final Managed_document getParentDocument() {

		final Managed_app_view activeView = (Managed_app_view) getActiveView();
		
		if(activeView != null) {
			final Managed_ui_document ui_document = activeView.ui_document();
			
			if(ui_document != null) {
				final Managed_ui_document ui_document_parent = ui_document.getParent();
				
				if(ui_document_parent != null) {

					return ui_document_parent.getMNDocument();
				}
			}
		}
		
		return null;
	}
	
	@Override
	protected IView showViewFromHistory(int idx) {
		
		final Managed_app_view view = (Managed_app_view) super.showViewFromHistory(idx);
		
		if(view != null) {
			Managed_ui_document ui_doc = view.ui_document();
			
			// Index 1 gets the stored root as its parent; any other index gets the document of the
			// view that history entry idx - 2 creates. For example, idx 3 takes its parent from
			// history.get(1).
			if(idx == 1) {
				
				ui_doc.setParent(root);
			} else {
				ui_doc.setParent(((Managed_app_view)history.get(idx - 2).createView(this)).ui_document());
			}
		}
		
		return view;
	}
	
	@Override
	public String name() {
	
		return getActiveView() != null ? getActiveView().getName() : super.name();
	}
	
	/**
	 * Builds a German back label from the lower-cased entity name. Any exception while reading
	 * fields gives null, and so does an entity or value with no matching branch.
	 */
	private final String getBackwardName(Managed_document parent) {

		String key = parent.getEntityDescription().getName().toLowerCase();
		
		try {
			if("person".equals(key)) {

				String firstName = (String) parent.get("Vorname");
				String lastName = (String) parent.get("Name");

				// Example: the last name "Abcdefghijkl" (12 characters) becomes "Abcdefghij.." and
				// the first name "Xyz" becomes "X.", giving "Zu X.Abcdefghij..", with no space. An
				// empty first name makes charAt(0) throw, and the catch turns that into null.
				if(lastName != null && lastName.length() > 10) {

					lastName = lastName.substring(0, 10) + "..";
				}
				
				if(firstName != null) {
					
					firstName = firstName.charAt(0) + ".";
				}
				
				if(lastName != null && firstName != null) {
					
					return "Zu " + firstName + lastName;
				} else if(lastName != null) {
					return "Zu " + lastName;
				} else if (firstName != null){
					return "Zu " + firstName;
				} else {
					return "Zur Person";
				}
				
			} else if("note".equals(key)) {

				// The type "offer" takes precedence over the subtype, and the subtype stays empty
				// when the XPath finds no NoteType element. A note that matches none of the three
				// cases falls through to the asset check below, which fails for notes, and so ends
				// with null.
				java.lang.String noteType = Strings.nullToEmpty(parent.get("Typ")).toLowerCase();
				
				XML_element noteTypeElement = parent.xpath_elem("/*/NoteType");
				java.lang.String noteSubType = "";
				
				if(noteTypeElement != null) {
				    noteSubType = noteTypeElement.text().toLowerCase();
				} 

				if("offer".equals(noteType)) {

					return "Zum Kurzangebot";
				} else if("anfrage".equals(noteSubType)) {

					return "Zur Anforderung";
				} else if("sparte".equals(noteType)) {

					return "Zur Dokumentation";
				}				

			}
			if ("asset".equals(key)) {

				java.lang.String assetName = Strings.nullToEmpty(parent.get("Name")).toLowerCase();

				if("wohnhaus".equals(assetName)) {

					return "Zum Wohnhaus";
				} else if("pkw".equals(assetName)) {

					return "Zum PKW";
				} else if("motorrad".equals(assetName)) {

					return "Zurück zum Motorrad";
				} else if("moped".equals(assetName)) {

					return "Zum Moped";
				} else {
					return "Zum Eigentum";
				}

			} else if("supplier".equals(key)) {

				return "Zum Anbieter";
			} else if("product".equals(key)) {

				return "Zum Produkt";
			} else if("document".equals(key)) {

				return "Zum Dokument";
			} else if("mail".equals(key)) {

				return "Zur Mail";
			} else if("contract".equals(key)) {

				// Status is compared case-sensitively. A null Status throws, which the catch turns
				// into null, and any other status also ends with null.
				if(parent.get("Status").equals("antrag")) {

					return "Zum Antrag";
				} else if(parent.get("Status").equals("vertrag")) {
					return "Zum Vertrag";
				}				

			}
		} catch(Exception e) {
			
			return null;
		}
		
		return null;
	}
	
	@Override
	protected String getBackwardName() {

		Managed_document parent = getParentDocument();

		if(parent != null) {
			
			Managed_configuration config = parent.configuration();
			
			// Only configurations with storing enabled get entity-specific labels; the others get
			// a label only when their config file path contains "evvemex/ima/app".
			if(config.isStoreEnabled()) {
				
				return getBackwardName(parent);
			} else {
				
				if(config.getConfigFileName().contains("evvemex/ima/app")) {
					
					return "Zur Übersicht";
				}
			}
		}
		
		return null;
	}
	
	@Override
	public boolean close() {

		// The ui document is read before super.close() runs. Only a successful close removes the
		// context handler and this page's document listener, so a refused close leaves both in
		// place.
		Managed_ui_document ui_doc = null;
		
		if(getActiveView() != null) {
		
			ui_doc = ((Managed_app_view) getActiveView()).ui_document();
		}
		
		if(super.close()) {
			
			uninstallEventListeners();
			
			if (ui_doc != null) {
				ui_doc.remove_listener(this);
			}
			
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void on_should_transform(Abstract_document sender, Map<Object, Object> state) {
	}
	
	@Override
	public void on_transformed(Abstract_document sender, Map<Object, Object> state) {
	}
	
	@Override
	public void active_view(IView view) {

		// Selecting the view that is already active is ignored, so the superclass is not told
		// about it a second time.
		if(view == this.getActiveView()) {
			
			return;
		}
		
		if (getActiveView() != null && view != null) {
		}
		
		super.active_view(view);
	}
	
	@Override
	protected void addHistory(IView view) {

		// Each new view's document is parented to the view shown while it is opened, the view it is
		// opened from (its parent_view): after a tab of the window was chosen, that is not the last
		// history entry. The first view instead records its existing parent as root, which
		// showViewFromHistory(1) reuses.
		if(history.size() > 0) {
			
			Managed_app_view v1 = (Managed_app_view) getActiveView();
			Managed_app_view v2 = (Managed_app_view) view;
			
			v2.ui_document().setParent(v1.ui_document());
		} else {
			
			root = ((Managed_app_view) view).ui_document().getParent();
		}
		
		super.addHistory(view);
	}
	
	/**
	 * The current model is persisted before the superclass adds the view; a persist failure is
	 * passed to Assert.debug and does not stop the add. Each added Managed_app_view is set to
	 * close the window when it is the last view left.
	 */
	@Override
	public void add_view(IView view) {

		final Managed_app_view current = (Managed_app_view) getActiveView();
		
		if(current != null) {
			try {
				
				current.ui_document().persist_model();
			} catch(Exception e) {
				
				Assert.debug(e);
			}
		}
		
		if(view instanceof Managed_app_view) {

			final Managed_app_view mav = (Managed_app_view) view;
			
			mav.setCloseWindowOnLastView(true);
		}
		
		super.add_view(view);
	}
	
	private final EventHandler getEventHandler() {
		
		return this.eventHandler;
	}
	
	
	/**
	 * Acts only on DOCUMENT_UNREGISTERED, whose handler has an empty body; all other event types
	 * fall to the default branch and are ignored.
	 */
	private class EventHandler implements Managed_document_event_handler {
		
		@Override
		public void on_document_changed(Managed_document sender, Managed_document_event_handler.EventType eventType) {
			
			switch(eventType) {
				case DOCUMENT_UNREGISTERED:
					onDocumentUnregistered(sender);
					break;
				default:
					break;
			}
		}
		
		private final void onDocumentUnregistered(Managed_document sender) {

		}
	}
}
