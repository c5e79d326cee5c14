/*
 * Runs one or more tasks in a modal dialog that shows their TaskPanel, and swaps to an error page
 * when a task reports a Throwable. Each constructor fixes the cancel and hide flags and calls
 * init, which adds the tasks to the panel, picks the history pane from the first task and
 * registers event_handler for messages and progress. show and showPage start the sequence and show
 * ProgressView. EventHandler then either closes the dialog when progress ends or, for a Throwable
 * message, calls show_error_page, which sets page_state to ALERT. dispose unregisters
 * event_handler.
 */
package fad.app.impl.dialog;

import fad.app.IApplicationPage;
import fad.app.IApplicationWindow;
import fad.app.IPageDescriptor;
import fad.app.IView;
import fad.app.IViewDescriptor;
import fad.app.impl.view.View_base;
import fad.app.page.Alert_message_view;
import fad.app.page.Button_bar_action_supplier;
import fad.app.page.SingleViewPageDescriptor;
import fad.swingXt.Memento;
import fad.swingXt.Swing;
import fad.swingXt.Swing_dimension;
import fad.swingXt.Swing_filter_field;
import fad.swingXt.Swing_panel;
import fad.swingXt.action.ActionFace;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.action.Swing_action_list;
import fad.swingXt.dialog.ButtonAreaDialog;
import fad.swingXt.event.Message_event_object;
import fad.swingXt.event.Progress_event_object;
import fad.swingXt.event.Swing_message_listener;
import fad.swingXt.event.Swing_progress_event_listener;
import fad.swingXt.task.Task;
import fad.swingXt.task.TaskPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;

public class Progress_dialog extends Application_dialog
{
	/**
	 * Registered with the task list in init and removed in dispose; it is public, so outside code
	 * can hand it to other sources too.
	 */
	public final EventHandler     event_handler = new EventHandler();
	private final TaskPanel sequence      = new TaskPanel();
	private ProgressView          view;
	/**
	 * Both flags are fixed at construction; constructors without them leave them false. They are
	 * read only when ProgressView builds its button bar.
	 */
	public final boolean          hideable;
	public final boolean          cancelable;

	@Override
	public boolean close()
	{
		// The task panel is emptied only when the superclass actually closed; a refused close
		// leaves the panel as it is.
		if (super.close())
		{
			sequence.removeAll();
			return true;
		}
		return false;
	}

	@Override
	public Memento getMemento()
	{
		return null;
	}

	@Override
	public void refresh()
	{
	}

	@Override
	public Swing_filter_field getFilterField()
	{
		return null;
	}

	public Progress_dialog(JFrame owner, Task... tasks)
	{
		super(owner);
		cancelable = false;
		hideable = false;
		init(tasks);
	}

	public Progress_dialog(JDialog owner, Task... tasks)
	{
		super(owner);
		cancelable = false;
		hideable = false;
		init(tasks);
	}

	public Progress_dialog(JFrame owner, boolean hideable, Task... tasks)
	{
		super(owner);
		cancelable = false;
		this.hideable = hideable;
		init(tasks);
	}

	public Progress_dialog(JDialog owner, boolean hideable, Task... tasks)
	{
		super(owner);
		cancelable = false;
		this.hideable = hideable;
		init(tasks);
	}

	/**
	 * The cast makes the null owner pick the IApplicationWindow constructor, since a bare null
	 * would match the JFrame, JDialog and IApplicationWindow overloads alike.
	 */
	public Progress_dialog(Task... tasks)
	{
		this((IApplicationWindow) null, tasks);
	}

	public Progress_dialog(IApplicationWindow owner, Task... tasks)
	{
		super(owner);
		cancelable = false;
		hideable = false;
		init(tasks);
	}

	public Progress_dialog(IApplicationWindow owner, boolean hideable, Task... tasks)
	{
		super(owner);
		cancelable = false;
		this.hideable = hideable;
		init(tasks);
	}

