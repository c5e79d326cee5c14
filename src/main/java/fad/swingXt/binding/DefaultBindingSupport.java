/*
 * Holds the binding path, target and cached context for one component, kept by weak reference so
 * the component can still be collected. setBindingPath rebinds through the context found by
 * walking the component's parents, and bind acts only with a non-empty path and a context.
 */
package fad.swingXt.binding;

import java.lang.ref.WeakReference;

import javax.swing.JComponent;

public class DefaultBindingSupport implements BindingSupport {
	private String path="";
	private Binding binding;
	private BindingContext ctx;
	private final WeakReference<JComponent> component;
	private Object target;

	public DefaultBindingSupport(JComponent component){
		this.component = new WeakReference<>( component );
	}
	public JComponent getComponent(){
		return component.get();
	}
	@Override
	public void unbind(){
		BindingContext mgr = getBindingContext();
		if( mgr != null ){
			mgr.unbind( getComponent() );
			ctx = null;
		}
	}
	public void setBindingPath(String path, Object target) {
		// A null path is stored as "", which bind treats as nothing to bind.
		String oldpath = (path == null) ? "" : path;
		if (!this.path.equals(oldpath)) {
			this.path = oldpath;
			BindingContext mgr = getBindingContext();
			if (mgr != null) {
				mgr.unbind(getComponent());
				bind(target, true);
			}
		}
		// The target is stored even when the path is unchanged, so a later bind() uses it.
		this.target = target;
	}
	public void bind(){
		bind(true);
	}
	public void bind(boolean complete){
		bind(target, complete);
	}
	private void bind(Object target, boolean complete){
		if (path.length() > 0 && getBindingContext() != null)
			binding = BindingUtils.bind(getComponent(), getBindingContext(), path, target, complete);
	}

	public String getBindingPath(){
		return path;
	}

	public BindingContext getBindingContext(){
		// Cached after the first lookup finds one; unbind clears it so the next call searches
		// again.
		if( ctx == null )
			ctx = BindingUtils.findBindingContext(getComponent());
		return ctx;
	}
	public Binding getBinding(){
		return binding;
	}
}
