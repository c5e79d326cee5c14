/*
 * A layout strategy bound to one View through install, which must happen before getWidth,
 * getHeight or layout is used.
 */
package appKit.ui;

public abstract class Visual {


	private View view;

	protected void install(View view) {
		this.view = view;
	}


 	 public View getView() {
		 return view;
	 }


	public int getWidth() {
		return view.getWidth();
	}
	public int getHeight() {
		return view.getHeight();
	}

	public abstract void layout();

}
