package fad.app.impl.dialog;

import fad.app.IView;
import fad.app.IViewDescriptor;

/**
 * A page of a dialog (such as a wizard step): a view that is its own descriptor, with a title,
 * a description and a message or error message for the dialog's title area.
 */
public interface DialogPage extends IView, IViewDescriptor {

	@Override
	String getId();

	@Override
	String getName();

	String getTitle();

	String getDescription();

	String getMessage();

	/**
	 * Null while the page has no error; the title area then shows the message.
	 */
	String getErrorMessage();
}
