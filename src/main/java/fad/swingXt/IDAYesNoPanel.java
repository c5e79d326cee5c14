/*
 * Holds one of three string values through two grouped radio buttons. The chosen button maps to
 * the yes or the no value and no choice maps to the none value, while setSelected maps a value
 * back to a button. Each click on a button is passed on to the panel's own action listeners, as an
 * event whose command is the new selection. The binding support is bound while the panel is in a
 * displayed hierarchy and unbound when it leaves it, and mouse and key listeners are shared with
 * both buttons.
 */
package fad.swingXt;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import fad.swingXt.binding.Binding;
import fad.swingXt.binding.BindingContext;
import fad.swingXt.binding.BindingSupport;
import fad.swingXt.binding.DefaultBindingSupport;

/**
 * A yes/no question: two radio buttons that stand for a yes and a no value; with neither chosen
 * the panel holds the none value. Listeners hear each choice. Bound to its path (YesNoBinding) while it is shown.
 */
public class IDAYesNoPanel extends JPanel implements BindingSupport {

	private static final long serialVersionUID = 1L;

	/**
	 * The default captions are German; setYesCaption and setNoCaption replace them.
	 */
	private final JRadioButton yes = new JRadioButton("Ja");
	private final JRadioButton no = new JRadioButton("Nein");
	private final ButtonGroup group = new ButtonGroup();
	/**
	 * Changing a value later leaves the chosen button as it is and only changes what getSelection
	 * returns for it.
	 */
	private String yesValue = "true";
	private String noValue = "false";
	private String noneValue = "";

	public IDAYesNoPanel() {
		super(new FlowLayout(FlowLayout.LEFT, Swing.scale(6), 0));
		setOpaque(false);
		yes.setOpaque(false);
		no.setOpaque(false);
		group.add(yes);
		group.add(no);
		add(yes);
		add(no);
		// The command is read after the button has changed, so a click on yes carries yesValue; a
		// click on the button already chosen fires again with the same value.
		ActionListener forward = e -> fire(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getSelection()));
		yes.addActionListener(forward);
		no.addActionListener(forward);
	}

	/** The value of the chosen button, the none value without a choice. */
	public String getSelection() {
		// The ButtonGroup keeps at most one of the two buttons selected, so the order of these
		// checks only matters for reading.
		if (yes.isSelected())
			return yesValue;
		if (no.isSelected())
			return noValue;
		return noneValue;
	}

	/** Chooses the button of the value; any other value clears the choice. */
	public void setSelected(String value) {
		// If the yes and no values are equal, the yes button wins. This fires no action event,
		// because the buttons fire actions only on clicks.
		if (value != null && value.equals(yesValue))
			yes.setSelected(true);
		else if (value != null && value.equals(noValue))
			no.setSelected(true);
		else
			group.clearSelection();
	}

	public void setYesValue(String value) {
		this.yesValue = value;
	}

	public void setNoValue(String value) {
		this.noValue = value;
	}

	public void setNoneValue(String value) {
		this.noneValue = value;
	}

	public void setYesCaption(String caption) {
		yes.setText(caption);
	}

	public void setNoCaption(String caption) {
		no.setText(caption);
	}

	/**
	 * The buttons follow the panel, so a disabled panel cannot be clicked.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		yes.setEnabled(enabled);
		no.setEnabled(enabled);
	}

	public void addActionListener(ActionListener l) {
		listenerList.add(ActionListener.class, l);
	}

	public void removeActionListener(ActionListener l) {
		listenerList.remove(ActionListener.class, l);
	}

	/**
	 * Only listeners added through addActionListener are stored under ActionListener.class, so
	 * only they are reached here.
	 */
	private void fire(ActionEvent e) {
		for (ActionListener l : listenerList.getListeners(ActionListener.class))
			l.actionPerformed(e);
	}

	/** Mouse and key listeners hear the buttons too. */
	@Override
	public synchronized void addMouseListener(MouseListener l) {
		// The same listener goes on the panel and on both buttons, so a press on a button reaches
		// it from the button as its source.
		super.addMouseListener(l);
		yes.addMouseListener(l);
		no.addMouseListener(l);
	}

	@Override
	public synchronized void removeMouseListener(MouseListener l) {
		super.removeMouseListener(l);
		yes.removeMouseListener(l);
		no.removeMouseListener(l);
	}

	@Override
	public synchronized void addKeyListener(KeyListener l) {
		super.addKeyListener(l);
		yes.addKeyListener(l);
		no.addKeyListener(l);
	}

	@Override
	public synchronized void removeKeyListener(KeyListener l) {
		super.removeKeyListener(l);
		yes.removeKeyListener(l);
		no.removeKeyListener(l);
	}

	private final DefaultBindingSupport bindingSupport = new DefaultBindingSupport(this);

	/**
	 * Binding follows the display state, so a panel that is removed and added again binds again.
	 */
	@Override
	public void addNotify() {
		super.addNotify();
		bindingSupport.bind();
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		bindingSupport.unbind();
	}

	public void setBindingPath(String path, Object target) {
		bindingSupport.setBindingPath(path, target);
	}

	public String getBindingPath() {
		return bindingSupport.getBindingPath();
	}

	public BindingContext getBindingContext() {
		return bindingSupport.getBindingContext();
	}

	public Binding getBinding() {
		return bindingSupport.getBinding();
	}

	/**
	 * A direct unbind lasts until the next addNotify binds again.
	 */
	public void unbind() {
		bindingSupport.unbind();
	}
}
