package fad.swingXt.plaf.basic;

import fad.swingXt.Swing_filter_field;
import fad.swingXt.Swing_insets;
import fad.swingXt.Swing_textfield;
import fad.swingXt.plaf.Filter_field_ui;
import fad.swingXt.resource.GUIResources;
import fad.swingXt.resource.impl.Image_registry;
import fad.swingXt.widget.border.IconBorder;
import fad.util.SystemUtil;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;

/**
 * Default ui for the {@code Swing_filter_field}.
 * 
 * @see Basic_filter_field_ui
 */
public class Basic_filter_field_ui extends Filter_field_ui {

	/** 
	 * The filtered element the ui-object is implemented for. 
	 */
	private Swing_filter_field filterField;

	/** 
	 * The current property change listener the ui-object is using.
	 */
	protected PropertyChangeListener propertyChangeListener; 
	
	/** 
	 * The current only event handler the ui-object is using.
	 */
	protected Handler handler;
	
	/** 
	 * The current search button representing a clear button.
	 */
	protected SearchButton searchButton;

	private static final String IMG_SEARCH = "search";
	private static final String IMG_SEARCH_DELETE = "search_delete";

	/**
	 * Loaded once per class: the images are put into the shared registry and then fetched as 14x14
	 * icons.
	 */
	private final static Icon ICON_SEARCH;
	private final static Icon ICON_SEARCH_DELETE;

	static {
		Image_registry imageRegistry = GUIResources.getImageRegistry();

		imageRegistry.put(IMG_SEARCH, SystemUtil.createImage(Basic_filter_field_ui.class, "images/search.png"));
		imageRegistry.put(IMG_SEARCH_DELETE, SystemUtil.createImage(Basic_filter_field_ui.class, "images/search_delete.png"));

		ICON_SEARCH = GUIResources.getIcon(IMG_SEARCH, 14, 14);
		ICON_SEARCH_DELETE = GUIResources.getIcon(IMG_SEARCH_DELETE, 14, 14);

	}

	/**
	 * For now we don't install any <tt>defaults</tt>.
	 */
	protected void installDefaults() {
	};

	/** 
	 * Creates the main <tt>layout-manager</tt> for the filtered element.
	 * 
	 * @return the new layout manager.
	 */
	protected LayoutManager createLayoutManager() {
		return new BorderLayout(2, 0);
	}
	
	/**
	 * Retrieves the only event handler the uo-object is using.
	 *
	 * @return Handler for event handling
	 */
	protected Handler getHandler() {
		// One Handler serves as property, document and action listener, so install and uninstall
		// must reach the same instance through this method.
		if (handler == null) {
			handler = new Handler();
		}
		return handler;
	}

	/**
	 * Creates a new Instance of <code>FilterFieldUI UI-Object</code>
	 * @param c JComponent the ui will be installed for
	 * @return ComponentUI
	 */
	public static ComponentUI createUI(JComponent c) {
		return new Basic_filter_field_ui();
	}

	
	/**
	 * Installs the ui for the specified filtered element.
	 */
	public void installUI(JComponent c) {
		// The layout is set before components are added, and listeners come after
		// installComponents because they attach to the editor's document.
		filterField = (Swing_filter_field) c;
		filterField.setLayout(createLayoutManager());
		filterField.setOpaque(false);
		installComponents();
		installListeners();
		installKeyboardActions();
		
		UIManager.getColor("TextField.background");
		
	}

	
	/**
     * Create a <code>PropertyChangeListener</code> for the filter field.
     */
    protected PropertyChangeListener createPropertyChangeListener() {
    	// The Handler doubles as property listener; its propertyChange does nothing.
    	propertyChangeListener = getHandler();
        return propertyChangeListener;
    }

	/**
     * Installs the components.
     */
    protected void installComponents() {
        JTextField view = filterField.getEditor();
        // The editor is replaced only when missing or supplied by a UI, so an editor set by the
        // caller is kept.
        if (view == null || view instanceof UIResource) {
            filterField.setEditor(view = createEditor());
        }
        // client properties read by look and feels that support them
        view.putClientProperty("JComponent.roundRect", true);
        view.putClientProperty("JTextField.padding", new Swing_insets(0,5,0,5));
        // Added without a constraint, so BorderLayout places it in the center.
        filterField.add(view);
    }
    
    /**
	 * @return Returns the searchButton.
	 */
	protected SearchButton getSearchButton() {
		if (searchButton == null) {
			searchButton = createSearchButton();
		}
		return searchButton;
	}

	/**
	 * @return a new searchButton.
	 */
	protected SearchButton createSearchButton() {
		return new SearchButton();
	}
	
	private void reset() {
		filterField.getEditor().setText("");
	}

	/**
	 * Searchbutton model
	 * @see JButton
	 */
	public class SearchButton extends JButton {

		private final Border DROP_DOWN_BORDER = new IconBorder(GUIResources.getIcon("black_down_arrow"), 2);
		
