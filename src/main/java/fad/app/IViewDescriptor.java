package fad.app;

/**
 * Describes a view and creates it for a page.
 */
public interface IViewDescriptor {

	String getId();

	String getName();

	IView createView(IApplicationPage page);

	/**
	 * Gives the view a new name and returns the descriptor. Descriptors with a fixed name keep it.
	 */
	default IViewDescriptor name(String name) {
		return this;
	}
}
