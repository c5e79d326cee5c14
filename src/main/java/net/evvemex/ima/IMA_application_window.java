package net.evvemex.ima;

import fad.app.impl.Application;

import net.evvemex.ida.gui.IDAMainHistoryPage;
import net.evvemex.ida.gui.Managed_window;

/**
 * The main window of the application (bean "applicationWindow"): id "mainWindow", which the
 * advisor and the page actions look for, history pages for the pages of the sitemap, and the
 * application title.
 */
public class IMA_application_window extends Managed_window {

    public static final String ID = "mainWindow";

    public IMA_application_window() {
        setId(ID);
        setPageClass(IDAMainHistoryPage.class);
        getWindowConfigurer().setTitle(Application.app_advisor().application_title());
    }
}
