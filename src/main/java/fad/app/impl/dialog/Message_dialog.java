/*
 * Shows one message with its icon in a resizable dialog whose single page is an alert message
 * view. The view is created lazily by createAlertMessagePage, so subclasses can supply their own,
 * and setMessage stores the message and pushes it into that view. showPage closes any earlier page
 * and shows the view, prepareWindowForView sizes and centres the dialog, and updatePageComponent
 * then widens and heightens it once page and buttons are laid out. No state is saved or restored.
 */
package fad.app.impl.dialog;

import fad.app.IApplicationPage;
import fad.app.IApplicationWindow;
import fad.app.impl.Application;
import fad.app.page.Alert_message_view;
import fad.app.page.Application_page;
import fad.app.page.SingleViewPageDescriptor;
import fad.swingXt.Memento;
import fad.swingXt.Swing;
import fad.swingXt.Swing_dimension;
import fad.util.Assert;

import fusion.lang.Strings;

import java.awt.Container;

/**
 * A dialog that displays a message and some icon.
 */
public class Message_dialog extends Application_dialog {

	private Message message;
	/**
	 * Lower bound for the dialog width; the upper bound in prepareWindowForView is
	 * Swing.scale(640).
	 */
	private int minimumWidth = Swing.scale(500);
	private int minimumHeight = Swing.scale(150);
	private float dialogScaleFactor = 0.66f;
	/**
	 * Floor on the height as a fraction of the width: a 600-pixel-wide dialog is at least 198
	 * high.
	 */
	private float heightScaleFactor = 0.33f;
	private Alert_message_view view;

	public Message_dialog() {
		init();
	}

	public Message_dialog(IApplicationWindow parentWindow) {
		super(parentWindow);
		setTitle(Application.app_advisor().application_title());
		init();
	}

	public Message_dialog(String title, Message message) {
		this(title, null, message);
	}

	public Message_dialog(String title, String message) {
		this(title, null, message);
	}

	public Message_dialog(String title, IApplicationWindow parentWindow, String message) {
		super(parentWindow);
		setTitle(title);
		setMessage(message);
		init();
	}

	public Message_dialog(String title, IApplicationWindow parentWindow, Message message) {
		super(parentWindow);
		setTitle(title);
		setMessage(message);
		init();
	}

	public Message_dialog(String title, String message, int messageType) {
		this(title, null, message, messageType);
	}

	public Message_dialog(String title, IApplicationWindow parentWindow, String message, int messageType) {
		super(parentWindow);
		setMessage(message, messageType);
		setTitle(title);
		init();
	}

	@Override
	protected void updatePageComponent(IApplicationPage page) {
		Swing.attachDialogBorder(getPage().getComponent());
		super.updatePageComponent(page);
		// prepareWindowForView measured the dialog before its page and button bar were in: it
		// grows to the width its title and buttons need (a longer title cut the message and the OK
		// button off on the right) and by what they need beyond the message at the width it gets
		getDialog().validate();
		int width = Math.max(getDialog().getWidth(), getDialog().getMinimumSize().width);
		getDialog().setSize(width, getDialog().getHeight());
		getDialog().validate();
		int needed = getDialog().getPreferredSize().height - view.getComponent().getPreferredSize().height
			+ view.getPreferredHeight(view.getComponent().getWidth());
		getDialog().setSize(width, Math.max(needed, getDialog().getHeight()));
		Swing.center(getDialog(), getParent());
	}
	protected Alert_message_view createAlertMessagePage() {
		Alert_message_view page=new Alert_message_view();
		page.setMessage(getMessage());
		return page;
	}
	/**
	 * Creates the view once through the overridable factory; later calls return the same instance.
	 */
	public Alert_message_view getAlertMessagePage() {
		if(view==null)
			view=createAlertMessagePage();
		return view;
	}
	@Override
	public Class getPageClass() {
		return Message_dialog.MessageDialogPage.class;
	}

