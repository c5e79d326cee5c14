/*
 * An application window that places a tab bar in its frame's toolbar slot, either a browser-based
 * Managed_swing_chrome_view when the "ima.ui.tabs.web" setting is on, or the tab_wrap panel
 * holding a Swing component built from tab-bar.xsl. render_tab_bar collects the page's views into
 * ordered lists and parameters, skips work when a hash of them is unchanged, and transforms the
 * active view's document into HTML or Swing components. In web mode rendering runs on a
 * single-thread executor and the latest HTML is kept so reload_web_tabs can load it into a fresh
 * view; in Swing mode it runs on the calling thread. The window also handles cmd_filter and
 * cmd_popup for the Swing tab bar, on the active view's document.
 */
package net.evvemex.ida.gui;

import fad.app.IView;
import fad.app.Managed_ui_document_aware;
import fad.app.error.Error_support;
import fad.swingXt.Swing;
import fad.swingXt.Swing_chrome_view;
import fad.swingXt.Swing_dimension;
import fad.swingXt.Swing_frame;
import fad.swingXt.Swing_insets;
import fad.swingXt.Swing_panel;
import fad.swingXt.action.Action_dispatcher;
import fad.util.Stopwatch;
import fad.util.SystemUtil;

import fusion.lang.Assert;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.xml.transform.stream.StreamResult;

import galteza.text.Strings;

import managed_data.Managed_document;
import managed_data.Managed_stylesheet;
import managed_data.Managed_ui_document;

import ixrerix.XML_element;
import ixrerix.XmlDocument;

public class Managed_window extends fad.app.impl.Default_application_window {

	private final static Managed_stylesheet tab_bar_xsl = new Managed_stylesheet("evvemex/ima/views/tab-bar.xsl");
	private final Swing_panel tab_wrap = new Swing_panel(new BorderLayout());
	/**
	 * One processor per document, created on first use and reused; this class never removes
	 * entries.
	 */
	private final Map<Managed_ui_document, Managed_ui_document.Managed_processor> processors = new HashMap<Managed_ui_document, Managed_ui_document.Managed_processor>();
	/**
	 * Stays null when web tabs are off at construction.
	 */
	private Swing_chrome_view tab_bar_web_view;
	
	public Managed_window() 
	{
		tab_wrap.setMinimumSize(new Swing_dimension(74, 74));
		tab_wrap.setPreferredSize(new Swing_dimension(74, 74));
		tab_wrap.setName("tab_wrap");
		
		if(is_web_tab_component_enabled())
		{
			tab_bar_web_view = configure(new Managed_swing_chrome_view(Swing_chrome_view.Mode.LIGHT));
		}
		
	}
	
	private Managed_swing_chrome_view configure(Managed_swing_chrome_view view) 
	{
		// Zero preferred width with a fixed height of 74 leaves the width to the layout.
		view.setMinimumSize(new Swing_dimension(0, 74));
		view.setPreferredSize(new Swing_dimension(0, 74));
		return view;
	}
	
	public static boolean is_web_tab_component_enabled()
	{
		return fad.app.impl.Application.enabled("ima.ui.tabs.web", true);
	}
	
	public boolean reload_web_tabs()
	{
		if(is_web_tab_component_enabled())
		{
			// A new view replaces the old one in the toolbar, and the last rendered HTML is
			// reloaded so tabs show without a new render; the method returns true also when web
			// tabs are off.
			tab_bar_web_view = configure(new Managed_swing_chrome_view(Swing_chrome_view.Mode.LIGHT){});
			if (getComponent() instanceof Swing_frame)
				get_frame().setToolBar(tab_bar_web_view);
			if (tabs_html_text != null)
				tab_bar_web_view.load_text(tabs_html_text);
		}
		
		return true;
	}

	@Override
	protected void prepareWindowForView(Container window) 
	{
		super.prepareWindowForView(window);
		
		// The window must be a Swing_frame; its toolbar slot gets the web view or tab_wrap.
		if (is_web_tab_component_enabled())
		{
			((Swing_frame) window).setToolBar(tab_bar_web_view);
		}
		else
		{
			((Swing_frame) window).setToolBar(tab_wrap);
		}
	}

	@Override
	public boolean hasAction(String actionName) 
	{
		if (actionName != null)
			switch(actionName) 
			{
				// cmd_toggle_sidebar is always claimed, while cmd_filter and cmd_popup are claimed
				// only in Swing mode, since the web view registers its own cmd_filter; a null name
				// gives false.
				case "cmd_toggle_sidebar":
					return true;
				case "cmd_filter":
				case "cmd_popup":
					return !is_web_tab_component_enabled();
				default:
					return super.hasAction(actionName);
			}
		
		return false;
	}
    
