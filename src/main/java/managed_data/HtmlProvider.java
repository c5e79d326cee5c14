package managed_data;

/// A document that can show itself as HTML (e.g. a mail).
public interface HtmlProvider
{
	String htmlString();
}