	public Progress_dialog(boolean cancelable, boolean hideable, Task... tasks)
	{
		// The cast selects the IApplicationWindow superclass constructor for the null owner.
		super((IApplicationWindow) null);
		this.cancelable = cancelable;
		this.hideable = hideable;
		init(tasks);
	}

	public Progress_dialog(IApplicationWindow owner, boolean cancelable, boolean hideable, Task... tasks)
	{
		super(owner);
		this.cancelable = cancelable;
		this.hideable = hideable;
		init(tasks);
	}

	/**
	 * At least one task must be passed: with none, tasks[0] throws ArrayIndexOutOfBoundsException
	 * after nothing was added.
	 */
	private final void init(Task... tasks)
	{
		addSequenceItem(tasks);

		// Only the first task decides whether the history pane is shown, even when later tasks
		// differ.
		if (tasks[0].isTalkable())
			setHistoryPaneEnabled(true);
		else
			setHistoryPaneEnabled(false);

		setOverlayEnabled(false);
		sequence.getSequenceList().addMessageListener(event_handler);
		sequence.getSequenceList().addProgressListener(event_handler);
	}

	public void setHistoryPaneEnabled(boolean enabled)
	{
		getSequenceComponent().setHistoryPaneEnabled(enabled);
	}

	public List<Task> getTasks()
	{
		return getSequenceComponent().getSequenceList();
	}

	@Override
	public void dispose()
	{
		// The superclass is disposed before the listeners come off the task list.
		super.dispose();
		sequence.getSequenceList().removeMessageListener(event_handler);
		sequence.getSequenceList().removeProgressListener(event_handler);
	}

	protected Alert_message_view createAlertMessagePage(Message message)
	{
		Alert_message_view page = new Alert_message_view();
		page.setMessage(message);
		return page;
	}

	private enum PAGE_STATE
	{
		PROGRESS, ALERT
	}

	/**
	 * Starts as PROGRESS, and only show_error_page sets it to ALERT; nothing here sets it back, so
	 * after an error page the dialog no longer closes on progress end.
	 */
	private PAGE_STATE page_state = PAGE_STATE.PROGRESS;
	private Object     source;

	/**
	 * For an error, the exception is mapped to a view first. Failing that, its cause chain is
	 * walked, starting with the exception itself, and for each link a mapped view is tried before
	 * a supplied message. Example: A caused by B, where B supplies message M: no view for A, A is
	 * no Message_supplier, so B is next; no view for B either, so M ends the walk and an alert
	 * page is built from M. With no view and no message, the exception is wrapped and thrown.
	 */
	private boolean show_error_page(Throwable me)
	{
		Optional viewDescr;
		Message message = null;
		Throwable cause = me;

		viewDescr = Exception_to_view_mapping.view_for(me);
		if (!viewDescr.isPresent())
		{
			do
			{
				viewDescr = Exception_to_view_mapping.view_for(cause);
				if (viewDescr.isPresent()) break;

				if (cause instanceof Message_supplier)
				{
					final Message_supplier ms = (Message_supplier) cause;
					message = ms.message();
					if (message != null)
					{
						// alert message/error present
						break;
					}
				}
			}
			while ((cause = cause.getCause()) != null);

			if (!viewDescr.isPresent())
			{
				// no view descriptor and no alert message: rethrow the original exception
				if (message == null)
				{
					throw new RuntimeException(me);
				}
				else
				{
					page_state = PAGE_STATE.ALERT;
					// The Alert_message_view stands in as the view descriptor through the
					// IViewDescriptor cast below.
					viewDescr = Optional.of(createAlertMessagePage(message));
				}
			}
		}

		if (viewDescr.isPresent())
		{
			// Returns false without showing anything when the view already active has the same id,
			// so repeated errors that map to one view do not reload the page.
			if (getPage().getActiveView() != null)
			{
				if ((((IViewDescriptor) viewDescr.get()).getId().equals(getPage().getActiveView().getId())))
					return false;
			}

			final SingleViewPageDescriptor singleViewPageDescriptor = new SingleViewPageDescriptor();
			singleViewPageDescriptor.setViewDescriptor((IViewDescriptor) viewDescr.get());
			page_state = PAGE_STATE.ALERT;
			showPage(singleViewPageDescriptor);
			// prepareWindowForView sized the dialog for the progress page: it grows to the width the
			// error page needs (a word wider than the dialog, such as a file's path, pushed the OK
			// button off on the right)
			getDialog().setSize(Math.max(getDialog().getWidth(), getDialog().getMinimumSize().width), getDialog().getHeight());
			Swing.center(getDialog());
		}
		return true;
	}

