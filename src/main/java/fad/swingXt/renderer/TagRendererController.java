/*
 * Renders a cell's string value as a TagRenderer holding a single label. The invalidate and
 * repaint calls are dropped by TagRenderer unless its enableInternals has been called.
 */
package fad.swingXt.renderer;

public class TagRendererController extends AbstractRendererController<TagRenderer>
{
	@Override
	protected TagRenderer createRendererComponent()
	{
		return new TagRenderer();
	} // createRendererComponent

	@Override
	protected void configureContent()
	{
		// A single string produces exactly one label and replaces the labels left from the
		// previous cell.
		getRendererComponent().setText(getStringValue());
		getRendererComponent().invalidate();
		getRendererComponent().repaint();
	} // configureContent	
} // TagRendererController
