package fad.swingXt.action;

/**
 * A member of an action list that stands for a stretching space: it pushes the following
 * controls to the far end.
 */
public class GlueActionListMember extends Swing_action {

	private static final long serialVersionUID = 1L;

	public GlueActionListMember() {
		super();
		setEnabled(false);
	}

	@Override
	protected boolean doExecute() {
		return false;
	}
}
