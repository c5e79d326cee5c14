package managed_data;

import ixrerix.XML_element;
import ixrerix.XmlDocument;

/**
 * A stylesheet that a document type runs on its documents at an event (before or after a store,
 * insert or remove; see the trigger elements of config.xml). When the result has the document's
 * root element, it becomes the document's content (so a pre-store trigger can complete a
 * document); other results are dropped (the stylesheet works through its resolver).
 */
public class IDATrigger
{
	private final Managed_stylesheet stylesheet;

	public IDATrigger(Managed_stylesheet stylesheet)
	{
		this.stylesheet = stylesheet;
	}

	public Managed_stylesheet stylesheet()
	{
		return stylesheet;
	}

	public void execute(Managed_document document)
	{
		if ( stylesheet == null )
			return;
		XmlDocument result = document.transform(stylesheet);
		if ( result == null )
			return;
		XML_element root = result.getRootElement();
		XML_element current = document.xml_root_element();
		if ( root != null && current != null && root.getName().equals(current.getName()) )
			document.xml_root_element(result);
	}
}