		/**
		 * Creates a new <code>SearchButton</code> instance.
		 */
		public SearchButton() {
			setIcon(ICON_SEARCH);
			setActionCommand("cmd_search");
			// A click goes to the Handler, which clears the editor text if there is any.
			addActionListener(getActionListener());

			setOpaque(false);
			setContentAreaFilled(false);
			setCursor(new Cursor(Cursor.HAND_CURSOR));
			
			turnIntoSearchButton();
		}

		/**
		 * Always false, so turnIntoSearchButton always takes the borderless branch.
		 */
		private boolean hasActions() {
			return false;
		}
		
		public void turnIntoSearchButton() {
			setIcon(ICON_SEARCH);

			if (hasActions()) {
				setBorder(DROP_DOWN_BORDER);
				setBorderPainted(true);
			} else {
				setBorder(null);
				setBorderPainted(false);
			}
		}
		
		public void turnIntoSearchDeleteButton() {
			setIcon(ICON_SEARCH_DELETE);
			
			setBorder(null);
			setBorderPainted(false);
		}
	}

	/** 
	 * Default filterField-handler installed.
	 * 
	 * @see Handler
	 */
	@SuppressWarnings("unchecked")
	public class Handler implements PropertyChangeListener, DocumentListener, ActionListener {
		/** timer installed for setting a mean time delay before firing a filter request. */
		private final Timer timer = new Timer(500, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				filterField.doFilter();
			}});
		
		/**
		 * The main and only constructor.
		 */
		public Handler() {
			super();
			// Non-repeating and restarted on every edit, so doFilter fires once, 500 ms after the
			// last change; typing a key every 200 ms gives a single filter call.
			timer.setRepeats(false);
		}

		public void insertUpdate(DocumentEvent e) {
			filter();
			update();
		}
		

		public void removeUpdate(DocumentEvent e) {
			filter();
			update();
		}
		public void changedUpdate(DocumentEvent e) {	
			filter();
			update();
		}
		
		private void update(){
			// Empty text shows the search icon, any text shows the delete icon.
			if(filterField.getEditor().getText().length()==0)
				getSearchButton().turnIntoSearchButton();
			else
				getSearchButton().turnIntoSearchDeleteButton();
		}

		private void filter(){
			// Without auto commit, edits never start the timer.
			if(filterField.isAutoCommitOnChangeEnabled()){
				timer.stop();
				timer.start();
			}
		}

		public void actionPerformed(ActionEvent e) {
			// Clearing the text raises a document remove event, which resets the icon and, with
			// auto commit, restarts the filter timer.
			if(filterField.getEditor().getText().length()>0)
				reset();
		}

		public void propertyChange(PropertyChangeEvent evt) {
		}
	}
	
	
	
	/**
	 * Fabric-Method to initialize the <tt>editor</tt> object for the
	 * {@code Swing_filter_field} element.
	 * 
	 * @return the initialized <tt>editor</tt> object. 
	 */
		
	protected Swing_textfield createEditor() {
		Swing_textfield editor = new Swing_textfield(20) {
			@Override
			public void requestFocus() {
				super.requestFocus();
			}
			
			@Override
			protected boolean requestFocusInWindow(boolean temporary) {
				return super.requestFocusInWindow(temporary);
			}
			
			@Override
			public boolean requestFocusInWindow() {
				return super.requestFocusInWindow();
			}
			
			@Override
			public boolean requestFocus(boolean temporary) {
				return super.requestFocus(temporary);
			}
		};
		
		// The placeholder is shown while the editor is empty; the client property affects only
		// look and feels that read it.
		editor.setPlaceholderText("Suchen ...");
		editor.putClientProperty("JTextField.showClearButton", true);
		return editor;
	}

	/**
	 * Uninstall the delegate
	 */
	public void uninstallUI(JComponent c) {
		// Both listeners are removed while filterField is still set; the field is cleared last.
		uninstallComponents();
		uninstallListeners();
		filterField.setLayout(null);
		filterField.setFilterable(null);
		filterField = null;
	}


	/**
     * Installs listeners for the elements of the Filter-field.
     */
    protected void installListeners() {
    	propertyChangeListener = createPropertyChangeListener();
    	filterField.addPropertyChangeListener(propertyChangeListener);
    	filterField.getEditor().getDocument().addDocumentListener(getHandler());
    }
    
	/**
     * Uninstalls listeners for the elements of the Filter-field.
     */
    protected void uninstallListeners() {
      // Uses getHandler so the same instance that was added is removed.
      filterField.getEditor().getDocument().removeDocumentListener(getHandler());
      getHandler().timer.stop();
    }

	/**
     * Uninstalls the components; removes the property change listener.
     */
    protected void uninstallComponents() {
    	filterField.removePropertyChangeListener(propertyChangeListener);
    }

	/**
	 * Installs keyboard actions.
	 */
	protected void installKeyboardActions() { 
		
	}

	
	protected ActionListener getActionListener() {
		return getHandler();
	}


}
