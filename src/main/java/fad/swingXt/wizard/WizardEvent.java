/*
 * An EventObject subtype that adds nothing beyond its source.
 */
package fad.swingXt.wizard;

import java.util.EventObject;

public class WizardEvent extends EventObject {
	public WizardEvent(Object source) {
		super(source);
	}
}
