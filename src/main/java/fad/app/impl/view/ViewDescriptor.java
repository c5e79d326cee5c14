/*
 * Describes a view by id, name and either a ready view instance or a view class. createView hands
 * back the ready instance when one was set, and otherwise creates the class through BeanUtil and
 * wires it to this descriptor and the page.
 */
package fad.app.impl.view;

import fad.app.IApplicationPage;
import fad.app.IView;
import fad.app.IViewDescriptor;
import fad.util.Assert;
import fad.util.BeanUtil;

public class ViewDescriptor implements IViewDescriptor{
	private Class viewClass;
	private IView view;
	private String id;
	private String name;

	public Class getViewClass() {
		return viewClass;
	}

	public void setView(IView view) {
		this.view = view;
		// view must not be null, since its class is read at once.
		this.viewClass = view.getClass();
	}

	public void setViewClass(@SuppressWarnings("rawtypes") Class c) {
		viewClass = c;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public IView createView(IApplicationPage page) {
        // A ready instance is returned as is, without setDescriptor or setPage; only views built
        // from the class are wired.
        if(this.view != null) {
        	return this.view;
        }
		Object view = BeanUtil.instantiate(viewClass);
		Assert.isTrue(view instanceof IView,"View class '" + viewClass + "' was instantiated, but instance is not a View!");
		IView vm = (IView) view;
		vm.setDescriptor(this);
		vm.setPage(page);
		return vm;
	}

	public String getName() {
		return name;
	}
}
