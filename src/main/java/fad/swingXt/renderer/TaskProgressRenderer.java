/*
 * Shows task progress in a JProgressBar cell renderer whose state comes from progress events
 * rather than from the cell value. on_start_progress chooses indeterminate mode or a painted
 * range. on_progress_increment moves the bar, and on_stop_progress fills it to the maximum. After
 * each change the parent component is repainted so the cell is drawn again.
 */
package fad.swingXt.renderer;

import fad.swingXt.event.Progress_event_listener;
import fad.swingXt.event.Progress_event_object;

import javax.swing.JProgressBar;

public class TaskProgressRenderer extends AbstractRendererController<JProgressBar> implements Progress_event_listener
{
	/**
	 * The text argument is not stored or used.
	 */
	public TaskProgressRenderer(String text)
	{
		super();
	} // TaskProgressRenderer

	@Override
	protected void configureContent()
	{
		// The string value is computed and not applied, so the bar shows only what the progress
		// events have set.
		getStringValue();
	} // configureContent

	@Override
	protected JProgressBar createRendererComponent()
	{
		return new JProgressBar();
	} // createRendererComponent

	@Override
	public void on_start_progress(Progress_event_object e)
	{
		JProgressBar component = getRendererComponent();		
		boolean indeterminate = e.isIndeterminate();
		component.setIndeterminate(indeterminate);
		// A determinate run shows its percentage string and starts at the event's minimum; an
		// indeterminate run hides the string.
		if (!indeterminate)
		{
			component.setStringPainted(true);
			component.setValue(e.getMinimum());
			component.setMinimum(e.getMinimum());
			component.setMaximum(e.getMaximum());
		} // if
		else
		{
			component.setStringPainted(false);
		} // else
		repaint();
	} // on_start_progress

	@Override
	public void on_progress_increment(Progress_event_object e)
	{
		getRendererComponent().setValue(e.getProgress());
		repaint();
	} // on_progress_increment

	private void repaint()
	{
		// The renderer component is only stamped onto the parent component, so the parent must
		// repaint for a change to appear; this requires installContext to have set a parent.
		getParent().repaint();
	} // repaint

	@Override
	public void on_progress_extent(Progress_event_object e)
	{
	} // on_progress_extent

	@Override
	public void on_stop_progress(Progress_event_object e)
	{
		JProgressBar component = getRendererComponent();
		component.setIndeterminate(false);
		component.setMinimum(e.getMinimum());
		component.setMaximum(e.getMaximum());
		component.setValue(e.getMaximum());
		// Blocks the calling thread for 100 ms before repainting.
		TaskProgressRenderer.sleep(100);
		repaint();
	} // on_stop_progress
	
	public static void sleep(int msec)
	{
		try
		{
			// An interrupt only cuts the pause short; it is neither rethrown nor recorded.
			Thread.sleep(msec);
		} // try
		catch (InterruptedException e)
		{
			// nothing to do
		} // catch
	} // sleep

	@Override
	public void on_progress_end(Progress_event_object e)
	{
	} // on_progress_end
} // TaskProgressRenderer
