package fad.swingXt.wizard;

import fad.app.IApplicationPage;
import fad.app.IView;
import fad.swingXt.Swing_panel;

import java.awt.Component;

import javax.swing.event.EventListenerList;

/**
 * @see fad.swingXt.wizard.WizardContainer
 *
 */
public abstract class AbstractWizardContainer extends Swing_panel 
	implements WizardContainer, IApplicationPage {
	private EventListenerList listeners = new EventListenerList();
	
	/**
	 * Registers a WizardListener to receive page-shown notifications.
	 */
	public void addWizardListener(WizardListener listener) {
		listeners.add(WizardListener.class, listener);
	}
	
	/**
	 * Unregisters a previously added WizardListener.
	 */
	public void removeWizardListener(WizardListener listener) {
		listeners.remove(WizardListener.class, listener);
	}
	
	/**
	 * Every registered WizardListener receives the same event, built from the shown page.
	 */
	protected void firePageShownEvent(WizardPage page) {
		WizardEvent event = new WizardEvent(page);
		// getListeners returns an array copy, so listeners added or removed during dispatch do not
		// disturb this loop.
		WizardListener[] listeners = this.listeners.getListeners(WizardListener.class);
		
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].pageShown(event);
		}
	}

	/**
	 * Does nothing by default. Subclasses should override this
	 * method to receive notification of view changes. 
	 */
	public void onViewChanged(IView newActiveView) {
	}

	/**
	 * Walks from the given component up through its parents and returns 
	 * the first view whose component matches, or null if none does.
	 */
	public IView getViewForComponent(Component comp) {
		// comp is expected to be non-null. Views are fetched again on each step up the parent
		// chain.
		do {
			IView[] views = getViews();
			
			if (views == null) {
				return null;
			}
			
			for (IView v : views) {
				// This compares identity, not equals(). A child component maps to the view of its
				// nearest ancestor that is a view's component.
				if (comp == v.getComponent()) {
					return v;
				}
			}
			
			comp = comp.getParent();
		} while (comp != null);
		
		return null;
	}
	
}
