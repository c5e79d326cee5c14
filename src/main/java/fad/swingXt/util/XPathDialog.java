/*
 * Declares a dialog type that adds nothing to Swing_dialog.
 */
package fad.swingXt.util;

import fad.swingXt.Swing_dialog;

public class XPathDialog extends Swing_dialog {
}
