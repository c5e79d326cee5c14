/*
 * Button command IDs, each this interface's fully qualified name plus a suffix.
 */
package fad.swingXt.dialog;

public interface DialogConstants {
    static final String prefix = DialogConstants.class.getName();

    static final String OK_ID = prefix + ".button.ok"; //$NON-NLS-1$
    static final String CANCEL_ID = prefix + ".button.cancel"; //$NON-NLS-1$

}
