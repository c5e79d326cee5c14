package fad.swingXt.fuml.elm;

import fad.app.page.Application_page;
import fad.app.page.SingleViewPageDescriptor;
import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.Swing;
import fad.swingXt.fuml.attr.WindowAttributes;

import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

import net.evvemex.ida.gui.IDADialog;
import net.evvemex.ida.gui.Managed_app_view;

import ixrerix.XML_element;

/**
 * The markup's Dialog: as Window makes an IDAWindow, this makes a modal IDADialog over the active
 * window, showing the document's view.
 */
public class DialogElement extends Container_node_base
{

	public DialogElement(XML_element anchor, Mapper factory, Processor processor)
	{
		super(anchor, factory, processor);
	}

	public Object instantiate()
	{
		IDADialog dialog = new IDADialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow()) {
			/**
			 * The view's size wins over the bounds that an earlier dialog of the same id left in
			 * the memento (restored last), and the dialog sits centred on its owner.
			 */
			@Override
			protected void prepareWindowForView(Container window) {
				super.prepareWindowForView(window);
				if (getWindowConfigurer().getInitialWidth() != -1 && getWindowConfigurer().getInitialHeight() != -1)
					window.setSize(getWindowConfigurer().getInitialDimension());
				Swing.center((Window) window);
			}
		};
		dialog.setPageClass(Application_page.class);

		SingleViewPageDescriptor singleViewPage = new SingleViewPageDescriptor();
		singleViewPage.setViewDescriptor(new Managed_app_view(this.ui_document(), "/*/*"));
		dialog.setPageDescriptor(singleViewPage);

		return dialog;
	}

	public void init()
	{
		super.init();
		register_connector("size", WindowAttributes.sizeConnector);
		register_connector("title", WindowAttributes.titleConnector);
	}

	/**
	 * The dialog is a top-level element, so it has no component connector of its own.
	 */
	protected Component_connector component_connector()
	{
		return null;
	}
}
