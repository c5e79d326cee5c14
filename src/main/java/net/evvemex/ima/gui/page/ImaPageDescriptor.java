package net.evvemex.ima.gui.page;

import fad.app.IApplicationPage;
import fad.app.IViewDescriptor;
import fad.app.page.SingleViewPageDescriptor;

import java.util.HashMap;
import java.util.Map;

import net.evvemex.ida.gui.IDAMainHistoryPage;

/**
 * A page of the main window (dashboard, customers, mails, ...) as PageAndViewConfigurer registers
 * it from the application configuration: one main view, shown on a history page, and the
 * parameters the action that shows the page hands on to that view.
 */
public class ImaPageDescriptor extends SingleViewPageDescriptor {

    private final Map<Object, Object> parameters = new HashMap<>();

    public ImaPageDescriptor(IViewDescriptor main_view_descriptor) {
        setViewDescriptor(main_view_descriptor);
    }

    public Map<Object, Object> getParameters() {
        return parameters;
    }

    public IViewDescriptor main_view_descriptor() {
        return getViewDescriptor();
    }

    @Override
    public Class<? extends IApplicationPage> page_class() {
        return IDAMainHistoryPage.class;
    }
}
