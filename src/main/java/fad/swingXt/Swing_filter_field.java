/*
 * Provides a search box component that filters tables and lists. Typed text goes to each target
 * view in one of two ways. A view whose data model supports filtering gets the pattern directly.
 * Any other view is filtered by a background worker that turns each space-separated word into a
 * Pattern_filter and adds the filters to the view on the event thread. Targets are either set
 * explicitly or, when left null, looked up in the field's window on every filter run. Workers
 * share state through the filters and filterThreads maps, keyed by view, and through
 * currentFilter, so a newer run can stop and replace an older one.
 */
package fad.swingXt;

import fad.swingXt.binding.Binding;
import fad.swingXt.binding.BindingContext;
import fad.swingXt.binding.BindingSupport;
import fad.swingXt.binding.DefaultBindingSupport;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.decorator.Paint_delegate_base;
import fad.swingXt.decorator.Painter_support;
import fad.swingXt.decorator.Rectangle_painter;
import fad.swingXt.filter.Filterable;
import fad.swingXt.filter.Pattern_filter;
import fad.swingXt.plaf.Filter_field_ui;
import fad.swingXt.plaf.Swing_filter_field_laf_addon;
import fad.swingXt.plaf.Swing_laf_addon_registry;
import fad.util.Assert;
import fad.util.StringUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import galteza.text.Strings;

public class Swing_filter_field extends JComponent implements FocusListener, BindingSupport {
	public static final String AUTOCOMMIT_KEY = "autoCommit";
	
	public static final String UI_CLASS_ID = "FilterFieldUI";
    
    private JTextField editor;
   
    /**
     * Filters last built for each view by a worker, so the next run can remove them; weak keys let
     * discarded views be collected, and the synchronized wrapper allows access from worker threads
     * and the event thread.
     */
    private final Map<Filterable, Pattern_filter[]> filters = Collections.synchronizedMap(new WeakHashMap<Filterable, Pattern_filter[]>());
    private Filterable[] filterable;      // left null for default filterable_views

    private Color background;    
    private final Pattern_model patternModel;
    private volatile Thread filterThread;
    /**
     * Latest worker started for each view; a worker that finds another thread registered for its
     * view stops before adding filters, so only the newest text takes effect.
     */
    private final Map<Filterable, Thread> filterThreads = Collections.synchronizedMap(new WeakHashMap<Filterable, Thread>());
    /**
     * Filter most recently created by any worker; doFilterByView stops it before starting a new
     * run.
     */
    private Pattern_filter currentFilter;
    
    private boolean autoCommit = false;
    private final OverlayPaintDelegate painter = new OverlayPaintDelegate();
    
    /**
     * Calls getEditor() right after setUI, so the editor must have been assigned through setEditor
     * by then, or addFocusListener throws a NullPointerException.
     */
    public Swing_filter_field(Filter_field_ui ui) {
    	patternModel = new Pattern_model();
    	updateUI();
    	// updateUI installs the registry's UI and turns on auto commit; the given ui then replaces
    	// that UI.
    	setUI(ui);
    	getEditor().addFocusListener(this);
    	init();
    }
    
    public Swing_filter_field(int els) {
    	this();
    	getEditor().setColumns(els);
    	init();
    }
    
    public Swing_filter_field() {
        painter.setFill(Color.white);
        painter.setHorizontalStretch(true);
        painter.setVerticalStretch(true);
        patternModel = new Pattern_model();
    	updateUI();        
        background = getBackground();        
        getEditor().addFocusListener(this);        
        
        init();
    }  
    
    private void init() {		
		// The placeholder and clear-button properties are set on this wrapper component, not on
		// the editor.
		putClientProperty("JTextField.placeholderText", "Suchen ...");
		putClientProperty("JTextField.showClearButton", "true");
		
		requestFocusInWindow();
    }

	@Override
	protected void processFocusEvent(FocusEvent event) {
		super.processFocusEvent(event);
	}

	@Override
	protected boolean requestFocusInWindow(boolean temporary) {
		return super.requestFocusInWindow(temporary);
	}

	@Override
	public boolean requestFocus(boolean temporary) {
		return super.requestFocus(temporary);
	}

	@Override
	public void requestFocus() {
		super.requestFocus();
	}

