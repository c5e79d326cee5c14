package fad.app;

import fad.app.page.PageLayoutConstraint;

/**
 * What a page descriptor uses to lay out the views of a new page.
 */
public interface IPageLayoutBuilder {

	/**
	 * Adds the view whose descriptor is the bean with the given id.
	 */
	IView add_view(String viewId, PageLayoutConstraint constraint);

	IView add_view(IViewDescriptor viewDescriptor, PageLayoutConstraint constraint);

	void add_view(IView view);
}
