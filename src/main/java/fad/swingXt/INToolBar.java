package fad.swingXt;

/**
 * The program's tool bar under the name its look-and-feel addon and the application advisor use;
 * it is {@link fad.swingXt.widget.INToolBar}.
 */
public class INToolBar extends fad.swingXt.widget.INToolBar {

	private static final long serialVersionUID = 1L;

	public INToolBar() {
		super();
	}

	public INToolBar(int orientation) {
		super(orientation);
	}
}