	@Override
	public void showPage(IPageDescriptor desc)
	{
		// The title area and button bar separator are hidden for every page this dialog shows, the
		// progress page and the error pages alike.
		ButtonAreaDialog dia = getDialog();
		dia.setTitleAreaVisible(false);
		dia.setButtonBarSeparatorVisible(false);
		super.showPage(desc);
	}

	@Override
	protected Container configureWindowControl(Container window)
	{
		super.configureWindowControl(window);
		// The window must be a JDialog, or the cast throws; setting it modal blocks input to other
		// windows while tasks run.
		JDialog d = (JDialog) window;
		d.setModal(true);
		return window;
	}

	private TaskPanel getSequenceComponent()
	{
		return sequence;
	}

	protected ProgressView createProgressView()
	{
		return new ProgressView();
	}

	/**
	 * Built once and reused, so the panel, the actions and the button bar stay the same each time
	 * the progress page is shown.
	 */
	protected ProgressView getProgressView()
	{
		if (view == null)
		{
			view = createProgressView();
		}
		return view;
	}

	@Override
	protected void prepareWindowForView(Container window)
	{
		getDialog().setTitle("Aktivitätsanzeige");
		getDialog().setButtonBarSeparatorVisible(false);
		getDialog().setResizable(false);
		// Fixed 500 by 260 size, grown to 500 by 310 when the history or console pane is on, then
		// centred; resizing is off.
		Swing_dimension dim = new Swing_dimension(500, 260);
		getDialog().setSize(dim);
		if (getSequenceComponent().isHistoryPaneEnabled() || getSequenceComponent().isConsolePaneEnabled())
		{
			dim = new Swing_dimension(500, 310);
			getDialog().setSize(dim);
		}
		Swing.center(getDialog());
	}

	@Override
	public void show()
	{
		showPage();
	}

	@Override
	public void showPage()
	{
		// The sequence is executed before the progress page is shown.
		getWindowConfigurer().setTitle("");

		final SingleViewPageDescriptor pageDescriptor = new SingleViewPageDescriptor();
		pageDescriptor.setViewDescriptor(getProgressView());
		getCurrentTask();
		//页面渲染过程 Page->ViewDescrptor->View->JComponent
		getSequenceComponent().execute();
		showPage(pageDescriptor);
	}

	private Task getCurrentTask()
	{
		return getSequenceComponent().getCurrentTask();
	}

	private void addSequenceItem(Task... t)
	{
		for (Task task : t)
		{
			getSequenceComponent().addSequenceItem(task);
		}
	}

	/**
	 * Serves as both the view and its own descriptor: createView hands back this instance, and
	 * getId is the class name, which show_error_page compares with the id of the view currently
	 * shown.
	 */
	private class ProgressView extends View_base implements IViewDescriptor, Button_bar_action_supplier
	{
		/**
		 * Hiding just closes the whole dialog through Progress_dialog.close; it is put on the
		 * button bar only when hideable is true.
		 */
		private final Swing_action_base hide_action = new Swing_action_base("cmd_background", "Ausblenden")
		{
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isEnabled()
			{
				return enabled;
			}

			@Override
			public void setEnabled(boolean newValue)
			{
				this.enabled = newValue;
				super.setEnabled(newValue);
			}

			@Override
			public boolean doExecute()
			{
				return Progress_dialog.this.close();
			}
		};

		public ProgressView()
		{
		}

		private Swing_panel panel;

		@Override
		public IView createView(IApplicationPage parentPage)
		{
			return this;
		}

