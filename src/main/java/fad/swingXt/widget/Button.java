/*
 * Subclasses JButton with constructors that pass their arguments on unchanged, adding no behavior
 * of its own.
 */
package fad.swingXt.widget;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class Button extends JButton{
	public Button() {
		super();
	}

	public Button(String text) {
		super(text);
	}

	public Button(String text, Icon icon) {
		super(text, icon);
	}

	public Button(Action a){
		super(a);
	}

	public Button(Icon icon) {
		super(icon);
	}

}
