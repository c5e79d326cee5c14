package managed_data;

import fad.app.impl.dialog.Message;
import fad.app.page.Alert_message_view;

/**
 * Alert shown for an Incomplete_document_error: the document (its type and description) lacks
 * required values. The first line of the message is the title.
 */
public class Incomplete_document_view extends Alert_message_view
{
	public Incomplete_document_view(Incomplete_document_error error)
	{
		Managed_document document = error.getDocuments() != null && error.getDocuments().length > 0
			? error.getDocument() : null;
		String name = "";
		if ( document != null )
		{
			String description = document.description();
			name = " " + document.configuration().caption()
				+ (description == null || description.isEmpty() ? "" : " \u201E" + description + "\u201C");
		}
		setMessage(new Message("Dokument unvollst\u00E4ndig\nDas Dokument" + name
			+ " ist unvollst\u00E4ndig. Bitte f\u00FCllen Sie alle Pflichtangaben aus."));
	}
}