		@Override
		public String getId()
		{
			return ProgressView.class.getName();
		}

		@Override
		public String getName()
		{
			return "";
		}

		@Override
		public IViewDescriptor name(String newValue)
		{
			return this;
		}

		@Override
		public JComponent create_component()
		{
			// The panel is built on the first call only and holds the shared TaskPanel with a
			// dialog border on a light grey background.
			if (panel == null)
			{
				panel = new Swing_panel(new BorderLayout());
				panel.setOpaque(true);
				panel.setBackground(new Color(238, 238, 238));
				TaskPanel c = getSequenceComponent();
				Swing.attachDialogBorder(c);
				panel.add(c);
			}
			return panel;
		}

		@Override
		public ActionFace getFace(String command)
		{
			return null;
		}

		/**
		 * Created while ProgressView is being constructed; hide_action is declared earlier, so it
		 * already exists when cancel disables it.
		 */
		private final Swing_action_base       cancel_action = create_cancel_action();
		private       Collection<Action> actions_for_button_bar;

		public Action hide_action()
		{
			return hide_action;
		}

		public Swing_action_base cancel_action()
		{
			return cancel_action;
		}

		public Swing_action_base create_cancel_action()
		{
			return new Swing_action_base("cmd_cancel", "Vorgang abbrechen")
			{
				@Override
				protected boolean doExecute()
				{
					return ProgressView.this.cancel();
				}
			};
		}

		/**
		 * Both buttons are disabled first so cancel cannot run twice; the panel is then flagged
		 * through sq_cancel_property_key, and cancel(true) goes to every sequence item in index
		 * order. It always reports success.
		 */
		private boolean cancel()
		{
			hide_action.setEnabled(false);
			cancel_action().setEnabled(false);
			getSequenceComponent().putProperty("sq_cancel_property_key", Boolean.TRUE);
			for (int i = 0; i < getSequenceComponent().getSequenceList().getSequenceItemCount(); i++)
			{
				getSequenceComponent().getSequenceList().getSequenceItem(i).cancel(true);
			}
			return true;
		}

		@Override
		public Collection<Action> actions_for_button_bar()
		{
			// An action collection set through the setter takes precedence; otherwise a new list
			// is built on each call, and cancel's enabled state is set from cancelable each time.
			if (actions_for_button_bar != null) return actions_for_button_bar;

			Swing_action_list list = new Swing_action_list();
			// The glue comes before the buttons, so it takes the free space ahead of them.
			list.addGlue();
			list.add(cancel_action());
			cancel_action().setEnabled(cancelable);
			if (hideable)
			{
				list.addGap();
				list.add(hide_action());
			}
			return list;
		}

		@Override
		public void actions_for_button_bar(Collection<Action> new_actions)
		{
			this.actions_for_button_bar = new_actions;
		}
	}

	public class EventHandler implements Swing_progress_event_listener, Swing_message_listener
	{
		@Override
		public void on_progress_increment(Progress_event_object evt)
		{
		}

		@Override
		public void on_start_progress(Progress_event_object evt)
		{
			// remember the first event source
			if (source == null) source = evt.getSource();
		}

		@Override
		public void on_progress_interval(Progress_event_object evt)
		{
		}

		@Override
		public void on_stop_progress(Progress_event_object evt)
		{
		}

		@Override
		public void on_progress_extent(Progress_event_object evt)
		{
		}

		@Override
		public void on_progress_end(Progress_event_object evt)
		{
			// Closes automatically while the progress page is showing; an error page stays open for
			// the user. A task that failed without one (show_error_page rethrew its exception) leaves
			// nothing to read here and no way to close, so the dialog closes as well.
			if (page_state == PAGE_STATE.PROGRESS)
			{
				close();
			}
		}

		@Override
		public void on_message(Message_event_object evt)
		{
			Object message_object = evt.getMessageObject();
			// Only Throwable message objects lead to an error page; all others are ignored, as is
			// the result of show_error_page.
			if (message_object instanceof Throwable)
			{
				show_error_page((Throwable) message_object);
			}
		}
	}
}
