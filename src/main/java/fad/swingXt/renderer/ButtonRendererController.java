/*
 * Shows a cell value as a CheckBoxRenderer that is centered and has its border painted by default.
 * The box is checked only when the value equals Boolean.TRUE.
 */
package fad.swingXt.renderer;

import javax.swing.AbstractButton;
import javax.swing.SwingConstants;

@SuppressWarnings("unchecked")
public class ButtonRendererController extends AbstractRendererController<AbstractButton> {

	private boolean	borderPainted;

	public ButtonRendererController() {
		super();
		// Replaces the leading alignment set by the super constructor.
		setHorizontalAlignment(SwingConstants.CENTER);
		setBorderPainted(true);
	}

	protected void setBorderPainted(boolean b) {
		borderPainted = b;
	}

	@Override
	protected void configureState() {
		super.configureState();
	}

	@Override
	protected void configureContent() {

		getRendererComponent().setBorderPainted(borderPainted);
		getRendererComponent().setHorizontalAlignment(getHorizontalAlignment());
		// A null or non-Boolean value leaves the box unchecked.
		boolean selected = Boolean.TRUE.equals(getValue());
		getRendererComponent().setSelected(selected);

	}

	@Override
	protected AbstractButton createRendererComponent() {
		return new CheckBoxRenderer();
	}

}
