package fad.app;

import fad.swingXt.renderer.BadgeContentProvider;

import javax.swing.ActionMap;

/**
 * Describes a page: its id and name, how its views are laid out and the page class to create.
 */
public interface IPageDescriptor {

	String getId();

	String getName();

	boolean isUsingTitlebar();

	BadgeContentProvider getBadgeContentProvider();

	boolean isFilteringEnabled();

	String getFilterFieldPlaceholder();

	void createInitialLayout(IPageLayoutBuilder layout);

	ActionMap getActionMap();

	/**
	 * The page class the window instantiates for this descriptor; null lets the window use its
	 * default page.
	 */
	default Class<? extends IApplicationPage> page_class() {
		return null;
	}
}
