package ima.app;

import fad.app.IApplicationPage;
import fad.app.IView;
import fad.app.impl.Application;
import fad.app.impl.view.ViewDescriptor;

import java.util.HashMap;
import java.util.Map;

import ima.controller.View;

import managed_data.Managed_exception;
import managed_data.Managed_ui_document;

import net.evvemex.ida.gui.Managed_app_view;
import net.evvemex.ima.gui.page.ImaPageDescriptor;
import net.evvemex.xml.om.types.ImaConfig;

import ixrerix.XML_element;
import ixrerix.XML_node;

/**
 * Registers the pages of the main window from the application configuration
 * (/db/ima/Config/config.xml), once transformed. Each sitemap level of it, an element Level with the attributes id,
 * name and config (the configuration of the page's documents), becomes an ImaPageDescriptor bean
 * under its id. Its view is the configuration's main window document at that level: the view
 * descriptor builds it with the XSL parameters sitemapLevelId and config, together with the
 * parameters of the action that shows the page.
 */
public final class PageAndViewConfigurer {

    public static final String LEVELS = "//Level[@id]";

    private PageAndViewConfigurer() {
    }

    public static void createPageAndViewDescriptors(ImaConfig configuration) {
        // the model transform (the configuration's check) gives a configuration without a sitemap
        // the default one
        configuration.transform(true);
        for (XML_node node : configuration.xpath(LEVELS)) {
            XML_element level = (XML_element) node;
            String id = level.attr_val("id");
            String name = level.attr_val("name");
            String config = level.attr_val("config");
            MnViewDescriptor view_descriptor = new MnViewDescriptor(configuration, id, name, config);
            ImaPageDescriptor page_descriptor = new ImaPageDescriptor(view_descriptor);
            view_descriptor.page_parameters = page_descriptor.getParameters();
            Application.getInstance().registerBean(id, page_descriptor);
        }
        // the saved views (their counters count the records of these pages); a document without
        // views gets the default ones
        View.app_view().transform(true);
    }

    /**
     * The view of a page: the main window document of the configuration at the page's level.
     */
    public static class MnViewDescriptor extends ViewDescriptor {

        private final ImaConfig configuration;
        private final String config;
        private String legacy_page_id;
        private Map<Object, Object> page_parameters = new HashMap<>();
        public Map<Object, Object> parameter_arguments = new HashMap<>();

        MnViewDescriptor(ImaConfig configuration, String id, String name, String config) {
            this.configuration = configuration;
            this.config = config;
            this.legacy_page_id = id;
            setId(id);
            setName(name);
        }

        public void legacy_page_id(String legacy_page_id) {
            this.legacy_page_id = legacy_page_id;
        }

        public MnViewDescriptor name(String name) {
            setName(name);
            return this;
        }

        @Override
        public IView createView(IApplicationPage page) {
            Map<Object, Object> parameters = new HashMap<>(page_parameters);
            parameters.putAll(parameter_arguments);
            parameters.put("sitemapLevelId", legacy_page_id);
            parameters.put("config", config == null ? "" : config);
            try {
                Managed_ui_document ui_document = configuration.create_ui_document(null, "mainWindow", parameters);
                Managed_app_view view = new Managed_app_view(ui_document);
                view.legacy_page_id(legacy_page_id);
                view.parameters = parameters;
                view.setDescriptor(this);
                // the saved views count a page's records through a view of no page
                // (ima.controller.View)
                if (page != null) {
                    view.setPage(page);
                }
                return view;
            } catch (Managed_exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
