/*
 * Shows a view. With a "view_id" parameter it uses the inherited behavior; otherwise it resolves a
 * page bean from "page" or "id" and, in the main window only, configures and shows that page's
 * main view. The action's parameters replace the page descriptor's parameters and, if the view is
 * already open, the view's parameters.
 */
package net.evvemex.ima.gui.action;

import fad.app.IApplicationWindow;
import fad.app.IPageDescriptor;
import fad.app.IView;
import fad.app.IViewDescriptor;
import fad.app.impl.Application;
import fad.app.page.Abstract_page;
import fad.swingXt.action.Show_view_action;

import ima.app.PageAndViewConfigurer;

import java.awt.Container;

import galteza.text.Strings;

import net.evvemex.ida.gui.Managed_app_view;
import net.evvemex.ima.gui.page.ImaPageDescriptor;

public
class IMA_show_view_action
extends Show_view_action {

    public IMA_show_view_action() {
        setActionCommand("cmd_show_view");
    }

    @Override protected boolean doExecute() throws Throwable {

        String view_id = Strings.nullToEmpty((String)getParameter("view_id"));

        if(!view_id.isEmpty()) {
            return super.doExecute();
        }

        IApplicationWindow window = Application.getActiveWindow();

        // With no active window, the window that contains the action's source is used, if there is
        // one.
        if(window == null && source_window_ancestor().isPresent()) {
            window = Application.getWindowManager().getAppWindow((Container)source_window_ancestor().get());
        }

        String page_id = (String)getParameter("page");

        // Without "page", the string form of "id" serves as the page bean name.
        if(page_id == null) {
            Object id = getParameter("id");

            page_id = id.toString();
        }

        if(window != null && page_id != null) {
            // Only the window with id "mainWindow" handles the request. Any other window returns
            // false, while a page bean that is not an ImaPageDescriptor still returns true.
            if(window.getId().equals("mainWindow")) {
                IPageDescriptor page = (IPageDescriptor)Application.getInstance().getBean(page_id);

                if(page instanceof ImaPageDescriptor) {

                    ((ImaPageDescriptor)page).getParameters().clear();
                    ((ImaPageDescriptor)page).getParameters().putAll(getParameters());

                    // The main view descriptor takes the page's name, this action's
                    // parameter_arguments and the page id. The cast expects it to be an
                    // MnViewDescriptor.
                    IViewDescriptor view_descriptor = ((ImaPageDescriptor)page).main_view_descriptor();

                    view_descriptor.name(page.getName());

                    PageAndViewConfigurer.MnViewDescriptor mn_view_descriptor = (PageAndViewConfigurer.MnViewDescriptor)view_descriptor;

                    mn_view_descriptor.parameter_arguments = parameter_arguments;
                    mn_view_descriptor.legacy_page_id(page_id);

                    // An already open view gets this action's parameters before showView, so the
                    // shown view uses the current parameters.
                    IView view = ((Abstract_page)window.getPage()).findView(view_descriptor);

                    if(view != null) {
                        ((Managed_app_view)view).parameters = getParameters();
                    }

                    window.getPage().showView(view_descriptor);
                }

                return true;
            }
        }

        return false;
    }
}