    /**
     * Sum of the last rendered parameter hash and document anchor; -1 before the first render.
     */
    private int tab_bar_anchor = -1;
    /**
     * One worker thread runs web renders one at a time, in submission order, off the calling
     * thread.
     */
    private final ExecutorService service = Executors.newSingleThreadExecutor();
    
    /**
     * Latest tab-bar HTML, null until the first web render.
     */
    String tabs_html_text;
    public void render_tab_bar(IView view, Managed_ui_document document) 
    {
    	if (getPage() == null)
    		return;
    	if (is_web_tab_component_enabled())
    	{
    		// Errors are reported inside the task, since submit would otherwise keep them in the
    		// unread Future.
    		service.submit(() -> {
    			try
    			{
    				render_tab_bar_impl(view, document);
    			}
    			catch (Throwable t)
    			{
    				Error_support.report(t);
    			}
    		});
    	}
    	else
    	{
    		render_tab_bar_impl(view, document);
    	}
    }
    
    private void render_tab_bar_impl(IView view, Managed_ui_document document)
    {
    	final Stopwatch stopwatch = Stopwatch.emplace_started();
    	try 
    	{ 
    		{
    			IView[] views = getPage().getViews();
    			// The page's active view overrides the passed view, which only serves when nothing
    			// is active; a null passed view still returns early.
    			IView top_view = view;
    			
    			if (getPage().getActiveView() != null)
    			{
    				top_view = getPage().getActiveView();
    			}
	    		
	    		if (view == null)
	    			return;
	    		
	    		// All parameters come from the top view's document; the document argument is only
	    		// checked for null.
	    		Managed_ui_document ui_document = ((Managed_app_view) top_view).ui_document();
	    		
	    		Assert.checkNotNull(document);
	    		if (!(getPage().getApplicationWindow().getComponent() instanceof Swing_frame))
	    			return;
				
	    		List<String> me_ids = new ArrayList<String>();
	    		List<String> view_names = new ArrayList<String>();
	    		List<String> customer_names = new ArrayList<String>();
	    		List<Boolean> active = new ArrayList<Boolean>();
	    		
	    		String top_view_idd = top_view.getId();
	    		
	    		boolean is_search;
	    		boolean is_settings;
	    		
	    		for (int i = 0; i < views.length; i++) 
	    		{
	    			IView iv = views[i];
	    			
	    			// For views in order A, Suche, B, Einstellungen the lists go [A], then [Suche,
	    			// A], then [Suche, A, B], then [Einstellungen, Suche, A, B].
	    			is_search = "Suche".equals(iv.getName());	
	    			is_settings = "Einstellungen".equals(iv.getName());						    			
	    			
	    			String customer_name = "";
		    		if(iv instanceof Managed_ui_document_aware)
		    		{
		    			// Views that are not Managed_ui_document_aware get an empty customer name.
		    			Managed_document doc = ((Managed_ui_document_aware) iv).ui_document().model_document();
		    			customer_name = doc.customer_name();
		    		}
		    		
	    			
	    			// the settings view is kept first and the search view second (first while no
	    			// settings view is open); the others follow in their order
	    			int at = is_settings ? 0 : is_search ? (view_names.contains("Einstellungen") ? 1 : 0) : me_ids.size();
	    			// All four lists insert at the same index, so position i in each describes one
	    			// view; every view is cast to Managed_app_view two lines on.
	    			me_ids.add(at, Assert.checkNotNull(iv.getId()));
	    			view_names.add(at, Strings.nullToEmpty(iv.getName()));
	    			customer_names.add(at, customer_name);
	    			
	    			String template_id = ((Managed_app_view)iv).ui_document().getTemplateId();	
	    		
	   
	    			// view_is_sticky marks views whose template is "navigation", at the view's place.
	    			active.add(at, "navigation".equals(template_id));

	    			
    			}
	    		
	    		XML_element ui_context = ui_document.xml_root_element();
	    		
	    		if(!ui_document.current_wizard_level().isEmpty())
	    		{
	    			// With a wizard level active, the context narrows to the Level element of that
	    			// name.
	    			ui_context = ui_document.xpath_elem("//Level[@name=\"" + ui_document.current_wizard_level() + "\"]"); 
	    		}
					    		
	    		Map<Object, Object> params = new HashMap<Object, Object>(ui_document.default_parameters());
				
	    		params.put("domain_object_count", getPage().domain_object_count());
				params.put("window_number", getPage().getApplicationWindow().getNumber());
				params.put("view_ids", me_ids);
				params.put("view_names", view_names);
				params.put("customer_names", customer_names);
				
				// search_value is passed only while a filter value is set.
				if (ui_document.swing_filtering().filter_val != null)
				params.put("search_value", ui_document.swing_filtering().filter_val);
				
				params.put("view_is_sticky", active);	
				params.put("history", ui_document.history_action_list() != null);
				params.put("entity_name", ui_document.model_document().configuration().entity_base_name());
	    		params.put("ui_context", ui_context);	
	    		params.put("ui_context_config", ui_document.model_document().configuration().getPath());
	    		params.put("configuration_path", ui_document.model_document().configuration().getConfigFileName());
	    		
	    		if (top_view_idd != null)
			    {
	    			params.put("view_id", top_view.getId());	
	    			params.put("active_view", top_view);
			    }
	    		
	    		// E.g. a parameter hash of 100 and a previous anchor of 5 give 105; a later call
	    		// giving 105 again returns without rendering. The anchor is stored before the
	    		// transform, so an identical request after a failed render is skipped as well.
	    		int anchor = (int) (params.hashCode() + ui_document.previous_transformation_anchor());
	    		if (tab_bar_anchor == anchor) 
				{
					return; // nothing changed
	    		}
				tab_bar_anchor = anchor;
	    		try 
				{
	    			if(is_web_tab_component_enabled())
	    			{	    				
	    				final Managed_stylesheet stylesheet = new Managed_stylesheet("evvemex/ima/views/tab-bar-web.xsl");
	    				// The application advisor sees the parameters before the transform.
	    				fad.app.impl.Application.app_advisor().on_pre_transform(ui_document, params);
	    				
	    				final StringWriter writer = new StringWriter();
	    				ui_document.transform(stylesheet, new StreamResult(writer), 
	    						ui_document.getURIResolver(), ui_document.getOutputResolver(), params);	    				
	    				
	    				if(tab_bar_web_view instanceof Managed_swing_chrome_view)
	    				{
	    					((Managed_swing_chrome_view) tab_bar_web_view).ui_context_document(ui_document);
	    				}
	    				
	    				// Kept for reload_web_tabs.
	    				tabs_html_text = writer.toString();
	    				
	    				tab_bar_web_view.load_text(writer.toString());
	    			}
	    			else
	    			{
	    				Stopwatch sw = Stopwatch.emplace_started();
			    		final XmlDocument xml_document = ui_document.transform(tab_bar_xsl, ui_document.getURIResolver(), ui_document.getOutputResolver(), params);
			    		
			    		SystemUtil.logger.info("transform tab-bar.xsl" + sw);
			    		
			    		final Managed_ui_document.Managed_processor processor = processor(ui_document);
			    		// The processor maps the transformed root element to a component;
			    		// tab_wrap's content is replaced only when that component differs from the
			    		// one shown, and a JTabbedPane is configured each time it is inserted.
			    		JComponent tab_bar_component = (JComponent) processor.getObject(xml_document.getRootElement());
			    		if (tab_bar_component != null) 
			    		{
			    			if(tab_wrap.getComponentCount() > 0)
			    			{
				    			if(tab_wrap.getComponent(0) != tab_bar_component)
				    			{
				    				tab_wrap.removeAll();
				    				tab_wrap.add(tab_bar_component, BorderLayout.CENTER);
					    			if (tab_bar_component instanceof JTabbedPane) {
										configure_tabbed_pane((JTabbedPane) tab_bar_component);
									}
				    			}
			    			}
			    			else
			    			{
			    				tab_wrap.add(tab_bar_component, BorderLayout.CENTER);
				    			if (tab_bar_component instanceof JTabbedPane) {
									configure_tabbed_pane((JTabbedPane) tab_bar_component);
								}
			    			}
			    			
			    		}
			    		Swing.revalidate_component(tab_bar_component);
			    		// The processor is reset after each Swing render.
			    		processor.reset(); 
	    			}					
				} 
				catch (Throwable t) 
				{
					Error_support.report(t);
				}		
	    	}
    	}
    	finally 
    	{
			// Runs on every exit, early returns included, logging a warning when slow and info
			// otherwise.
			if (stopwatch.is_slow())
				SystemUtil.logger.warning("render-tab-bar:  " + stopwatch);
			else
				SystemUtil.logger.info("render-tab-bar:  " + stopwatch);
		}
    }
    
    
	private Managed_ui_document.Managed_processor processor(Managed_ui_document document)
	{
		Managed_ui_document.Managed_processor managed_processor = processors.get(document);
		if(managed_processor == null)
		{
			processors.put(document, managed_processor = new Managed_ui_document.Managed_processor(document));
		}
		return managed_processor;
	}
	
