package fad.swingXt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * A group of radio or toggle buttons of which one can be chosen; each stands for a value. The
 * buttons stand in a row or (vertical) in a column. Listeners hear each choice.
 */
public class INButtonGroup extends JPanel {

	private static final long serialVersionUID = 1L;

	/** The kind of the group's buttons. */
	public enum Types {
		radio, toggle
	}

	private final Types type;
	private final ButtonGroup group = new ButtonGroup();
	private final Map<Object, AbstractButton> buttons = new LinkedHashMap<>();

	public INButtonGroup(Types type, int orientation) {
		this.type = type == null ? Types.radio : type;
		setLayout(new BoxLayout(this, orientation == SwingConstants.VERTICAL ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
		setOpaque(false);
	}

	/** Adds a button with the caption that stands for the value. */
	public void add(String value, String caption) {
		AbstractButton b = type == Types.toggle ? new JToggleButton(caption) : new JRadioButton(caption);
		b.setOpaque(false);
		b.setActionCommand(value);
		b.addActionListener(e -> fire(value));
		group.add(b);
		buttons.put(value, b);
		add(b);
		revalidate();
	}

	/** The value of the chosen button; null without a choice. */
	public Object getSelectedValue() {
		for (Map.Entry<Object, AbstractButton> e : buttons.entrySet())
			if (e.getValue().isSelected())
				return e.getKey();
		return null;
	}

	/** Chooses the button of the value; an unknown value (or null) clears the choice. */
	public void setSelectedValue(Object value) {
		AbstractButton b = value == null ? null : buttons.get(value.toString());
		if (b != null)
			b.setSelected(true);
		else
			group.clearSelection();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (AbstractButton b : buttons.values())
			b.setEnabled(enabled);
	}

	public void addActionListener(ActionListener l) {
		listenerList.add(ActionListener.class, l);
	}

	public void removeActionListener(ActionListener l) {
		listenerList.remove(ActionListener.class, l);
	}

	private void fire(String value) {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, value);
		for (ActionListener l : listenerList.getListeners(ActionListener.class))
			l.actionPerformed(e);
	}
}