	private void init() {
	}

	@Override
	public void restoreState(Memento settings) {
	}

	@Override
	public void saveState(Memento settings) {
	}

	/**
	 * Returns the empty message rather than null before a message is set.
	 */
	public Message getMessage() {
		if (message == null)
			return Message.EMPTY_MESSAGE;
		return message;
	}

	@Override
	public void setMessage(String message) {
		setMessage(new Message(message));
	}

	public void setMessage(String message, int messageType) {
		setMessage(new Message(message, messageType));
	}

	@Override
	protected void prepareWindowForView(Container owner) {
		// A blank title falls back to the application title.
		if (Strings.isEmpty(getDialog().getTitle()))
			getDialog().setTitle(Application.app_advisor().application_title());
		getDialog().setResizable(true);
		getDialog().pack();
		view=view!=null?view:getAlertMessagePage();
		int valueHint=view.getPreferredHeight(-1);
		// Replaces the configured minimum height with the packed dialog's preferred height.
		minimumHeight = getDialog().getPreferredSize().height;

		// Width is the parent's width times dialogScaleFactor, raised to minimumWidth and capped
		// at Swing.scale(640); for example a 1200-wide parent at 0.66 gives 792, which the cap
		// cuts whenever the scaled cap is smaller.
		int calcWidth = (int) (getDialog().getParent().getWidth() * getDialogScaleFactor());
		if (calcWidth < getMinimumWidth())
			calcWidth = getMinimumWidth();

		int maxWidth=Swing.scale(640);
		calcWidth=Math.min(calcWidth,maxWidth);
		Swing_dimension prefSize = calculateHeight(new Swing_dimension(calcWidth, minimumHeight, false),valueHint);
		getDialog().setSize(prefSize);
		Swing.center(getDialog(), getParent());

	}

	@Override
	public Memento getMemento() {
		return null;
	}

	public float getDialogScaleFactor() {
		return dialogScaleFactor;
	}

	public void setDialogScaleFactor(float dialogScaleFactor) {
		this.dialogScaleFactor = dialogScaleFactor;
	}

	public int getMinimumWidth() {
		return minimumWidth;
	}

	public void setMinimumWidth(int minimumWidth) {
		this.minimumWidth = minimumWidth;
	}

	public int getMinimumHeight() {
		return minimumHeight;
	}

	public void setMinimumHeight(int minimumHeight) {
		this.minimumHeight = minimumHeight;
	}

	/**
	 * Null is rejected; the view gets the same message so a shown dialog displays it.
	 */
	public void setMessage(Message message) {
		Assert.notNull(message, "The message is required");
		this.message = message;
		getAlertMessagePage().setMessage(message);
	}

	@Override
	public void show() {
		showPage();
	}

	private Swing_dimension calculateHeight(Swing_dimension value, int pageSize2) {
		// Adds the view's preferred height at the dialog's preferred width to the current packed
		// height, and never goes below width times heightScaleFactor.
		int height=getDialog().getHeight()+view.getPreferredHeight(getDialog().getPreferredSize().width);
		value.height = Math.max((int) (value.width * heightScaleFactor),height );
		return value;
	}
	@Override
	public void showPage(){

		// Hides the separator and clears the configurer title before building the page; any
		// previous page is closed so only one is open at a time.
		getDialog().setButtonBarSeparatorVisible(false);
		getWindowConfigurer().setTitle("");
		if(getPage()!=null)
			getPage().close();
		final SingleViewPageDescriptor page=new SingleViewPageDescriptor();		
		page.setViewDescriptor(getAlertMessagePage());
		showPage(page);
	}

	@Override
	public void refresh_window() {
	}
	 public static class MessageDialogPage extends Application_page{

				@Override
				public void restoreState(Memento memento) {
				}

				@Override
				public void saveState(Memento memento) {
				}

				@Override
				public Memento getMemento() {
					return null;
				}

	 }
	 
}
