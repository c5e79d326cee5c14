package fad.app.page;

import fad.app.IApplicationPage;
import fad.app.IApplicationWindow;
import fad.app.IView;
import fad.app.IViewDescriptor;
import fad.app.impl.dialog.Message;
import fad.app.impl.view.View_base;
import fad.swingXt.Swing_panel;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_list;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * A view showing a message with the icon of its level, and the buttons to answer it: the finish
 * action ("cmd_ok") and, where a subclass creates one, the cancel action ("cmd_cancel"). Both hand
 * their command to the window the page is shown in, which closes with that answer.
 */
public class Alert_message_view extends View_base implements IViewDescriptor, Button_bar_action_supplier {

	public static final String CMD_OK = "cmd_ok";
	public static final String CMD_CANCEL = "cmd_cancel";

	protected final JEditorPane messageArea = new JEditorPane("text/html", "");
	protected final JLabel iconLabel = new JLabel();

	/**
	 * Actions set through actions_for_button_bar(Collection); null builds the default bar.
	 */
	protected Collection<Action> actions_for_button_bar;
	protected Swing_action cancel_action;
	protected Swing_action finish_action;
	private boolean finish_created = false;

	private Message message = Message.EMPTY_MESSAGE;

	public Alert_message_view() {
		messageArea.setEditable(false);
		messageArea.setOpaque(false);
		messageArea.setBorder(BorderFactory.createEmptyBorder());
		messageArea.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		messageArea.setFont(UIManager.getFont("Label.font"));
		iconLabel.setVerticalAlignment(JLabel.TOP);
		cancel_action = create_cancel_action();
	}

	public void setMessage(Message message) {
		this.message = message == null ? Message.EMPTY_MESSAGE : message;
		messageArea.setText(this.message.isEmpty() ? "" : "<html><body>" + this.message.to_html() + "</body></html>");
		iconLabel.setIcon(this.message.isEmpty() ? null : this.message.icon());
	}

	public Message getMessage() {
		return message;
	}

	// ---------------------------------------------------------------------------------------------
	// descriptor
	// ---------------------------------------------------------------------------------------------
	@Override
	public String getId() {
		return getClass().getName();
	}

	@Override
	public String getName() {
		return message.caption();
	}

	@Override
	public IView createView(IApplicationPage page) {
		return this;
	}

	@Override
	protected JComponent create_component() {
		Swing_panel panel = new Swing_panel(new BorderLayout(11, 0));
		panel.setBorder(BorderFactory.createEmptyBorder(BORDER, BORDER, BORDER, BORDER));
		Swing_panel icon_column = new Swing_panel();
		icon_column.setLayout(new BoxLayout(icon_column, BoxLayout.Y_AXIS));
		icon_column.add(iconLabel);
		icon_column.add(Box.createVerticalGlue());
		panel.add(icon_column, BorderLayout.BEFORE_LINE_BEGINS);
		panel.add(messageArea, BorderLayout.CENTER);
		return panel;
	}

	/** The empty border around the message (create_component). */
	private static final int BORDER = 12;

	/**
	 * The height the message needs at the given width, its border included; -1 takes the width
	 * it has now.
	 */
	public int getPreferredHeight(int width) {
		if (width > 0) {
			int text_width = Math.max(1, width - iconLabel.getPreferredSize().width - 35);
			messageArea.setSize(new Dimension(text_width, Short.MAX_VALUE));
		}
		return Math.max(messageArea.getPreferredSize().height, iconLabel.getPreferredSize().height) + 2 * BORDER;
	}

	// ---------------------------------------------------------------------------------------------
	// actions
	// ---------------------------------------------------------------------------------------------
	/**
	 * The action answering the message; null when there is none.
	 */
	public Swing_action finish_action() {
		if (!finish_created) {
			finish_created = true;
			finish_action = create_finish_action();
		}
		return finish_action;
	}

	/**
	 * The action declining the message; null when there is none.
	 */
	public Swing_action cancel_action() {
		return cancel_action;
	}

	protected Swing_action create_finish_action() {
		return answer_action(CMD_OK, "OK");
	}

	/**
	 * A plain message offers no cancel action; subclasses that ask a question create one.
	 */
	protected Swing_action create_cancel_action() {
		return null;
	}

	/**
	 * An action that hands the given command to this view.
	 */
	protected Swing_action answer_action(final String command, String name) {
		Swing_action action = new Swing_action() {
			@Override
			protected boolean doExecute() throws Throwable {
				return Alert_message_view.this.execute(command, new HashMap<>(getParameters()));
			}
		};
		action.setActionCommand(command);
		action.setName(name);
		return action;
	}

	@Override
	public Collection<Action> actions_for_button_bar() {
		if (actions_for_button_bar != null)
			return actions_for_button_bar;
		Swing_action_list list = new Swing_action_list();
		list.addGlue();
		if (cancel_action() != null)
			list.add(cancel_action());
		if (cancel_action() != null && finish_action() != null)
			list.addGap();
		if (finish_action() != null)
			list.add(finish_action());
		return list;
	}

	@Override
	public void actions_for_button_bar(Collection<Action> actions) {
		this.actions_for_button_bar = actions;
	}

	@Override
	public boolean hasAction(String command) {
		return CMD_OK.equals(command) || CMD_CANCEL.equals(command) || super.hasAction(command);
	}

	@Override
	public boolean isEnabled(String command) {
		if (CMD_OK.equals(command))
			return finish_action() == null || finish_action().isEnabled();
		if (CMD_CANCEL.equals(command))
			return cancel_action() == null || cancel_action().isEnabled();
		return super.isEnabled(command);
	}

	/**
	 * "cmd_ok" and "cmd_cancel" go to the window, which records the answer and closes.
	 */
	@Override
	public boolean execute(String command, Map<Object, Object> parameters) throws Throwable {
		if (CMD_OK.equals(command) || CMD_CANCEL.equals(command)) {
			IApplicationWindow window = getPage() != null ? getPage().getApplicationWindow() : null;
			if (window == null)
				return false;
			if (window.hasAction(command))
				return window.execute(command, parameters);
			return window.close();
		}
		return super.execute(command, parameters);
	}
}
