package managed_data;

import java.util.ArrayList;
import java.util.List;

import ixrerix.XmlDocument;

/// Records one run of a document's transformation chain (in IDE mode): the input document, then
/// each stylesheet and its result, for the debug view.
public class MnDocumentDebugInfo
{
	private final Abstract_document document;
	private final List<XmlDocument> document_chain = new ArrayList<>();
	private final List<Managed_stylesheet> stylesheet_chain = new ArrayList<>();

	public MnDocumentDebugInfo(Abstract_document document)
	{
		this.document = document;
	}

	public Abstract_document document()
	{
		return document;
	}

	/// a new run starts with the given input
	public void onPreTransform(XmlDocument input)
	{
		document_chain.clear();
		stylesheet_chain.clear();
		document_chain.add(input);
	}

	public void onTransform(XmlDocument source, XmlDocument result, Managed_stylesheet stylesheet)
	{
		if ( document_chain.isEmpty() )
			document_chain.add(source);
		document_chain.add(result);
		stylesheet_chain.add(stylesheet);
	}

	/// the input, then the result of each stylesheet
	public List<XmlDocument> getDocumentChain()
	{
		return document_chain;
	}

	public Iterable<Managed_stylesheet> getStylesheetChain()
	{
		return stylesheet_chain;
	}
}
