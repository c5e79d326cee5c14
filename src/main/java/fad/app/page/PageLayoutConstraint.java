package fad.app.page;

/**
 * Placement of one view: its id, the id of the view it is placed relative to, a ratio and a
 * position. No value is checked.
 */
public class PageLayoutConstraint {

	private String view;

	/**
	 * May be null; Application_page then places the new view in CENTER without a WEST neighbour.
	 */
	private String relative;

	private float ratio;

	private int position;

	public PageLayoutConstraint(String view, String relative, float ratio, int position) {
		this.view = view;
		this.relative = relative;
		this.ratio = ratio;
		this.position = position;
	}

	public static PageLayoutConstraint create(String view, String relative, float ratio, int position) {
		return new PageLayoutConstraint(view, relative, ratio, position);
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Gibt das Verhältnis der Views zueinander.
	 *
	 * @return das Verhältnis
	 */
	public float getRatio() {
		return ratio;
	}

	/**
	 * Gibt die relative View zurück, bei der diese View eingesetzt werden soll.
	 *
	 * @return die ID der relativen View oder null
	 */
	public String getRelative() {
		return relative;
	}

	/**
	 * Gibt die ID der View, für die dieser Constraint gilt
	 *
	 * @return die ID der View
	 */
	public String getView() {
		return view;
	}

}
