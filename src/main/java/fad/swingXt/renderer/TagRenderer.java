/*
 * Lightweight component that shows each given string as its own JLabel. Until enableInternals is
 * called, it swallows all invalidate, validate, revalidate, repaint and firePropertyChange calls.
 * As a result, refilling it for every rendered cell triggers no layout or repaint requests.
 * isOpaque reports false when the component would only repeat its grandparent's opaque background.
 */
package fad.swingXt.renderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class TagRenderer extends JComponent
{
	/**
	 * Starts false and is only set to true by enableInternals; no shown code sets it back.
	 */
	private boolean	paint	= false;

	public void setText(String... text)
	{
		// The labels of the cell rendered before are replaced.
		removeAll();
		// One label is added per argument, so setText("a", "b") yields two labels and setText()
		// leaves the component empty.
		for (String string : text)
		{
			add(new JLabel(string));
		} // for
	} // setText
		
	@Override
	public boolean isOpaque()
	{
		Color back = getBackground();
		Component parent = getParent();
		if (parent != null)
		{
			parent = parent.getParent();
		} // if
		// The check looks two levels up. When that ancestor is opaque and has an equal background,
		// painting this component's own background would change nothing, so it reports itself as
		// transparent; otherwise the inherited value applies.
		return back != null && parent != null && back.equals(parent.getBackground()) && parent.isOpaque() ? false : super.isOpaque();
	} // isOpaque

	public void disableInternals()
	{
		// These requests pass through the overrides below, so they take effect only after
		// enableInternals has been called.
		revalidate();
		repaint();
	} // disableInternals

	public void enableInternals()
	{
		paint = true;
	} // enableInternals

	@Override
	public void invalidate()
	{
		if (paint)
		{
			super.invalidate();
		} // if
	} // invalidate

	@Override
	public void validate()
	{
		if (paint)
		{
			super.validate();
		} // if
	} // validate

	@Override
	public void revalidate()
	{
		if (paint)
		{
			super.revalidate();
		} // if
	} // revalidate

	@Override
	public void repaint(int x, int y, int width, int height)
	{
		if (paint)
		{
			super.repaint(x, y, width, height);
		} // if
	} // repaint

	@Override
	public void repaint(long tm, int x, int y, int width, int height)
	{
		if (paint)
		{
			super.repaint(tm, x, y, width, height);
		} // if
	} // repaint

	@Override
	public void repaint(Rectangle r)
	{
		if (paint)
		{
			super.repaint(r);
		} // if
	} // repaint

	@Override
	public void repaint()
	{
		if (paint)
		{
			super.repaint();
		} // if
	} // repaint

	@Override
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue)
	{
		// Property change events, such as those raised by setters, are likewise dropped while
		// painting is disabled.
		if (paint)
		{
			super.firePropertyChange(propertyName, oldValue, newValue);
		} // if
	} // firePropertyChange

	@Override
	public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue)
	{
		if (paint)
		{
			super.firePropertyChange(propertyName, oldValue, newValue);
		} // if
	} // firePropertyChange
} // TagRenderer
