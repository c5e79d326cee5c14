/*
 * Contract of an application window that is also an Action_controller, so commands run against it.
 * It shows one page at a time, chosen by id, descriptor or page class. It carries its configurer,
 * window manager, tool and menu bar action lists, page and window listeners, and Memento state.
 */
package fad.app;

import fad.app.impl.WindowManager;
import fad.swingXt.Memento;
import fad.swingXt.action.Action_controller;
import fad.swingXt.action.Swing_action_list;

import java.awt.Container;

/**
 * A window of the application (frame or dialog) that shows one page at a time.
 */
public interface IApplicationWindow extends Action_controller {

	String getId();

	/**
	 * The running number of the window; 0 is the main window.
	 */
	int getNumber();

	Container getComponent();

	void show();

	void showPage();

	void showPage(String pageId);

	void showPage(IPageDescriptor pageDescriptor);

	void setPageDescriptor(IPageDescriptor pageDescriptor);

	IApplicationPage getPage();

	/**
	 * Raw Class: unlike IPageDescriptor.page_class, nothing here bounds it to IApplicationPage.
	 */
	void setPageClass(Class pageClass);

	Class getPageClass();

	void setApplicationPageId(String id);

	String getApplicationPageId();

	IWindowConfigurer getWindowConfigurer();

	void setWindowConfigurer(IWindowConfigurer windowConfigurer);

	WindowManager getWindowManager();

	void setWindowManager(WindowManager windowManager);

	void refresh();

	void refresh_window();

	void refreshPage();

	void sprintfTitle(Object[] args);

	Swing_action_list getToolBarActionList();

	Swing_action_list getMenuBarActionList();

	void setAsActive();

	boolean isClosing();

	boolean close();

	void addPageListener(IPageListener listener);

	void removePageListener(IPageListener listener);

	void addWindowListener(IWindowListener listener);

	void removeWindowListener(IWindowListener listener);

	Memento getMemento();

	void saveState(Memento memento);

	void restoreState(Memento memento);

	void dispose();
}
