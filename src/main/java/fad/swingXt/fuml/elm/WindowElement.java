package fad.swingXt.fuml.elm;

import fad.app.IPageDescriptor;
import fad.app.page.Application_page;
import fad.app.page.History_page;
import fad.app.page.SingleViewPageDescriptor;
import fad.app.page.Tabbed_page;
import fad.markup.Connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.Swing_frame;
import fad.swingXt.fuml.attr.WindowAttributes;

import javax.swing.JToolBar;

import net.evvemex.ida.gui.IDAWindow;
import net.evvemex.ida.gui.Managed_app_view;

import ixrerix.XML_element;

public class WindowElement extends Container_node_base
{

	public WindowElement(XML_element anchor, Mapper factory, Processor processor)
	{
		super(anchor, factory, processor);
	}

	public Object instantiate()
	{
		IDAWindow window = new IDAWindow();
        window.setPageClass(History_page.class);

        Managed_app_view appView =
            new Managed_app_view(this.ui_document(), "/*/*");

        // Closing the last view also closes the window.
        appView.setCloseWindowOnLastView(true);
        appView.setStoreDescription(attr_val("storeDescription"));
        appView.setStoreTitle(attr_val("storeTitle"));
        // store="true" in any case turns automatic storing on close off; any other value enables
        // it.
        appView.setStoreOnCloseAutomatically(!"true".equalsIgnoreCase(attr_val("store")));

        SingleViewPageDescriptor singleViewPage =
            new SingleViewPageDescriptor();
        singleViewPage.setViewDescriptor(appView);

        window.setPageDescriptor(singleViewPage);

		return window;
	}

	public void init()
	{
		super.init();
		register_connector("size", WindowAttributes.sizeConnector);
		register_connector("title", WindowAttributes.titleConnector);
	}

	/**
	 * Returns null, so this node supplies no component connector of its own.
	 */
	protected Component_connector component_connector()
	{
		return null;
	}

	/*
	 * Map pageDescriptor, which can be viewDescriptor, pageDescriptor.
	 */

	private final static Connector pageConnector = new Component_connector()
	{
		@Override protected void _connect(Node parent, Node node)
		{
			// The parent node's object must be an IDAWindow and the child's an IPageDescriptor;
			// anything else fails with ClassCastException.
			IDAWindow window = (IDAWindow) parent.object();
			IPageDescriptor pageDescriptor = (IPageDescriptor) node.object();
            String pageType = node.attr_val("type");
            // A type of "tabbed", in any case, selects Tabbed_page, and every other value selects
            // Application_page. A missing type attribute selects Application_page.
            if ("tabbed".equalsIgnoreCase(pageType))
            {
                window.setPageClass(Tabbed_page.class);
            } else
            {
                window.setPageClass(Application_page.class);
            }

            // Set after the page class so the descriptor is shown with the page type chosen above.
            window.setPageDescriptor(pageDescriptor);
        }

	};

	private final static Connector toolBarConnector = new Component_connector()
	{

		@Override protected void _connect(Node parent, Node node)
		{
			IDAWindow window = (IDAWindow) parent.object();
			JToolBar toolBar = (JToolBar) node.object();
			// The window's component is cast to Swing_frame; any other frame type throws
			// ClassCastException.
			Swing_frame swingFrame = (Swing_frame) window.getComponent();
			swingFrame.setToolBar(toolBar);
		}
	};

}
