/*
 * Forwards RepaintManager's dirty-region, validation, painting and double-buffer calls to a
 * wrapped manager, so a subclass can override one step and keep the wrapped manager's behaviour
 * for the rest. Each overridden method checks the delegate field at call time and, when it is
 * null, falls through to RepaintManager's own implementation, so the object then acts like a plain
 * RepaintManager. The delegate is fixed at construction. Whenever one is given, dirty regions,
 * invalid components and offscreen buffers live in the delegate's state, and this object's
 * inherited state stays unused.
 */
package fad.swingXt;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

/**
 * A repaint manager that hands everything on to the one it replaces, so subclasses change only
 * what they need (e.g. where a dirty region is repainted).
 */
public class Swing_repaint_mgr_base extends RepaintManager {

	/**
	 * The manager whose bookkeeping every overridden call uses; null selects the inherited
	 * RepaintManager behaviour instead.
	 */
	private final RepaintManager delegate;

	/**
	 * No null check is made here; each method decides per call which manager to use.
	 */
	public Swing_repaint_mgr_base(RepaintManager delegate) {
		this.delegate = delegate;
	}

	@Override
	public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
		// A region added here is recorded only in the delegate, so getDirtyRegion and
		// paintDirtyRegions must go to the same manager for it to be painted. A subclass that
		// overrides just one of these methods would split that state.
		if (delegate != null)
			delegate.addDirtyRegion(c, x, y, w, h);
		else
			super.addDirtyRegion(c, x, y, w, h);
	}

	@Override
	public void addInvalidComponent(JComponent invalidComponent) {
		if (delegate != null)
			delegate.addInvalidComponent(invalidComponent);
		else
			super.addInvalidComponent(invalidComponent);
	}

	@Override
	public void removeInvalidComponent(JComponent component) {
		if (delegate != null)
			delegate.removeInvalidComponent(component);
		else
			super.removeInvalidComponent(component);
	}

	@Override
	public Rectangle getDirtyRegion(JComponent aComponent) {
		// While a delegate is set, addDirtyRegion never reaches super, so the inherited record
		// would stay empty; the answer must come from the delegate.
		return delegate != null ? delegate.getDirtyRegion(aComponent) : super.getDirtyRegion(aComponent);
	}

	@Override
	public void markCompletelyDirty(JComponent aComponent) {
		if (delegate != null)
			delegate.markCompletelyDirty(aComponent);
		else
			super.markCompletelyDirty(aComponent);
	}

	@Override
	public void markCompletelyClean(JComponent aComponent) {
		if (delegate != null)
			delegate.markCompletelyClean(aComponent);
		else
			super.markCompletelyClean(aComponent);
	}

	@Override
	public boolean isCompletelyDirty(JComponent aComponent) {
		return delegate != null ? delegate.isCompletelyDirty(aComponent) : super.isCompletelyDirty(aComponent);
	}

	/**
	 * Validation and painting work through the queues that the add and mark methods above filled
	 * in the delegate.
	 */
	@Override
	public void validateInvalidComponents() {
		if (delegate != null)
			delegate.validateInvalidComponents();
		else
			super.validateInvalidComponents();
	}

	@Override
	public void paintDirtyRegions() {
		if (delegate != null)
			delegate.paintDirtyRegions();
		else
			super.paintDirtyRegions();
	}

	/**
	 * Buffers come from the delegate, so its size limit and enabled flag below are read from the
	 * same manager that hands them out.
	 */
	@Override
	public Image getOffscreenBuffer(Component c, int proposedWidth, int proposedHeight) {
		return delegate != null ? delegate.getOffscreenBuffer(c, proposedWidth, proposedHeight)
				: super.getOffscreenBuffer(c, proposedWidth, proposedHeight);
	}

	@Override
	public Image getVolatileOffscreenBuffer(Component c, int proposedWidth, int proposedHeight) {
		return delegate != null ? delegate.getVolatileOffscreenBuffer(c, proposedWidth, proposedHeight)
				: super.getVolatileOffscreenBuffer(c, proposedWidth, proposedHeight);
	}

	@Override
	public Dimension getDoubleBufferMaximumSize() {
		return delegate != null ? delegate.getDoubleBufferMaximumSize() : super.getDoubleBufferMaximumSize();
	}

	@Override
	public void setDoubleBufferingEnabled(boolean flag) {
		if (delegate != null)
			delegate.setDoubleBufferingEnabled(flag);
		else
			super.setDoubleBufferingEnabled(flag);
	}

	@Override
	public boolean isDoubleBufferingEnabled() {
		return delegate != null ? delegate.isDoubleBufferingEnabled() : super.isDoubleBufferingEnabled();
	}
}
