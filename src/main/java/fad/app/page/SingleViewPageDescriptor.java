/*
 * A page descriptor built around one view descriptor, which supplies the page's id and name. It
 * reports no titlebar, no badge provider, no filtering, no placeholder and no action map.
 * createInitialLayout adds that single view to the builder with a constraint that names its id,
 * has no relative view, and uses a ratio of 0.5 and position 2.
 */
package fad.app.page;

import fad.app.IPageDescriptor;
import fad.app.IPageLayoutBuilder;
import fad.app.IViewDescriptor;
import fad.swingXt.renderer.BadgeContentProvider;

import javax.swing.ActionMap;

public class SingleViewPageDescriptor implements IPageDescriptor {

	/**
	 * Must be set through setViewDescriptor before getId, getName or createInitialLayout are
	 * called, because each of them dereferences this field.
	 */
	private IViewDescriptor viewDescriptor;

	/* (non-Javadoc)
	 * @see fad.app.IPageDescriptor#getId()
	 */
	@Override
	public String getId() {
		return viewDescriptor.getId();
	}

	/* (non-Javadoc)
	 * @see fad.app.IPageDescriptor#getName()
	 */
	@Override
	public String getName() {
		return viewDescriptor.getName();
	}

	/* (non-Javadoc)
	 * @see fad.app.IPageDescriptor#isUsingTitlebar()
	 */
	@Override
	public boolean isUsingTitlebar() {
		return false;
	}

	/* (non-Javadoc)
	 * @see fad.app.IPageDescriptor#getBadgeContentProvider()
	 */
	@Override
	public BadgeContentProvider getBadgeContentProvider() {
		return null;
	}

	/* (non-Javadoc)
	 * @see fad.app.IPageDescriptor#isFilteringEnabled()
	 */
	@Override
	public boolean isFilteringEnabled() {
		return false;
	}

	/* (non-Javadoc)
	 * @see fad.app.IPageDescriptor#getFilterFieldPlaceholder()
	 */
	@Override
	public String getFilterFieldPlaceholder() {
		return null;
	}

	/* (non-Javadoc)
	 * @see fad.app.IPageDescriptor#createInitialLayout(fad.app.IPageLayoutBuilder)
	 */
	@Override
	public void createInitialLayout(IPageLayoutBuilder layout) {
		// The constraint names no relative view; the ratio and position are fixed values passed on
		// as they stand.
		PageLayoutConstraint constraint = PageLayoutConstraint.create(viewDescriptor.getId(), null, 0.5f, 2);
		layout.add_view(viewDescriptor, constraint);
	}

	/**
	 * @return the viewDescriptor
	 */
	public IViewDescriptor getViewDescriptor() {
		return viewDescriptor;
	}

	/**
	 * @param viewDescriptor
	 *            the viewDescriptor to set
	 */
	public void setViewDescriptor(IViewDescriptor viewDescriptor) {
		this.viewDescriptor = viewDescriptor;
	}

	@Override
	public ActionMap getActionMap() {
		// A page of this kind contributes no actions of its own.
		return null;
	}

}
