package fad.swingXt.wizard;

import java.util.EventListener;

/**
 * This class should be extended by any class whose instances are intended
 * to react to wizard page events.
 */
public class WizardListener implements EventListener {
	/**
	 * Does nothing by default; subclasses override only this callback to react when a page is
	 * shown.
	 */
	public void pageShown(WizardEvent event) {
	}
}