	private String customer_name(Managed_document document)
	{
		return document.caption();
	}
	
    private void configure_tabbed_pane(final JTabbedPane tabbed_pane)
	{
		// On macOS the tab area keeps a left inset of 70, dropped to 0 in full screen.
		tabbed_pane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		if(SystemUtil.is_mac()) 
		{
			Swing_insets insets = Swing.insets(0, 70, 0, 4);
			if (get_frame().fullscreen_active())
			{
				insets = Swing.insets(0, 0, 0, 4);
			}
			tabbed_pane.putClientProperty("JTabbedPane.tabAreaInsets", insets);
		}
		tabbed_pane.putClientProperty("JTabbedPane.scrollButtonsPolicy", "asNeeded");

	    tabbed_pane.putClientProperty("JTabbedPane.tabClosable", true);
	    tabbed_pane.putClientProperty("JTabbedPane.tabCloseCallback", (IntConsumer) tabIndex -> 
	    {
	        // Each tab's component must be a JComponent whose "action_close" client property names
	        // the action; it runs with empty data and the panel as source, and failures are
	        // reported.
	        final JComponent panel = (JComponent) tabbed_pane.getComponentAt(tabIndex);
	        final String action_id = (String) panel.getClientProperty("action_close");
	        
	        try 
			{
				Action_dispatcher.getInstance().execute(action_id, new HashMap<Object, Object>(), panel);	
			} 
			catch (Throwable t) 
			{
				Error_support.report(t);
			}
	    });
	}
	
