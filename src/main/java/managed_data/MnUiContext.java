package managed_data;

/// A level of the user interface that a document is shown in (a dialog, a page of a wizard). The
/// ui document keeps a stack of them.
public interface MnUiContext
{
	/// the name of the level, as its markup names it
	String getContextName();
}
