package fad.swingXt.action;

/**
 * A member of an action list that stands for a fixed gap between the controls of its neighbours.
 */
public class GapActionListMember extends Swing_action {

	private static final long serialVersionUID = 1L;
	public static final int DEFAULT_GAP = 5;

	private final int gap;

	public GapActionListMember() {
		this(DEFAULT_GAP);
	}

	public GapActionListMember(int gap) {
		super();
		this.gap = gap;
		setEnabled(false);
	}

	public int getGap() {
		return gap;
	}

	@Override
	protected boolean doExecute() {
		return false;
	}
}
