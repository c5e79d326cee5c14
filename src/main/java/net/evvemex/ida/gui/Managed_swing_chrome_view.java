/*
 * A browser-based chrome view whose page actions, popups and filtering are resolved against a
 * context UI document. Action and popup requests arrive as XPath expressions or ids; the XPath is
 * evaluated from the context document's XML root, the matched element is mapped to its object, and
 * actions run with a source map that carries this view under "__source__". The nested JS bridge
 * forwards page actions to the base bridge and then transforms the context document again.
 * ui_document(...) renders a second document through web.xsl into HTML and loads it, passing the
 * task to Application.start with the next queue. The context document must be set, by constructor
 * or ui_context_document, before any action, popup, filter or bridge call, since all of these
 * dereference it.
 */
package net.evvemex.ida.gui;

import fad.app.error.Error_support;
import fad.app.impl.Application;
import fad.swingXt.Swing;
import fad.swingXt.Swing_chrome_view;
import fad.swingXt.Swing_table;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.action.Swing_action_factory;
import fad.swingXt.action.Swing_action_list;
import fad.xml.dom.XSL_transformer;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.xml.transform.stream.StreamResult;

import fusion.lang.Strings;

import managed_data.Managed_disposable;
import managed_data.Managed_stylesheet;
import managed_data.Managed_ui_document;
import managed_data.gui.action.Managed_action;
import managed_data.gui.action.Managed_compound_action;

import ixrerix.XML_element;