    @Override
    public boolean execute(String action, Map<Object, Object> data) throws Throwable 
    {
    	switch(action) 
    	{
    		case "cmd_toggle_sidebar":
    			return toggle_sidebar();
    		case "cmd_filter":
    		case "cmd_popup":
    			// Both commands go to tab_bar_command; anything else falls to the base window.
    			return tab_bar_command(action, data);
    		default:
    			return super.execute(action, data);
    	}
    }
    
	/**
	 * The Swing tab bar's search (cmd_filter, search_value) and popups (cmd_popup, id) on the active
	 * view's document, as the browser's tab bar has them (Managed_swing_chrome_view).
	 */
	private boolean tab_bar_command(String action, Map<Object, Object> data)
	{
		Managed_ui_document ui_document = ((Managed_app_view) getPage().getActiveView()).ui_document();
		// The source component comes from "__source__" in data, as Managed_swing_chrome_view
		// supplies it.
		Component source = (Component) data.get("__source__");
		if ("cmd_filter".equals(action))
		{
			ui_document.swing_filtering().filter(source, Strings.nullToEmpty((String) data.get("search_value")));
			return true;
		}
		JPopupMenu popup = Managed_swing_chrome_view.action_list_popup(ui_document, Strings.nullToEmpty((String) data.get("id")));
		// The popup opens at the mouse position over the source; no popup, or a mouse outside the
		// source, gives false.
		Point mouse = source.getMousePosition();
		if (popup == null || mouse == null)
			return false;
		popup.show(source, mouse.x, mouse.y);
		return true;
	}
	
	@Override
	protected void applyConfiguration(Container window) 
	{
		((Swing_frame) window).titlebar_enabled(fad.app.Application_settings.is_native_title_bar_enabled());
		super.applyConfiguration(window);
	}
	
	
	Swing_frame get_frame() { return (Swing_frame) getComponent(); }
	
	/**
	 * The handler holds this window only through a weak reference.
	 */
	private final Event_handler event_handler = new Event_handler(this);
	
	public boolean toggle_sidebar() 
	{
		// Does nothing but report success.
		return true;
	}
	
	private static class Event_handler extends MouseAdapter
	{
		WeakReference<Managed_window> window;
		
		Event_handler(Managed_window win)
		{
			window = new WeakReference<Managed_window>(win);
		}
		
		@Override
		public void mouseReleased(MouseEvent e) 
		{
			// Only releases on a visible, displayable component toggle the sidebar.
			if (e.getComponent().isVisible() && e.getComponent().isDisplayable()) 
			{
				window.get().toggle_sidebar();
			}
		}		
	}
	
    
}