	@Override
    public void updateUI() {    	
    	Filter_field_ui ui = (Filter_field_ui) Swing_laf_addon_registry.getUI(this);    	
    	
    	setUI(ui);
    	// Every UI switch forces auto commit back on, overriding an earlier
    	// setAutoCommitOnChangeEnabled(false).
    	setAutoCommitOnChangeEnabled(true);
    }   

	@Override
	public void setEnabled(boolean enabled) {		
		super.setEnabled(enabled);
	}	 

	public void addKeyListener(KeyListener keyListener) {
        // Key listeners go to the inner editor, which receives the keystrokes; the editor must
        // already be set.
        editor.addKeyListener(keyListener);
    }	

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		getEditor().setFont(font);
	}

	public void removeKeyListener(KeyListener keyListener) {
        editor.removeKeyListener(keyListener);
    }
	
	@Override
	public void setForeground(Color color) {
		super.setForeground(color);
		
		// Only pure red (Color.red) is also used as the disabled text colour; any other colour,
		// including null, sets the look-and-feel combo box disabled foreground.
		if (Color.red.equals(color))
			getEditor().setDisabledTextColor(color);
		else {
			final UIDefaults defaults = UIManager.getDefaults();
			getEditor().setDisabledTextColor((Color) defaults.get("ComboBox.disabledForeground"));
		}
	}
	
	/**
	 * decides whether bindings should reflect live updates or not. A text_field normally commits changes on
	 * focusLost. In tables and trees however, it may be desirable to commit changes directly.
	 * 
	 * @param value
	 */
	public void setAutoCommitOnChangeEnabled(boolean value) {
		final boolean old = autoCommit;		
		autoCommit = value;		
		// firePropertyChange notifies listeners only when old and new values differ, so setting
		// the same value is silent.
		firePropertyChange(AUTOCOMMIT_KEY, old, value);
	}
	
	public boolean isAutoCommitOnChangeEnabled() {
		return autoCommit;
	}
	
	@Override
	public Color getBackground() {		
		// A disabled or non-editable field reports the combo box disabled background from
		// UIDefaults instead of its own colour; the stored colour returns once the field is
		// enabled and editable again.
		if (isEnabled() && getEditor().isEditable())
			return super.getBackground();
		final UIDefaults defaults = UIManager.getDefaults();
		return (Color) defaults.get("ComboBox.disabledBackground");
	}
	
	@Override
	public void setBackground(Color value) {
		background = value;
		super.setBackground(value);
		// The colour goes to both the wrapper and the editor so the two match.
		getEditor().setBackground(value);		
	}
	
	public JTextField getEditor() {
        return editor;
    }
	
	 public String getUIClassID() {
	        return UI_CLASS_ID;
	    }
	
	public void setEditor(JTextField editor) {
	        this.editor = editor;
	        // Every editor set here is forced to 16 columns, overriding any earlier column count;
	        // the int constructor applies its own count afterwards.
	        this.editor.setColumns(16);
	        this.editor.putClientProperty("TextComponent.arc", 999);
	}
	   
	 public Filter_field_ui getUI() {
	        return (Filter_field_ui) ui;
	    }
	 
	  public void setUI(Filter_field_ui ui) {
	        super.setUI(ui);
	    }
	    
	public void setFilterable(Filterable ... filterables) {
		// Arrays.equals compares element by element, so passing the same views again does nothing;
		// a changed set triggers an immediate refilter only when the field holds text.
		if (!Arrays.equals(filterable, filterables)) {
			filterable = filterables;
			
			String text = editor.getText();
			text = Strings.nullToEmpty(text);
			if (!text.isEmpty())
				doFilter();
		}
	}
	
	public Filterable[] getFilterable() {
		return filterable;
	}
	
	/**
	 * a convenience method that automatically creates a list of views which should be filtered.
	 *  
	 * @param window
	 * @return
	 */
	public Filterable[] create_filterables(Window window) {
		// Returns null, not an empty array, when window is null or holds neither a Swing_table nor
		// a Swing_list; otherwise it holds at most one of each, table first.
		Filterable[] result = null;

		if (window != null) {
			List<Filterable> list = new ArrayList<>();

			Swing_table jt = Swing.find(window, Swing_table.class);
			if (jt != null)
				list.add(jt);

			Swing_list jl = Swing.find(window, Swing_list.class);
			if (jl != null)
				list.add(jl);

			if (!list.isEmpty()) {
				result = list.toArray(new Filterable[0]);
			}
		}
		return result;
	}
	
	/**
	 * @param window a window whose tables and lists should be used as targets
	 * 	for filter operations
	 * @return filterable views in parent window
	 */
	public Filterable[] getFilterable(Window window) {
		Filterable[] result;
		// An explicitly set array always wins; the window is searched only when none was set.
		if (filterable == null)
			result = create_filterables(window);
		else
			result = filterable;
		
		return result;
	}
	
	public void setText(String text) {
		editor.setText(text);
	}
	
	public String text() {
		return editor.getText();
	}
	
    public void doFilter() {
        Filterable[] filterables = getFilterable();
        // Without explicit targets the window ancestor is searched again on each run, so views
        // added later are picked up.
        if (filterables == null) {
        	Window window = Swing.window_ancestor(this);
            filterables = getFilterable(window);
        }
    
        if (filterables != null) {
        	// test if a modern data-model can be employed 
        	String pattern = editor.getText();    		
        	pattern = Strings.nullToEmpty(pattern);
        	
        	for (Filterable filterable : filterables) {
        		if (filterable instanceof Swing_table) {
        		    /*
        		    Sort and filter only change the view of a Swing_table,
        		    even if a model is async it would take too much time to reset
 		            the view. Thus, the scroll position has to be reset to avoid an
            		emtpy table view at the current position.
        		     */
        			((Swing_table) filterable).scrollRowToVisible(0);
        		}

            	// A view whose data_model() returns null is neither pattern-filtered nor
            	// view-filtered, though a table is still scrolled to its first row.
            	Data_model dm = filterable.data_model();
            	
            	if (dm != null) {            		 
            		if (dm.hasFilterSupport()) {
            			// Models with filter support take the whole text as one pattern, spaces
            			// included, whereas doFilterByView splits it into words.
            			dm.setFilterPattern(pattern);            	
            		}
            		else {
            			// use a *temporary* view-filter 
        		    	doFilterByView(filterable);
            		}        		
        		}            
            }
        	
        	// With text present, the field's overlay painter and any OverlayPaintDelegate on the
        	// target views are disabled; clearing the text does not enable them again here.
        	if (!"".equals(editor.getText())) {
        		painter.setEnabled(false);
        		
        		for (Filterable filterable : filterables) {
        			if (filterable instanceof Painter_support) {        				
        				List<Paint_delegate_base> painters = ((Painter_support) filterable).getPainters();
        				for (Paint_delegate_base pd : painters) {
        					if (pd instanceof OverlayPaintDelegate) {
        						pd.setEnabled(false);
        					}
        				}
        			}
        		}
        	}
        
        	
        }        
    }  
    
    /**
     * filter the contents of a single @link{Filterable} view
     * 
     * @param filterable
     */
    public void doFilterByView(Filterable filterable) {
    	if (filterable == null)
    		return;
    	
    	// Once any worker has run, its last filter is stopped under the shared Pattern_filter
    	// lock, and the view's stored filters are removed from both the map and the view.
    	if (filterThread != null) {        	
    		if (currentFilter != null) {
    			synchronized(Pattern_filter.lock) {
					currentFilter.stop();
					filterable.getFilters().remove(filters.remove(filterable));
    			}
    		}
        }        

        // Each piece split off on spaces becomes one Pattern_filter in the worker.
        String[] elements = StringUtil.split(editor.getText(), " ");

        // Empty text removes this field's filters from the view and flushes the view's filter set
        // without starting a worker.
        if ((elements == null) || (elements.length == 0)) {            
        		filterable.getFilters().remove(filters.remove(filterable));
        		filterable.getFilters().flush();        		
            return;
        }

        filterThread = new Thread(new FilterHandler(filterable, elements));
        // Registering before start makes this thread the one that a still-running older worker for
        // the same view compares against, so the older worker returns at its next word check.
        filterThreads.put(filterable, filterThread);

        String threadDebugMessage = "";
        for (String element : elements) {
            threadDebugMessage += element;
            threadDebugMessage += " ";
        }        
        // The thread name lists the words; for example, the words ab and cd give "INFilterField -
        // ab cd - thread".
        filterThread.setName("INFilterField - " + threadDebugMessage + "- thread");
        filterThread.start();
	}
	
	
	
	static {
		// Registers the look-and-feel addon when the class loads, before any instance exists and
		// ahead of the first updateUI call.
		Swing_laf_addon_registry.put_addon(new Swing_filter_field_laf_addon());
	}
	
	
	/*
	 *   Binding support  
	 */
	private final DefaultBindingSupport bs = new DefaultBindingSupport(this);
	
	@Override
	public void addNotify() {		
		super.addNotify();
		
		// Bindings are attached only while the component is displayable: bind on addNotify, unbind
		// on removeNotify.
		getBindingSupport().bind();		
	}
	
	@Override
	public void removeNotify() {		
		super.removeNotify();
		getBindingSupport().unbind();
	}	
	
	public void unbind() {		
		getBindingSupport().unbind();
	}
	
	private DefaultBindingSupport getBindingSupport() {
		return bs;
	}
	
	@Override
	public void setBindingPath(String name, Object bindingRoot) {	
		getBindingSupport().setBindingPath(name, bindingRoot);
	}	 	
	
	@Override
	public String getBindingPath() {	
		return getBindingSupport().getBindingPath();
	}
	
	@Override
	public BindingContext getBindingContext() {	
		return getBindingSupport().getBindingContext();
	}

	@Override
	public Binding getBinding() {
		return getBindingSupport().getBinding();
	}

	@Override
	public void focusGained(FocusEvent event) {
	}

	@Override
	public void focusLost(FocusEvent event) {
	}

	public void bind() {
		getBindingSupport().bind();
	}

	/**
	 * Worker that builds one Pattern_filter per word off the event thread for its one view. Filters
	 * reach the view only through invokeLater, so view changes happen on the event thread.
	 */
	private class FilterHandler implements Runnable {
        private final Filterable view;
        private final String[] values;

        private FilterHandler(Filterable view, String[] values) {
            this.view = view;
            this.values = values;
        }

        @Override
        public void run() {
            try {
              	// Targets are resolved again on this worker thread; only the view this worker was
              	// created for is changed.
              	Filterable[] filterables = getFilterable();
		        
	            if (filterables == null) {
	            	Window window = Swing.window_ancestor(Swing_filter_field.this);            	
	            	
	            	if (window != null) {
		            	filterables = getFilterable(window);	            	
	            	}
	            }		            

					if (filterables != null) {
						for (Filterable filterable : filterables) {
							if (filterable == view) {											 
								// Old filters are taken out of the view here, off the event
								// thread, while the map entry stays until it is replaced below.
								filterable.getFilters().remove(filters.get(filterable));

								final Pattern_filter[] added = new Pattern_filter[values.length];
								int counter = 0;

								if (values.length == 0) {
									SwingUtilities.invokeLater(new Runnable() {
										@Override
										public void run() {
											if (filterable.getFilters().contains(added))
												filterable.getFilters().remove(added);
										}
									});
									return;
								}

								for (String value : values) {
									Pattern pattern;
									// patternModel is shared by all workers, so setting the text
									// and reading the pattern happen under one lock to keep each
									// pattern matched to its word.
									synchronized (patternModel) {
										patternModel.setPlainText(value);
										pattern = patternModel.getPattern();
									}
									added[counter] = new Pattern_filter(pattern);
									// Published so that a later doFilterByView can stop this
									// filter.
									currentFilter = added[counter];
									counter++;

									// Checked after each word; a worker that a newer one for its view
									// replaced returns without adding any filter.
									if (filterThreads.get(view) != Thread.currentThread()) {
										return;
									}
								}

								// The map is updated on the worker, but the view receives the
								// filters only on the event thread.
								filters.put(filterable, added);
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										filterable.addFilter(added);	
									}
								});
							}
						}
					}

				
			
            } catch (Throwable e) {
                // Any failure is passed to Assert.debug instead of escaping the thread.
                Assert.debug(e);
            }
        }
    }

	/**
	 * Set the placeholder text of this filter field
	 * @param text
	 */
	public void setPlaceholderText(String text) {
		 final JTextField tf = getEditor();

		 // Only a Swing_textfield editor supports placeholders; with any other editor the call
		 // does nothing.
		 if (tf instanceof Swing_textfield)
			 ((Swing_textfield) tf).setPlaceholderText(text);
	}


	/**
	 * White, fully stretched rectangle painter; doFilter disables instances of it on the field and
	 * on target views once text is entered.
	 */
	private class OverlayPaintDelegate extends Rectangle_painter<JComponent> {
    	
    	public OverlayPaintDelegate() {
    		setFill(Color.white);
    		setHorizontalStretch(true);
    		setVerticalStretch(true);
    	}

	}

}