public class Managed_swing_chrome_view extends fad.swingXt.Swing_chrome_view implements 
Managed_disposable 
{
	/**
	 * The document that XPath lookups, actions, popups, filtering and the bridge resolve against;
	 * the constructors without a document argument leave it null until ui_context_document is
	 * called.
	 */
	private Managed_ui_document ui_context_document;
	public Managed_swing_chrome_view(Swing_chrome_view.Mode mode, boolean root, String cmd) 
	{
		super(mode, root, cmd);
		// Puts cmd_filter into this component's action map so the page's search field can reach
		// it.
		register_filter_action();
	}
	
	public Managed_swing_chrome_view(Swing_chrome_view.Mode mode) 
	{
		// Defaults to a root view with no command.
		this(mode, true, null);
	}
	
	public Managed_swing_chrome_view(Swing_chrome_view.Mode mode, Managed_ui_document ui_document, 
			boolean root, String cmd) 
	{
		super(mode, root, cmd);
		this.ui_context_document = ui_document;
		register_filter_action();
	}
	
	/**
	 * A search field of the page submits "action:cmd_filter?search_value=..": the context
	 * document's filtering (its tables in the active view).
	 */
	private void register_filter_action()
	{
		// A missing search_value parameter becomes the empty string; returning true reports the
		// command as handled whatever filtering does.
		getActionMap().put("cmd_filter", new Swing_action_base("cmd_filter", "") {
			@Override
			protected boolean doExecute()
			{
				filter(Strings.nullToEmpty((String) getParameter("search_value")));
				return true;
			}
		});
	}
	
	@Override
	public void dispose() 
	{
		// Only the browser is released; the context document is left as it is.
		dispose_browser();
	}
	
	private final Map<String, Managed_swing_chrome_view> id_to_view = new HashMap<
      String, Managed_swing_chrome_view>();
		
	
	@Override
	public boolean execute_action(String xpath)
	{
		// The expression goes through String.format without arguments and is evaluated from the
		// context document's root; no matching element gives false.
		final XML_element element = ui_context_document.xml_root_element().xpath_elem(String.format(xpath));
		
		if (element == null)
			return false;
		
		final Object obj = ui_context_document.getObject(element);
		
		
		Swing_action_base action = null;
		
		// The Managed_action check runs last, so an object matching both types is taken as
		// Managed_action; any other object leaves action null and the method returns false.
		if (obj instanceof Managed_compound_action)
			action = (Managed_compound_action) ui_context_document.getObject(element);
		if (obj instanceof Managed_action)
			action = (Managed_action) ui_context_document.getObject(element);
		
		if (action == null)
			return false;
		
		return execute_action(action);
	}
	
	
	
	@Override
	protected boolean execute_action(Swing_action_base action) 
	{
		try 
		{
			// Managed_window.tab_bar_command reads "__source__" as the component to filter on or
			// to show a popup over; any Throwable from the action is reported and turned into
			// false.
			final Map<Object, Object> source = new HashMap<Object, Object>();
			source.put("__source__", this);
			return action.execute(source);	
		}
		catch (Throwable t) 
		{
			Error_support.report(t);
			return false;
		}
	}
	
	@Override
	protected Swing_action_base action_by_xpath(String xpath) 
	{
		final XML_element element = ui_context_document.xml_root_element().xpath_elem(String.format(xpath));
		if (element == null)
			return null;
		
		// No match gives null; a matched object that is not a Swing_action_base fails this cast
		// with ClassCastException.
		return (Swing_action_base) ui_context_document.getObject(element);
	}
	
	@Override
	public JPopupMenu popup_by_xpath(String xpath)
	{
		final XML_element element = ui_context_document.xml_root_element().xpath_elem(String.format(xpath));
		if (element == null)
			return null;
		
		// As with action_by_xpath, the element's object must be a Swing_action_list or the cast
		// throws; a null object gives no popup.
		final Swing_action_list actions = (Swing_action_list) ui_context_document.getObject(element);
		if (actions == null)
			return null;
		
		return Swing_action_factory.getInstance().createPopupMenu(actions);
	}
	
	@Override
	protected JPopupMenu popup_by_id(String id) 
	{
		return popup_by_id(id, Optional.empty());
	}
	
	@Override
	protected JPopupMenu popup_by_id(String id, Optional<String> data) 
	{		
		final JPopupMenu base_implementation = super.popup_by_id(id, data);
		
		
		if (base_implementation != null)
		{
			return base_implementation;
		}
		
		JPopupMenu popup = action_list_popup(ui_context_document, id);
		if (popup != null)
		{
			return popup;
		}
		popup = popup_by_xpath(String.format("//*[@id = '%s']", id));
		if (popup == null)
			popup = popup_by_xpath(String.format("//*[@name = '%s']", id));
		
		return popup;
	}
	

	
	/** The history of the document ("history_action_list") or its action list of that command (the tab bars' popups). */
	static JPopupMenu action_list_popup(Managed_ui_document document, String id)
	{
		// The id "history_action_list" always builds the document's history popup without scanning
		// actions.
		if ("history_action_list".equals(id))
		{
			return Swing_action_factory.getInstance().createPopupMenu(document.history_action_list());
		}		
		// Only Swing_action_list actions whose ACTION_COMMAND_KEY equals id count; the first in
		// getActions order is used and null comes back when none matches. Managed_window reuses
		// this for its Swing tab bar.
		for (final Action action : document.getActions()) 
		{						
			if (action instanceof Swing_action_list) 
			{
				if (id.equals(action.getValue(Action.ACTION_COMMAND_KEY)))
					return Swing_action_factory.getInstance().createPopupMenu((Swing_action_list) action);
			} 
		}
		return null;
	}
	
	@Override
	protected JS_java_bridge create_java_bridge() 
	{
		return new Managed_js_java_bridge(this);
	}
	
	public static class Managed_js_java_bridge extends JS_java_bridge 
	{

		Managed_js_java_bridge(Managed_swing_chrome_view view) 
		{
			super(view);

		}

		@Override
		public Managed_swing_chrome_view chrome_view() 
		{
			// Narrows the base view type so bridge methods can reach ui_context_document.
			return (Managed_swing_chrome_view) super.chrome_view();
		}

		@Override
		public void action(String action_name, Object data) 
		{
			super.action(action_name, data);
			// The transform runs after the base handling of every page action, so it needs a
			// context document to be set.
			chrome_view().ui_context_document.transform();
		}
		
		public boolean is_filtering_enabled()
		{
			 // Filtering counts as enabled when any Swing_table in this view's window is showing;
			 // no tables, or only hidden ones, gives false.
			 for (final Swing_table table : Swing.components_by_class(Swing.window_ancestor(chrome_view()), Swing_table.class))
			 {
				if (table.isShowing())
					return true;
			 }

			return false;
		}
		
		public void filter(String text)
		{
			// Goes through the view's private filter, which hands the view and text to the context
			// document's swing_filtering.
			chrome_view().filter(text);
		}
		
		
		public Managed_ui_document ui_document()
		{
			return chrome_view().ui_context_document;
		}
	}
	
	private final Fifo_queue<Runnable> next = new Fifo_queue<Runnable>(1);
	private final void start(Runnable r) 
	{
		Application.global_execution_service().submit(r);
	}
	
	private Managed_ui_document ui_document;
	
	public void ui_document(Managed_ui_document document) 
	{
		// The previous document is captured before the swap so the rendering task can compare
		// template and configuration with it.
		final Managed_ui_document previous = ui_document;
		ui_document = document;
		Application.start(() -> 
		{
			// The new document takes the context document's properties and is transformed before
			// the HTML pass, which writes indented UTF-8 HTML without an XML declaration.
			document.putProperties(ui_context_document.getProperties());
			document.transform();
			
			final StringWriter writer = new StringWriter();
			final StreamResult result = new StreamResult(writer);
			final Managed_stylesheet stylesheet = new Managed_stylesheet("evvemex/ima/share/web.xsl");
			final XSL_transformer transformer = XSL_transformer.create(stylesheet);
			transformer.set_output_property("method", "html");
			transformer.set_output_property("indent", "yes");
			transformer.set_output_property("encoding", "utf-8");
			transformer.set_output_property("omit-xml-declaration", "true");
	
			// The document's parameters are copied, so adding web_engine "embedded" leaves its own
			// map unchanged.
			final Map<Object, Object> parameters = new HashMap<Object, Object>(document.getParameters());
			parameters.put("web_engine", "embedded");
			
			document.transform(transformer, result, document.getURIResolver(), document.getOutputResolver(), parameters);
			// The flag is true only when a previous document exists with the same template id and
			// an equal model configuration; the first call, with previous null, always passes
			// false.
			load_text(writer.toString(), previous != null && 
					previous.getTemplateId().equals(document.getTemplateId()) && 
					previous.model_document().configuration().equals(document.model_document().configuration()));
		}, next);
		
	}
	
	public void ui_context_document(Managed_ui_document document) 
	{
		// Replaces the document used by lookups, actions, popups, filtering and the bridge;
		// Managed_window sets it before loading rendered tab-bar HTML.
		ui_context_document = document;
	}
	
	
	private void filter(String text)
	{
		ui_context_document.swing_filtering().filter(this, text);
	}
}
