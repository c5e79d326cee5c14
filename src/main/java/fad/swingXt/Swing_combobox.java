/*
 * Extends JComboBox with a wrapping list model that passes every element request through an
 * optional filter line, so view indexes and model indexes can differ and are translated with
 * convertIndexToModel and convertIndexToView. A selection goes one of two ways: with a Data_model
 * the record id is selected, otherwise the element itself, and separator items are stepped over
 * during keyboard navigation. Enabling modal selection swaps the popup UI for one that shows the
 * value as a link, with a reset button and a search button that opens a modal dialog holding a
 * filter field and a list. addNotify restores autocompletion, starts data loading when the model
 * supports it and binds, and removeNotify stops loading and unbinds. Painting runs through a
 * painter delegate chain followed by Windows-specific touch-ups.
 */
package fad.swingXt;

import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.autocomplete.Swing_combobox_autocomplete;
import fad.swingXt.binding.Binding;
import fad.swingXt.binding.BindingContext;
import fad.swingXt.binding.BindingSupport;
import fad.swingXt.binding.DefaultBindingSupport;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Data_model_to_list_model_adapter;
import fad.swingXt.binding.data.String_id;
import fad.swingXt.decorator.Paint_delegate_base;
import fad.swingXt.decorator.Paint_delegate_support_default;
import fad.swingXt.decorator.Painter_support;
import fad.swingXt.dialog.ButtonAreaDialog;
import fad.swingXt.event.Progress_event_object;
import fad.swingXt.event.Swing_progress_event_listener;
import fad.swingXt.filter.AbstractRolloverController;
import fad.swingXt.filter.Component_adapter;
import fad.swingXt.filter.Filter;
import fad.swingXt.filter.Filterable;
import fad.swingXt.filter.Filterline;
import fad.swingXt.filter.Filters_listener;
import fad.swingXt.filter.RolloverHandler;
import fad.swingXt.filter.Sorter;
import fad.swingXt.highlighter.Highlighter;
import fad.swingXt.highlighter.HighlighterLine;
import fad.swingXt.node.UI_node;
import fad.swingXt.plaf.INComboBoxUI;
import fad.swingXt.plaf.Swing_combobox_ui_addon;
import fad.swingXt.plaf.Swing_laf_addon_registry;
import fad.swingXt.renderer.ComboBoxRendererAdapter;
import fad.swingXt.renderer.ConditionalRendererController;
import fad.swingXt.renderer.LabelRendererController;
import fad.swingXt.renderer.LinkRendererController;
import fad.swingXt.renderer.RendererController;
import fad.util.Assert;
import fad.util.SystemUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import java.util.function.Function;

import javax.accessibility.Accessible;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.MutableComboBoxModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.ComboPopup;

/**
 * Combines filtering, binding and painter support on one combo box; the model installed through
 * setModel is always wrapped in a Wrapping_list_model, and the renderer installed through
 * setRenderer is always wrapped in a HighlightRenderAdapter, and several methods cast on both.
 */
@SuppressWarnings("ucd")
public class Swing_combobox<E> extends JComboBox<E> implements
        BindingSupport,
        Filterable,
        Painter_support
{
    /**
     * Holds the painter delegates
     */
    private Paint_delegate_support_default<Swing_combobox> ps;
    /**
     * Shared instance of an empty model with zero elements that ignores listeners and selection,
     * so one object can serve every caller.
     */
    public static final Swing_combobox.NullModel NULL_MODEL = new NullModel();
    /**
     * Non-null only while rollover is enabled; created and registered for mouse and motion events
     * by setRolloverEnabled(true), and removed again by setRolloverEnabled(false).
     */
    private RolloverHandler rolloverHandler;
    /**
     * Registered as popup menu listener in init; it revalidates the popup list after the popup has
     * been shown.
     */
    private final EventHandler event_handler;
    private boolean rolloverEnabled;
    /**
     * Attached as progress listener to a data model's loader each time startLoading runs; each of
     * its callbacks is empty.
     */
    private final DataLoadNotifier dataLoadNotifier;
    /**
     * Created lazily by getFiltersListener and registered on each new filter line; isInitialUse
     * also uses it to tell whether a filter line has already been set up.
     */
    private Filters_listener filtersListener;
    /**
     * Text shown by the modal selection UI for a value that renders as empty text; it is read in
     * installUI, so a later change shows only after the next updateUI.
     */
    private String emptyString = "Bitte auswählen";
    private Component_adapter filterAdapter;
    private Filterline filters;
    /**
     * Read by updateUI to choose between the modal selection UI and the UI from the add-on
     * registry.
     */
    private boolean modalSelection = false;
    
    /**
     * Action map key shared by the arrow button, the link renderers and the Space, Up and Down key
     * bindings of the modal UI, so replacing the action under this key changes all of them at
     * once.
     */
    private static final String ACTION_SHOW_SELECTION = "cmd_show_selection";
    private AbstractRolloverController<?> rolloverController;
    public static final String UI_CLASS_ID = "ComboBoxUI";
    /**
     * Built lazily by getSelectionDialog and reset to null by showSelectionDialog after each use,
     * so each opening of the dialog builds a new one.
     */
    private Swing_combobox.SelectionDialog selectionDialog;
    private final boolean arrowButtonVisible = true;
    private RendererController rendererController;
    /**
     * Set while this class pushes a selection into the model in apply_data_model_selection and
     * force_reset; isSelectingItem does not read this field but the wrapping model's own flag.
     */
    private boolean selectingItem = false;
    /**
     * Set on a mouse or key release over the combo box and cleared after each action event is
     * fired, so listeners can tell whether an action event followed user input.
     */
    private boolean userInteraction = false;
    private final boolean refresh = false;
    /**
     * Holds the result of undecorating in removeNotify so that addNotify can decorate again when
     * the combo box is added back to a hierarchy.
     */
    private boolean autoCompleteDecorated = false;

    /**
     * The superclass constructor already calls the overridden setModel, so the given model ends up
     * wrapped; field initializers run only after super returns, which is why the final fields are
     * assigned here and init runs last.
     */
    public Swing_combobox(ComboBoxModel model)
    {
        super(model);
        dataLoadNotifier = new DataLoadNotifier();
        event_handler = new EventHandler(this);
        init();
    }

    public Swing_combobox(E[] items)
    {
        super(items);
        dataLoadNotifier = new DataLoadNotifier();
        event_handler = new EventHandler(this);
        init();
    }

    public Swing_combobox(Vector<E> items)
    {
        super(items);
        dataLoadNotifier = new DataLoadNotifier();
        event_handler = new EventHandler(this);
        init();
    }

    /**
     * Returns the wrapped model's selection; with a Data_model this is the record id that
     * setSelectedIndex stored, not the displayed value.
     */
    public Object getSelectedItem()
    {
        return super.getSelectedItem();
    }

    @Override
    public Dimension getMinimumSize()
    {
        // Without an explicit minimum size the preferred size is returned, so layouts never shrink
        // the combo box below the width its content needs.
        if (!isMinimumSizeSet())
        {
            return super.getPreferredSize();
        }
        return super.getMinimumSize();
    }

    /**
     * Always false; the refresh flag is never set.
     *
     * @return
     */
    public boolean isRefreshing()
    {
        // The field is final and false.
        return refresh;
    }

    /**
     * The listener is also put on the editor component only if the box is editable at the time of
     * this call; a box made editable later does not pass focus events from its editor to listeners
     * added earlier.
     */
    public synchronized void addFocusListener(FocusListener l)
    {
        super.addFocusListener(l);
        if (isEditable())
        {
            getEditor().getEditorComponent().addFocusListener(l);
        }
    }

    /**
     * Models a non changeable property.
     *
     * @param arrowButtonVisible
     */
    public void setArrowButtonVisibleEnabled(boolean arrowButtonVisible)
    {
        // not implemented
    }

    /**
     * Should the Combobox display a arrow button in its right
     * corner? Set visible to true is left to LaF
     *
     * @return
     */
    public boolean isArrowButtonVisible()
    {
        // The field is final and true, so the setter above has nothing to change.
        return arrowButtonVisible;
    }

    /**
     * Maps a view index to a model index through the filter line, or returns it unchanged when no
     * filter line is set; the mapping itself is whatever the filter line reports.
     */
    public int convertIndexToModel(int viewRowIndex)
    {
        return (getFilters() != null) ? getFilters().convertRowIndexToModel(viewRowIndex) : viewRowIndex;
    }

    /**
     * Inverse of convertIndexToModel; without a filter line the index is returned unchanged.
     */
    public int convertIndexToView(int modelRowIndex)
    {
        return (getFilters() != null) ? getFilters().convertRowIndexToView(modelRowIndex) : modelRowIndex;
    }

    /**
     * Every renderer, whether set by the caller or by the UI, is wrapped so that Data_model ids
     * render as record values and highlighters apply; getRenderer therefore returns the adapter,
     * which the rollover controller relies on when it casts.
     */
    public void setRenderer(ListCellRenderer aRenderer)
    {
        super.setRenderer(new HighlightRenderAdapter(aRenderer));
    }

    /**
     * Widens the popup's scroll pane to the width from getPopupPreferredSize while keeping the
     * scroll pane's own preferred height; returns early when the UI's first accessible child is
     * not a JPopupMenu, and casts the popup's first component to JComponent.
     */
    public void popupMenuWillBecomeVisible(final PopupMenuEvent e)
    {
        JComboBox comboBox = (JComboBox) e.getSource();
        Object popup = comboBox.getUI().getAccessibleChild(comboBox, 0);
        if (!(popup instanceof JPopupMenu))
        {
            return;
        }
        JPopupMenu popupMenu = (JPopupMenu) popup;
        JComponent scrollPane = (JComponent) popupMenu.getComponent(0);
        Dimension size = new Dimension();
        size.width = getPopupPreferredSize().width;
        size.height = scrollPane.getPreferredSize().height;
        scrollPane.setPreferredSize(size);
    }

    /**
     * @return the filters
     */
    public Filterline getFilters()
    {
        return filters;
    }

    /**
     * maps the selectedItem back to it's index
     *
     * @return
     */
    public int getSelectedIndex()
    {
        // Searches the wrapped, unfiltered model and then maps the hit to a view index. The loop
        // runs for every model type and overwrites any index from getIndexOf, so with equal
        // duplicates the last position wins. Example: model [A, B, C] with B selected gives 1,
        // then convertIndexToView(1). Returns -1 when nothing is selected or no element is equal,
        // and -1 is never converted.
        int result = -1;
        Object selectedItem = getSelectedItem();
        if (selectedItem != null)
        {
            ComboBoxModel wrappedModel = getWrappedModel();
            int size = wrappedModel.getSize();
            if (wrappedModel instanceof DefaultComboBoxModel)
            {
                result = ((DefaultComboBoxModel) wrappedModel).getIndexOf(selectedItem);
            }
            for (int i = 0; i < size; i++)
            {
                if (Objects.equals(selectedItem, wrappedModel.getElementAt(i)))
                {
                    result = i;
                }
            }
        }

        return (result >= 0) ? convertIndexToView(result) : result;
    }

    /**
     * True except between keyPressed and keyReleased, so setSelectedIndex can tell keyboard
     * navigation from a mouse pick.
     */
    private boolean key_released = true;
    /**
     * Set when a separator is picked outside keyboard navigation; setPopupVisible consumes it and
     * ignores exactly one call.
     */
    private boolean separator_selected = false;

    public void setSelectedIndex(int aIndex)
    {
        ComboBoxModel wrappedModel = getWrappedModel();
        // The bounds check uses the wrapped model's full size, not the filtered view size, and -1
        // is allowed as "no selection".
        if ((aIndex < -1) || (aIndex >= wrappedModel.getSize()))
        {
            throw new IllegalArgumentException("illegal index: " + aIndex);
        }
        // A separator picked with the mouse leaves the selection as it was and keeps the popup
        // open through separator_selected. During keyboard navigation the index moves one step
        // further in the direction of travel: with index 2 selected and a separator at 3, pressing
        // Down selects 4, and moving up from 4 onto 3 selects 2.
        if (getItemAt(aIndex) instanceof JSeparator)
        {
            if (key_released)
            {
                separator_selected = true;
                return;
            }
            /* We selected a separator; skip it, ie. */
 /* select item above or below depending on relative index. */
            aIndex += ((aIndex > getSelectedIndex()) ? 1 : -1);
            // Skip if separator is already first or last item
            if ((aIndex == -1) || (aIndex >= dataModel.getSize()))
            {
                return;
            }
        }
        // For a Data_model the view index is converted to a model index and the record's id is
        // selected, so getSelectedItem returns ids rather than elements.
        if (wrappedModel instanceof Data_model)
        {
            aIndex = (aIndex >= 0) ? convertIndexToModel(aIndex) : aIndex;
            final Data_model data_model = (Data_model) wrappedModel;
            setSelectedItem((aIndex == -1) ? null : data_model.getRecord(aIndex).getId());
        } else
        {
            // For plain models the element at the converted model index is selected.
            setSelectedItem((aIndex == -1) ? null : wrappedModel.getElementAt(convertIndexToModel(aIndex)));
        }
    }

    /**
     * @return the model
     */
    public ComboBoxModel getWrappedModel()
    {
        // The cast holds because setModel always installs a Wrapping_list_model as the real model.
        return ((Wrapping_list_model) getModel()).getModel();
    }

    /**
     * The first call wraps the model; later calls only swap the delegate inside the existing
     * wrapper, so JComboBox keeps the same model object and its listeners, while the wrapper moves
     * the selection over and flushes the filters.
     */
    public void setModel(ComboBoxModel aModel)
    {
        ComboBoxModel model = getModel();
        if (model instanceof Wrapping_list_model)
        {
            ((Wrapping_list_model) model).setModel(aModel);
        } else
        {
            super.setModel(new Wrapping_list_model<>(aModel));
        }
    }

    @Override
    public void remove_all_painters(Function<Paint_delegate_base, Boolean> filter) {
        // Delegates to the painter support created in init.
        ps.remove_all_painters(filter);
    }
    /**
     * Picks the selection path by the wrapped model type and then fires an action event even when
     * the selection did not change, which also clears userInteraction.
     */
    public void setSelectedItem(Object anObject)
    {
        if (!(getWrappedModel() instanceof Data_model))
        {
            apply_standard_selection(anObject);
        } else
        {
            apply_data_model_selection((Data_model) getWrappedModel(), anObject);
        }
        fireActionEvent();
    }

    private void apply_standard_selection(Object anObject)
    {
        // Null and the empty string both count as "nothing selected"; any other value, including
        // an empty object of another type, goes to JComboBox.setSelectedItem.
        if ((anObject != null) && ((!(anObject instanceof String)) || (!((String) anObject).isEmpty())))
        {
            super.setSelectedItem(anObject);
        } else
        {
            // Clearing goes to the model directly and then through JComboBox so the reminder and
            // item events are updated; an editable box also has its editor item and text cleared
            // so no stale text stays visible.
            dataModel.setSelectedItem(null);
            super.setSelectedItem(null);
            if ((isEditable()) && (getEditor() != null))
            {
                getEditor().setItem(null);
                if (getEditor().getEditorComponent() instanceof JTextField)
                {
                    ((JTextField) getEditor().getEditorComponent()).setText("");
                }
            }
        }
    }

    /**
     * Resets the contents of a JComboBox.
     */
    public void force_reset()
    {
        // Clears the wrapped model directly and then through setSelectedIndex(-1) and
        // setSelectedItem(null), each of which fires its own action event, and fires one more in
        // finally; listeners can therefore receive several action events from one reset. The
        // selectingItem flag is reset in finally even when a step throws.
        selectingItem = true;
        try
        {
            getWrappedModel().setSelectedItem(null);
            setSelectedIndex(-1);
            setSelectedItem(null);
            if ((isEditable()) && (getEditor() != null))
            {
                getEditor().setItem(null);
                Component editorComponent = getEditor().getEditorComponent();
                if (editorComponent instanceof JTextField)
                {
                    ((JTextField) editorComponent).setText("");
                }
            }
        } finally
        {
            selectingItem = false;
            fireActionEvent();
        }
    }

    private void apply_data_model_selection(final Data_model data_model, final Object anObject)
    {
        // Unlike the standard path, the id is not looked up among the elements; the model is
        // updated when the new id differs from the reminder or the model has no selection, and
        // item events are fired only when the model's selection differs by identity from the
        // reminder.
        Object selectedItemReminder = this.selectedItemReminder;
        if ((selectedItemReminder == null) || (!selectedItemReminder.equals(anObject)) || (dataModel.getSelectedItem() == null))
        {
            selectingItem = true;
            try
            {
                dataModel.setSelectedItem(anObject);
            } finally
            {
                selectingItem = false;
            }
            if (this.selectedItemReminder != dataModel.getSelectedItem())
            {
                selectedItemChanged();
            }
        }
    }

    /**
     * Reads the wrapping model's flag, which is true only while
     * Wrapping_list_model.setSelectedItem is passing a value to its delegate.
     */
    public boolean isSelectingItem()
    {
        return ((Wrapping_list_model) getModel()).isSelectingItem();
    }

    /**
     * Goes through setFilters when no filter line exists yet, so the new line gets the component
     * adapter and the listener before the sorter is set.
     */
    public void setSorter(Sorter sorter)
    {
        if (getFilters() == null)
        {
            setFilters(new Filterline());
        }
        getFilters().setSorter(sorter);
    }

    private boolean containsFilters()
    {
        // False when there is no filter line or when the line holds exactly one entry and that
        // entry is the sorter; a line with only a sorter therefore counts as having no filters.
        return (getFilters() != null) && ((getFilters().size() != 1) || (!getFilters().contains(getFilters().getSorter())));
    }

    /**
     * Always builds a new filter line. Without real filters the new line holds only the given
     * filters; otherwise it holds the current non-sorter filters followed by the given ones. In
     * both cases the sorter is not copied here but carried over by setFilters, because the new
     * line has no listener yet.
     */
    public void addFilter(Filter... filters)
    {
        Filterline currentFilters = getFilters();
        Filterline newFilters;

        if (!containsFilters())
        {
            Filter[] cached_filters = filters;
            newFilters = new Filterline(cached_filters);
        } else
        {
            List<Filter> current = new ArrayList<>();
            for (Filter f : currentFilters.toArray())
            {
                if (f != currentFilters.getSorter())
                {
                    current.add(f);
                }
            }
            Collections.addAll(current, filters);
            newFilters = new Filterline(current.toArray(new Filter[current.size()]));
        }
        setFilters(newFilters);
    }

    public void setFilters(Filterline newFilters)
    {
        // A null argument is replaced by an empty filter line, so getFilters is never null after
        // this call.
        Filterline previous = getFilters();
        if (newFilters == null)
        {
            newFilters = new Filterline();
        }
        this.filters = newFilters;

        // A line that does not yet hold this combo box's listener is attached to the component
        // adapter and the listener and takes over the previous sorter; a line that already holds
        // the listener is only flushed so that it recomputes its output.
        if (isInitialUse(newFilters))
        {
            this.filters.setComponent(getComponentAdapter());
            this.filters.register_listener(getFiltersListener());
            if ((previous != null)
                    && (previous.getSorter() != newFilters.getSorter()))
            {
                newFilters.setSorter(previous.getSorter());
            }
        } else
        {
            newFilters.flush();
        }
    }

    protected Filters_listener getFiltersListener()
    {
        // Created once and reused, so the same listener object can be recognised on any filter
        // line by isInitialUse.
        if (filtersListener == null)
        {
            filtersListener = createFiltersListener();
        }
        return filtersListener;
    }

    protected Filters_listener createFiltersListener()
    {
        // Each filter change leads to onFiltersChanged, which revalidates and repaints.
        return new Filters_listener()
        {

            @Override
            public void filters_changed()
            {
                Swing_combobox.this.onFiltersChanged();

            }
        };
    }

    private boolean isInitialUse(Filterline newFilters)
    {
        // True when no listener has been created yet or the given line does not contain this combo
        // box's listener; the comparison uses equals.
        if (filtersListener == null)
        {
            return true;
        }
        Filters_listener[] filterListeners = newFilters.getFilterListeners();
        for (int i = 0; i < filterListeners.length; i++)
        {
            Filters_listener filterListener = filterListeners[i];
            if (filterListener.equals(filtersListener))
            {
                return false;
            }
        }
        return true;
    }

    public void onFiltersChanged()
    {
        // Revalidation is needed because the filtered size can change the popup's and the
        // component's size.
        revalidate();
        repaint();
    }

    /**
     * Replaces JComboBox's own handling of model content changes with nothing, so selection
     * changes that arrive as list data events do not update selectedItemReminder or fire item or
     * action events here; those events come only from the setSelected* methods.
     */
    public void contentsChanged(ListDataEvent e)
    {
    }

    /**
     * JComboBox's no-argument constructor installs an empty default model, which the overridden
     * setModel wraps.
     */
    public Swing_combobox()
    {
        dataLoadNotifier = new Swing_combobox.DataLoadNotifier();
        event_handler = new EventHandler(this);
        init();
    }

    /**
     * Starts empty; HighlightRenderAdapter applies it to each rendered cell and the selection
     * dialog copies it to its list.
     */
    private HighlighterLine highlighters = new HighlighterLine(new Highlighter[0]);

    public void setHighlighters(Highlighter[] newHighlighters)
    {
        // Replaces the whole highlighter line rather than adding to it.
        highlighters = new HighlighterLine(newHighlighters);
        repaint();
    }

    public HighlighterLine getHighlighters()
    {
        return highlighters;
    }

    public void init()
    {
        // The painter support must exist before the first paint, because paint hands all drawing
        // to it.
        ps = new Paint_delegate_support_default<Swing_combobox>(this);

        // Runs once from each constructor; any further call would install a fresh painter support
        // and register the mouse, key and popup listeners a second time.
        setMaximumRowCount(5);
        setFocusable(true);
        setRequestFocusEnabled(true);
        setComponentPopupMenu(new Swing_popup_menu());

        // Setting the renderer controller before updateUI ensures a UI installed afterwards finds
        // a non-UIResource renderer already in place.
        setRendererController(new LabelRendererController());

        addPopupMenuListener(event_handler);
        // Reinstalls the UI now that modalSelection and the other fields are initialised.
        updateUI();

        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseReleased(MouseEvent e)
            {
                userInteraction = true;
            }
        });
        addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                // Marks a key as held so setSelectedIndex steps over separators instead of parking
                // on them.
                key_released = false;
            }

            @Override
            public void keyReleased(KeyEvent e)
            {
                userInteraction = true;
                key_released = true;
            }
        });
    }

    private Dimension getPopupPreferredSize()
    {
        // Outside layout the prototype display value is removed for the measurement, so the width
        // reflects the actual items, and then put back. The wider of the component's and the UI's
        // preferred size wins: for example 120 against 150 pixels gives the UI's size. During
        // layout the prototype is left untouched and only the component's preferred size is used,
        // falling back to the UI's.
        if (!layingOut)
        {
            final Object prototypeDisplayValue = getPrototypeDisplayValue();
            setPrototypeDisplayValue(null);
            Dimension preferredSize = getPreferredSize();
            Dimension uiPreferredSize = getUI().getPreferredSize(this);
            Dimension result;
            if (preferredSize == null || uiPreferredSize == null)
            {
                result = uiPreferredSize;
            } else
            {
                if (preferredSize.width < uiPreferredSize.width)
                {
                    result = uiPreferredSize;
                } else
                {
                    result = preferredSize;
                }
            }
            setPrototypeDisplayValue((E) prototypeDisplayValue);
            return result;
        } else
        {
            Dimension preferredSize = getPreferredSize();
            if (preferredSize == null)
            {
                preferredSize = getUI().getPreferredSize(this);
            }
            return preferredSize;
        }
    }

    /**
     * True only while doLayout runs, so getPopupPreferredSize avoids changing the prototype value
     * in the middle of a layout.
     */
    private boolean layingOut = false;

    public void doLayout()
    {
        try
        {
            // The finally block resets the flag even when the layout throws.
            layingOut = true;
            super.doLayout();
        } finally
        {
            layingOut = false;
        }
    }

    /**
     * Changed only through setRolloverEnabled.
     */
    private boolean isRolloverEnabled()
    {
        return rolloverEnabled;
    }

    public boolean isModalSelectionEnabled()
    {
        return modalSelection;
    }

    public void setShowSelectionAction(Action action)
    {
        // updateUI lets the modal UI pick up the new action for its arrow button, because
        // configureArrowButton reads the action map only when the UI is installed.
        getActionMap().put(ACTION_SHOW_SELECTION, action);
        updateUI();
    }

    public Swing_dialog getSelectionDialog()
    {
        // Created lazily; showSelectionDialog disposes it and clears the field after each use.
        if (selectionDialog == null)
        {
            selectionDialog = new SelectionDialog(this);
        }
        return selectionDialog;
    }

    public Component_adapter getComponentAdapter()
    {
        // One adapter per combo box, shared by the filter line, the rollover handler, the
        // highlighters and data_model; right-click handling is turned off for it.
        if (filterAdapter == null)
        {
            filterAdapter = new ComboBoxAdapter(this);
            filterAdapter.setRightClickEnabled(false);
        }
        return filterAdapter;
    }

    public String getUIClassID()
    {
        return UI_CLASS_ID;
    }

    /**
     * Created lazily on the first call from setRolloverEnabled and kept afterwards.
     */
    protected AbstractRolloverController getRolloverController()
    {
        if (rolloverController == null)
        {
            rolloverController = new ComboBoxRolloverController<Swing_combobox>();
        }
        return rolloverController;
    }

    public void setEditor(ComboBoxEditor anEditor)
    {
        // On macOS the editor's text field gets a one-pixel empty border before it is installed;
        // the cast expects the editor component to be a JTextField.
        if (((anEditor != null) && (SystemUtil.is_mac())) && (anEditor.getEditorComponent() != null))
        {
            ((JTextField) anEditor.getEditorComponent()).setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        }
        super.setEditor(anEditor);
    }

    public void updateUI()
    {
        // The modal UI also turns rollover on for its link renderers. Turning modal selection off
        // later only clears the flag, so the registry UI returns at the next updateUI and rollover
        // stays installed.
        if (isModalSelectionEnabled())
        {
            setUI((ComboBoxUI) Swing_combobox.BasicModalSelectionUI.createUI(this));
            setRolloverEnabled(true);
        } else
        {
            setUI((ComboBoxUI) Swing_laf_addon_registry.getUI(this));
        }
        ListCellRenderer renderer = getRenderer();
        // Only a renderer that is itself a Component and not a UI resource needs its own component
        // tree updated for the new look and feel.
        if ((!(renderer instanceof UIResource)) && (renderer instanceof Component))
        {
            SwingUtilities.updateComponentTreeUI((Component) renderer);
        }
        revalidate();
    }

    public ComboBoxUI getUI()
    {
        return (ComboBoxUI) ui;
    }

    public void setUI(ComboBoxUI ui)
    {
        super.setUI(ui);
    }

    public void setRendererController(RendererController rendererController)
    {
        // The controller is wrapped in a ComboBoxRendererAdapter, which setRenderer then wraps
        // again in a HighlightRenderAdapter.
        this.rendererController = rendererController;
        setRenderer(new ComboBoxRendererAdapter(rendererController, this));
    }

    public RendererController getRendererController()
    {
        return rendererController;
    }

    protected RolloverHandler createRolloverHandler()
    {
        // The handler works on the shared component adapter, so rollover positions come from
        // ComboBoxAdapter.
        return new RolloverHandler(getComponentAdapter());
    }

    private void setRolloverEnabled(boolean aFlag)
    {
        // Calling with the current state does nothing, so the handler is never registered twice.
        if (aFlag == isRolloverEnabled())
        {
            return;
        }
        this.rolloverEnabled = aFlag;
        if (aFlag)
        {
            // Enabling creates a new handler, registers it for mouse and motion events and
            // installs the controller on this combo box; disabling reverses each of these steps.
            rolloverHandler = createRolloverHandler();
            addMouseListener(rolloverHandler);
            addMouseMotionListener(rolloverHandler);
            getRolloverController().install(this);
        } else
        {
            removeMouseListener(rolloverHandler);
            removeMouseMotionListener(rolloverHandler);
            rolloverHandler = null;
            getRolloverController().release();
        }
    }

    /**
     * Initialised after the superclass constructor, so binding calls made while JComboBox is still
     * constructing would not find it.
     */
    private final DefaultBindingSupport bs = new DefaultBindingSupport(this);

    public void addNotify()
    {
        // Autocompletion is restored only when removeNotify found it installed, and before
        // loading, so loadDataModelAndBind may see the autocompletion model and unwraps it.
        super.addNotify();
        if (autoCompleteDecorated)
        {
            Swing_combobox_autocomplete.decorate(this);
        }
        loadDataModelAndBind();
    }

    public void loadDataModelAndBind()
    {
        // Data models go through startLoading, which also binds; any other model is bound
        // directly, so each call binds exactly once.
        ComboBoxModel wrappedModel = getWrappedModel();
        if (wrappedModel instanceof Data_model)
        {
            Data_model model = (Data_model) wrappedModel;
            // Loading is started on the delegate of an autocompletion model, not on the
            // autocompletion model itself.
            if (wrappedModel instanceof Swing_combobox_autocomplete.AutoCompletionComboBoxDataModel)
            {
                Swing_combobox_autocomplete.AutoCompletionComboBoxDataModel autoCompletionModel = (Swing_combobox_autocomplete.AutoCompletionComboBoxDataModel) wrappedModel;
                model = autoCompletionModel.get_delegate();
            }
            startLoading(model);
        } else
        {
            getBindingSupport().bind();
        }
    }

    private void startLoading(Data_model model)
    {
        // Loading starts only when it is not already running and the data is either not yet loaded
        // or flagged for reload: loading already in progress never restarts, loaded data without
        // the reload flag is kept. Binding follows in every case, even while loading is still
        // running.
        if (model.hasLoadingSupport())
        {
            model.current_loader().addProgressListener(getDataLoadNotifier());
            final boolean is_loading = model.current_loader().is_loading();
            final boolean loaded = model.current_loader().isLoaded();
            final boolean shouldReload = model.current_loader().shouldReload();
            if (((!is_loading) && (!loaded)) || ((!is_loading) && (shouldReload)))
            {
                model.current_loader().start_loading(model);
            }
        }
        getBindingSupport().bind();
    }

    private DataLoadNotifier getDataLoadNotifier()
    {
        return dataLoadNotifier;
    }

    protected void fireActionEvent()
    {
        // The flag is cleared after the listeners have run, so isUserInteraction is true from a
        // mouse or key release on the combo box until the next action event has been delivered.
        super.fireActionEvent();
        userInteraction = false;
    }

    public boolean isUserInteraction()
    {
        return userInteraction;
    }

    public void setModalSelectionEnabled(boolean modalSelection)
    {
        this.modalSelection = modalSelection;
        // Only enabling switches the UI and turns rollover on; disabling just clears the flag.
        if (modalSelection)
        {
            setRolloverEnabled(modalSelection);
            if (!(getUI() instanceof Swing_combobox.BasicModalSelectionUI))
            {
                updateUI();
            }
        }
    }

    public void setPopupVisible(boolean v)
    {
        // Swallows the single popup call that follows a mouse pick of a separator, so the popup
        // stays open and the user can pick again.
        if (separator_selected)
        {
            separator_selected = false;
            return;
        }
        super.setPopupVisible(v);
    }

    public void removeNotify()
    {
        super.removeNotify();
        // A running load is stopped when the combo box leaves its hierarchy, then the binding is
        // released; undecorate reports whether autocompletion was installed, and the result is
        // kept for addNotify.
        if (getWrappedModel() instanceof Data_model)
        {
            Data_model data_model = (Data_model) getWrappedModel();
            if (data_model.hasLoadingSupport())
            {
                if (data_model.current_loader().is_loading())
                {
                    data_model.current_loader().stop_loading();
                }
            }
        }
        getBindingSupport().unbind();
        autoCompleteDecorated = Swing_combobox_autocomplete.undecorate(this);
    }

    private DefaultBindingSupport getBindingSupport()
    {
        return bs;
    }

    public void setBindingPath(String bindingPath, Object bindingContext)
    {
        getBindingSupport().setBindingPath(bindingPath, bindingContext);
    }

    public String getBindingPath()
    {
        return getBindingSupport().getBindingPath();
    }

    public BindingContext getBindingContext()
    {
        return getBindingSupport().getBindingContext();
    }

    public Binding getBinding()
    {
        return getBindingSupport().getBinding();
    }

    public void unbind()
    {
        getBindingSupport().unbind();
    }

    public void bind()
    {
        getBindingSupport().bind();
    }

    /**
     * Combo box UI without a popup: the current value is painted through link renderers, a reset
     * button clears the selection and a search button opens a modal selection dialog, and Space,
     * Up and Down are bound to the same show-selection action.
     */
    public static class BasicModalSelectionUI extends BasicComboBoxUI
    {
        private Handler handler;
        protected JButton resetButton;
        private Action defaultShowSelectionAction;

        public static ComponentUI createUI(JComponent c)
        {
            return new Swing_combobox.BasicModalSelectionUI();
        }

        public boolean isPopupVisible(JComboBox c)
        {
            // The popup is never reported visible and requests to show it are ignored, so all
            // selection happens through the dialog.
            return false;
        }

        public void setPopupVisible(JComboBox c, boolean v)
        {
            return; // we don't show any popup
        }

        public void unconfigureArrowButton()
        {
            if (arrowButton != null)
            {
                arrowButton.setAction(null);
            }
        }

        /**
         * Undoes installUI; the show-selection action is removed only while it is still the
         * default this UI installed, so an action set through setShowSelectionAction survives a UI
         * change. Focus moves from the editor to the combo box before the editor is removed, and
         * all references, including comboBox, are cleared, so this UI instance cannot be used
         * again afterwards.
         */
        public void uninstallUI(JComponent c)
        {
            uninstallKeyboardActions();
            comboBox.setLayout(null);
            uninstallComponents();
            uninstallListeners();
            uninstallDefaults();

            if (comboBox.getRenderer() != null)
            {
                if (comboBox.getRenderer() instanceof UIResource)
                {
                }
            }
            ComboBoxEditor comboBoxEditor = comboBox.getEditor();
            if (comboBoxEditor instanceof UIResource)
            {
                if (comboBoxEditor.getEditorComponent().hasFocus())
                {
                    comboBox.requestFocusInWindow();
                }
                comboBox.setEditor(null);
            }

            if ((defaultShowSelectionAction != null) && (comboBox.getActionMap().get(ACTION_SHOW_SELECTION) == defaultShowSelectionAction))
            {
                comboBox.getActionMap().remove(ACTION_SHOW_SELECTION);
            }
            defaultShowSelectionAction = null;
            handler = null;
            keyListener = null;
            focusListener = null;
            listDataListener = null;
            propertyChangeListener = null;
            popup = null;
            listBox = null;
            comboBox = null;
        }

        private Swing_action getShowSelectionAction()
        {
            // Creates a new action on every call; installUI calls it twice, so the empty-value
            // renderer and the link renderer each get their own action.
            return createShowSelectionAction();
        }

        private Swing_action createShowSelectionAction()
        {
            Swing_action action = new Swing_action()
            {
                @Override
                public boolean doExecute()
                {
                    showSelectionDialog();
                    return true;
                }

            };
            // The key bindings point to the action map key rather than to this action, so they run
            // whatever action is stored under ACTION_SHOW_SELECTION, the default or a custom one;
            // each call rewrites the same three bindings.
            KeyStroke keyStroke_space = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0, false);
            InputMap focusInput = comboBox.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            focusInput.put(keyStroke_space, ACTION_SHOW_SELECTION);

            KeyStroke keyStroke_up = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, false);
            KeyStroke keyStroke_down = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, false);
            focusInput.put(keyStroke_up, ACTION_SHOW_SELECTION);
            focusInput.put(keyStroke_down, ACTION_SHOW_SELECTION);
            return action;
        }

        private void showSelectionDialog()
        {
            // The dialog needs the Swing_combobox conversions and fields, so other combo boxes do
            // nothing.
            if (comboBox instanceof Swing_combobox)
            {
                Swing_combobox swing_combobox = (Swing_combobox) comboBox;
                Swing_combobox.SelectionDialog selectionDialog = (Swing_combobox.SelectionDialog) swing_combobox.getSelectionDialog();
                // The dialog list shows the wrapped, unfiltered model, so the combo box's view
                // index is converted to a model index before preselecting, and -1 is passed
                // through unchanged.
                int viewIndex = comboBox.getSelectedIndex();
                selectionDialog.setSelectedIndex((viewIndex >= 0) ? swing_combobox.convertIndexToModel(viewIndex) : viewIndex);
                selectionDialog.setLocationRelativeTo(comboBox);
                selectionDialog.setSize(
                    Swing_dimension.create(new Dimension(500, 380)));
                // The dialog is modal, so this call blocks until the user closes it.
                selectionDialog.setVisible(true);
                // A confirmed choice comes back as a model index and is mapped to a view index,
                // because setSelectedIndex expects a view index.
                if (!selectionDialog.isDialogCancelled())
                {
                    int modelIndex = selectionDialog.getSelectedIndex();
                    comboBox.setSelectedIndex(
                        (modelIndex >= 0) ? swing_combobox.convertIndexToView(modelIndex) : modelIndex);
                }
                // Gives the list an empty model before disposing, so the dialog list no longer
                // holds the combo box's model, and clearing the field makes the next opening build
                // a new dialog.
                selectionDialog.list.setModel(new DefaultComboBoxModel());
                selectionDialog.dispose();
                comboBox.requestFocusInWindow();
                swing_combobox.selectionDialog = null;
            }
        }

        public void installUI(JComponent c)
        {
            comboBox = (JComboBox) c;

            installDefaults();
            listBox = new Swing_combobox.BasicModalSelectionUI.ComboBoxListBox();
            // The value area takes the text field background and a light grey line border, so it
            // looks like an input field.
            Color bg = UIManager.getColor("TextField.background");
            comboBox.setBackground(bg);
            comboBox.setBorder(new LineBorder(SystemColor.LIGHT_GRAY));
            ActionMap aMap = comboBox.getActionMap();
            // A default action is installed only when none is present, so an action set before the
            // UI was installed is kept.
            if (aMap.get(ACTION_SHOW_SELECTION) == null)
            {
                aMap.put(ACTION_SHOW_SELECTION, defaultShowSelectionAction = new Swing_action_base()
                {
                    @Override
                    public boolean doExecute()
                    {
                        showSelectionDialog();
                        return true;
                    }
                });

            }
            // Values that render as empty text match the regular expression and show the
            // empty-string link; every other value uses the default link renderer, and clicking
            // either opens the selection dialog.
            ConditionalRendererController rendererController = new ConditionalRendererController();
            LinkRendererController emptyRenderer = new LinkRendererController();
            emptyRenderer.setClickAction(getShowSelectionAction());
            emptyRenderer.setBorder(new EmptyBorder(3, 3, 3, 3));
            emptyRenderer.setText(((Swing_combobox) comboBox).getEmptyString());
            rendererController.addCondition("plain", "^$", emptyRenderer);
            LinkRendererController linkRenderer = new LinkRendererController();
            linkRenderer.setBorder(new EmptyBorder(3, 3, 3, 3));
            linkRenderer.setClickAction(getShowSelectionAction());
            rendererController.setDefaultRendererController(linkRenderer);

            ((Swing_combobox) comboBox).setRendererController(rendererController);
            // The layout, listeners and components come after the action map entry, because
            // configureArrowButton reads the action from the map when the components are
            // installed.
            comboBox.setLayout(createLayoutManager());
            installListeners();

            installComponents();
            comboBox.setRequestFocusEnabled(true);
        }

        /**
         * Adds the reset button, then the arrow button, then the cell renderer pane that
         * BasicComboBoxUI uses to paint the current value.
         */
        protected void installComponents()
        {
            // the reset button clears the selection
            resetButton = createResetButton();
            comboBox.add(resetButton);
            if (resetButton != null)
            {
                configureResetButton();
            }

            // the arrow button opens the selection dialog
            arrowButton = createArrowButton();
            comboBox.add(arrowButton);
            if (arrowButton != null)
            {
                configureArrowButton();
            }
            comboBox.add(currentValuePane);
        }

        /**
         * Returns a plain button; icon and action are set in
         * configureArrowButton().
         *
         * @return
         */
        protected JButton createArrowButton()
        {
            // An empty button; its icon and action come from configureArrowButton.
            return new JButton();
        }

        protected JButton createResetButton()
        {
            return new JButton();
        }

        /**
         * Turns the reset button into a flat, non-focusable icon button, so clicking it does not
         * take focus from the combo box.
         */
        public void configureResetButton()
        {
            if (resetButton != null)
            {
                resetButton.setFocusable(comboBox.isFocusable());
                resetButton.setRequestFocusEnabled(false);
                resetButton.setBorder(null);
                resetButton.setContentAreaFilled(false);
                resetButton.setBorderPainted(false);
                resetButton.setRolloverEnabled(false);
                resetButton.setFocusable(false);
                // Setting the selection to null goes through setSelectedItem, which clears either
                // the standard or the data model selection and fires an action event.
                resetButton.setAction(new Swing_action_base()
                {
                    @Override
                    public boolean doExecute()
                    {
                        comboBox.setSelectedItem(null);
                        comboBox.repaint();
                        return true;
                    }
                });

                // The icon is loaded as a resource relative to this class.
                Icon icon = new ImageIcon(SystemUtil.createImage(Swing_combobox.class, "images/content-close-grey.png"));
                if (icon == null)
                {
                    icon = UIManager.getIcon("Tree.expandedIcon");
                }
                resetButton.setIcon(icon);
                // Drops the button's own keyboard bindings, so keys typed while it is in the
                // hierarchy reach the combo box's bindings.
                resetButton.resetKeyboardActions();
            }
        }

        public Action getDefaultShowSelectionAction()
        {
            // Returns a new action each call; it is not the instance that installUI stores as
            // default.
            return new Swing_action_base()
            {
                @Override
                public boolean doExecute()
                {
                    showSelectionDialog();
                    return true;
                }
            };
        }

        public void configureArrowButton()
        {
            if (arrowButton != null)
            {
                arrowButton.setFocusable(comboBox.isFocusable());
                arrowButton.setRequestFocusEnabled(false);
                arrowButton.setBorder(null);
                arrowButton.setContentAreaFilled(false);
                arrowButton.setBorderPainted(false);
                arrowButton.setRolloverEnabled(false);
                arrowButton.setFocusable(false);
                // The button uses whatever action is under the key when the UI is installed, so a
                // new action reaches the button only after updateUI.
                Action showSelectionAction = comboBox.getActionMap().get(ACTION_SHOW_SELECTION);
                arrowButton.setAction(showSelectionAction);
                Icon icon = new ImageIcon(SystemUtil.createImage(Swing_combobox.class, "images/search.png"));
                if (icon == null)
                {
                    icon = UIManager.getIcon("Tree.expandedIcon");
                }
                arrowButton.setIcon(icon);
                arrowButton.resetKeyboardActions();
            }
        }

        protected void uninstallListeners()
        {
            if (focusListener != null)
            {
                comboBox.removeFocusListener(focusListener);
            }

            // The same Handler serves as focus listener, property change listener and layout
            // manager.
            comboBox.removePropertyChangeListener(getHandler());
        }

        protected void installListeners()
        {
            // createFocusListener returns the shared Handler, which is then kept in the inherited
            // focusListener field for uninstallListeners.
            if ((focusListener = createFocusListener()) != null)
            {
                comboBox.addFocusListener(focusListener);
            }
            comboBox.addPropertyChangeListener(getHandler());
        }

        protected FocusListener createFocusListener()
        {
            return getHandler();
        }

        protected LayoutManager createLayoutManager()
        {
            return getHandler();
        }

        /**
         * Created lazily so every installing method gets the same instance.
         */
        private Swing_combobox.BasicModalSelectionUI.Handler getHandler()
        {
            if (handler == null)
            {
                handler = new Swing_combobox.BasicModalSelectionUI.Handler();
            }
            return handler;
        }

        private class Handler implements FocusListener, LayoutManager, PropertyChangeListener
        {

            public void focusGained(FocusEvent e)
            {
                // Updates the inherited focus flag and repaints so the focus look of the value
                // area changes at once.
                hasFocus = true;
                comboBox.repaint();
            }

            /**
             * When the combo box is disabled both buttons are hidden, and layoutContainer skips
             * hidden buttons.
             */
            @Override
            public void propertyChange(PropertyChangeEvent e)
            {
                String propertyName = e.getPropertyName();
                if ("enabled".equals(propertyName))
                {
                    boolean newValue = (Boolean) e.getNewValue();
                    resetButton.setVisible(newValue);
                    arrowButton.setVisible(newValue);
                }
            }

            public void focusLost(FocusEvent e)
            {
                hasFocus = false;
                comboBox.repaint();
            }

            public void addLayoutComponent(String name, Component comp)
            {
            }

            public void removeLayoutComponent(Component comp)
            {
            }

            public Dimension preferredLayoutSize(Container parent)
            {
                // Preferred and minimum sizes come from the combo box itself, which in turn asks
                // the UI.
                return parent.getPreferredSize();
            }

            public Dimension minimumLayoutSize(Container parent)
            {
                return parent.getMinimumSize();
            }

            /**
             * Buttons are square, each side equal to the inner height. Left to right the arrow
             * sits at the right edge with the reset button just left of it: width 200, height 24
             * and insets of 1 give sides of 22, the reset button at x 155 and the arrow at x 177.
             * Right to left the arrow sits at the left inset with the reset button beside it.
             */
            public void layoutContainer(Container parent)
            {
                JComboBox cb = (JComboBox) parent;
                int width = cb.getWidth();
                int height = cb.getHeight();

                // These are the insets of the combo box as reported by BasicComboBoxUI.
                Insets insets = getInsets();
                int buttonHeight = height - (insets.top + insets.bottom);
                // Buttons are placed only when the arrow button exists; the reset button is then
                // expected to exist too.
                if (arrowButton != null)
                {
                    if (cb.getComponentOrientation().isLeftToRight())
                    {
                        if (resetButton.isVisible())
                        {
                            resetButton.setBounds(width - (insets.right + buttonHeight * 2), insets.top,
                                buttonHeight,
                                buttonHeight);
                        }
                        if (arrowButton.isVisible())
                        {
                            arrowButton.setBounds(width - (insets.right + buttonHeight), insets.top,
                                buttonHeight,
                                buttonHeight);
                        }
                    } else
                    {
                        if (arrowButton.isVisible())
                        {
                            arrowButton.setBounds(insets.left, insets.top,
                                buttonHeight, buttonHeight);
                        }
                        if (resetButton.isVisible())
                        {
                            resetButton.setBounds(insets.left + buttonHeight, insets.top,
                                buttonHeight, buttonHeight);
                        }
                    }
                }
                // An editor, if any, fills the value rectangle that BasicComboBoxUI computes.
                if (editor != null)
                {
                    Rectangle cvb = rectangleForCurrentValue();
                    editor.setBounds(cvb);
                }
            }

        }

        /**
         * Gives the list box of this UI access to the combo box it belongs to.
         */
        public class ComboBoxListBox extends Swing_list
        {

            public JComboBox getComboBox()
            {
                return comboBox;
            }
        }
    }

    /**
     * Modal dialog with a filter field above a list of the combo box's wrapped model; OK is
     * enabled only while the list has a selection, and a double click acts as OK.
     */
    private static class SelectionDialog extends ButtonAreaDialog
    {

        private final Swing_list list;
        private final Swing_filter_field filterField;
        private static final String SELECT_NEXT_ROW = "selectNextRow";
        private static final String SELECT_PREVIOUS_ROW = "selectPreviousRow";
        private final Swing_combobox comboBox;

        SelectionDialog(final Swing_combobox comboBox)
        {
            super(SwingUtilities.getWindowAncestor(comboBox));
            list = new Swing_list();
            filterField = new Swing_filter_field();
            this.comboBox = comboBox;
            setModal(true);
            // Keeps the OK button state in line with the list selection.
            list.addListSelectionListener((e) ->
            {
                getButton("cmd_ok").setEnabled(!list.isSelectionEmpty());
            });
            // Text typed into the filter field filters the list shown in the dialog.
            filterField.setFilterable(list);

            // the filter field should delegate its list control actions
            final ActionMap _fieldActions = filterField.getActionMap();
            // These keys name standard JList actions; the field's copies call the list's actions,
            // so Up and Down move the list selection while the filter field has focus.
            _fieldActions.put(SELECT_NEXT_ROW, new Swing_action_base()
            {
                @Override
                public boolean doExecute()
                {
                    list.getActionMap().get(SELECT_NEXT_ROW).actionPerformed(new ActionEvent(list, getEventId(), SELECT_NEXT_ROW, getModifiers()));
                    return true;
                }
            });
            _fieldActions.put(SELECT_PREVIOUS_ROW, new Swing_action_base()
            {
                @Override
                public boolean doExecute()
                {
                    list.getActionMap().get(SELECT_PREVIOUS_ROW).actionPerformed(new ActionEvent(list, getEventId(), SELECT_PREVIOUS_ROW, getModifiers()));
                    return true;
                }
            });
            KeyStroke down_stroke = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, false);
            KeyStroke up_stroke = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, false);

            // The bindings are active while the field or one of its children has focus.
            InputMap focusInput = filterField.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            focusInput.put(down_stroke, SELECT_NEXT_ROW);
            focusInput.put(up_stroke, SELECT_PREVIOUS_ROW);

            filterField.setAutoCommitOnChangeEnabled(true);
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // The list reads the combo box's wrapped model directly, so the combo box's own
            // filters do not restrict the dialog.
            list.setModel(this.comboBox.getWrappedModel());
            list.setHighlighters(this.comboBox.getHighlighters().toArray());
            list.setDoubleClickActionCommand("cmd_ok");
            Swing_panel contentPanel = new Swing_panel();
            contentPanel.setLayout(new BorderLayout(5, 5));
            Swing.attachDialogBorder(contentPanel);
            contentPanel.add(filterField, BorderLayout.NORTH);
            contentPanel.add(new JScrollPane(list), BorderLayout.CENTER);
            setContentPane(contentPanel);
            addFiller();
            addButton("cmd_cancel", "Abbrechen", false);
            addGap();
            addButton("cmd_ok", "Auswählen", true);
            getButton("cmd_ok").setEnabled(false);
            setTitleAreaVisible(false);
            // This initial size is replaced by showSelectionDialog before the dialog is shown.
            setSize(400, 300);
        }

        public void setSelectedIndex(int index)
        {
            // The index is passed to the list unchanged.
            list.setSelectedIndex(index);
        }

        public int getSelectedIndex()
        {
            // The list's selected view index is converted to a model index, so filtering in the
            // dialog does not affect the result.
            return list.convertIndexToModel(list.getSelectedIndex());
        }
    }

    /**
     * Handles mouse rollover for the modal UI: each move updates the cursor and repaints, and the
     * renderer controller under the mouse is looked up and rendered for that cell.
     */
    private class ComboBoxRolloverController<T extends Swing_combobox>
            extends AbstractRolloverController<T>
    {

        protected void rollover(Point oldLocation, Point newLocation)
        {
            setRolloverCursor(newLocation);
            ((Swing_combobox) getComponent()).repaint();
        }

        protected RendererController getRendererController(Point location)
        {

            // Null or negative locations lie outside the component, so there is no renderer
            // controller.
            if (location == null || location.x < 0 || location.y < 0)
            {
                return null;
            }
            Component_adapter metaComponent = Swing_combobox.this.getComponentAdapter();
            Point cell = metaComponent.locationToCellCoordinates(location);
            // The cast works because setRenderer always wraps in HighlightRenderAdapter; the
            // lookup uses its inner renderer.
            ListCellRenderer renderer = ((HighlightRenderAdapter) ((Swing_combobox) getComponent()).getRenderer()).delegate;
            RendererController rendererController = null;
            if (renderer instanceof RendererController)
            {
                rendererController = (RendererController) renderer;
            }
            // Without a renderer controller, or for a location outside any row, there is nothing
            // to report.
            if ((rendererController == null) || (cell.y == -1))
            {
                return null;
            }

            // Renders the element of that row into the popup list before returning, so the
            // controller has just rendered the value under the mouse.
            Object element = ((Swing_combobox) getComponent()).getModel().getElementAt(cell.y);
            renderer.getListCellRendererComponent(((Swing_combobox) getComponent()).getPopupList(), element, cell.y, false, false);
            return rendererController;
        }
    }

    /**
     * @return the popupMenu
     */
    public JPopupMenu getPopupMenu()
    {
        // Returns the first accessible child of the UI that is a JPopupMenu, or null when there is
        // none.
        int popupCount = getUI().getAccessibleChildrenCount(this);
        for (int i = 0; i < popupCount; i++)
        {
            Object popup = getUI().getAccessibleChild(this, i);
            if (popup instanceof JPopupMenu)
            {
                return (JPopupMenu) popup;
            }
        }
        return null;
    }

    /**
     * Non-null only when the wrapped model is a Data_model_to_list_model_adapter.
     */
    public Data_model data_model()
    {
        return getComponentAdapter().getDataModel();
    }

    public JList getPopupList()
    {
        // Returns the list of the first accessible child that is a ComboPopup, or null;
        // EventHandler and the rollover controller use it.
        int popupCount = getUI().getAccessibleChildrenCount(this);
        for (int i = 0; i < popupCount; i++)
        {
            Object popup = getUI().getAccessibleChild(this, i);
            if (popup instanceof ComboPopup)
            {
                return ((ComboPopup) popup).getList();
            }
        }
        return null;
    }

    void checkMutableComboBoxModel(ComboBoxModel cbm)
    {
        // Shared check for methods that change the wrapped model's content.
        if (!(cbm instanceof MutableComboBoxModel))
        {
            throw new RuntimeException("Cannot use this method with a non-Mutable data model.");
        }
    }

    public void removeAllItems()
    {
        ComboBoxModel cbm = getWrappedModel();
        checkMutableComboBoxModel(cbm);

        MutableComboBoxModel model = (MutableComboBoxModel) cbm;
        // The size is taken before the loop and the first element is removed each time, so the
        // loop empties the model even though indexes move up after each removal.
        int size = model.getSize();
        if (model instanceof DefaultComboBoxModel)
        {
            ((DefaultComboBoxModel) model).removeAllElements();
        } else
        {
            for (int i = 0; i < size; i++)
            {
                model.removeElement(model.getElementAt(0));
            }
        }
        // The reminder and the editor are cleared without firing an action event.
        selectedItemReminder = null;
        if (isEditable())
        {
            editor.setItem(null);
        }
    }

    /**
     * Presents the combo box to the filter and highlighter framework as a single-column table
     * whose rows are the wrapped model's unfiltered elements; every location maps to cell (0, 0)
     * and every cell covers the whole component.
     */
    private class ComboBoxAdapter extends Component_adapter
    {

        public ComboBoxAdapter(JComboBox comboBox)
        {
            super(comboBox);
        }

        @Override
        public Filterline getFilters()
        {
            return getComboBox().getFilters();
        }

        @Override
        public int getColumnCount()
        {
            return 1;
        }

        /**
         * The wrapper announces a whole-list change first, so views read the new filtered size
         * before the UI and the superclass refresh.
         */
        @Override
        public void refresh()
        {
            Swing_combobox.Wrapping_list_model model = (Swing_combobox.Wrapping_list_model) getComboBox().getModel();
            model.updateOnFilterContentChanged();
            if (getComboBox().getUI() instanceof INComboBoxUI)
            {
                INComboBoxUI ui = (INComboBoxUI) getComboBox().getUI();
                ui.refresh();
            }
            super.refresh();
        }

        @Override
        public Rectangle getCellBounds(int row, int column)
        {
            return new Rectangle(0, 0, getComboBox().getWidth(), getComboBox().getHeight());
        }

        @Override
        public int convertColIndexToModel(int viewColumnIndex)
        {
            return viewColumnIndex;
        }

        /**
         * Every location maps to row 0, column 0, since the closed combo box shows a single cell.
         */
        @Override
        public Point locationToCellCoordinates(Point location)
        {
            return new Point(0, 0);
        }

        @Override
        public String getColumnName(int columnIndex)
        {
            return "Column_" + columnIndex;
        }

        @Override
        public Class getColumnClass(int columnIndex)
        {
            return String.class;
        }

        public Swing_combobox getComboBox()
        {
            return (Swing_combobox) getComponent();
        }

        /**
         * Rows and values come from the unfiltered wrapped model, which gives the filter line the
         * input it filters.
         */
        public int getRowCount()
        {
            return getComboBox().getWrappedModel().getSize();
        }

        public Object getValueAt(int row, int column)
        {
            return getComboBox().getWrappedModel().getElementAt(row);
        }

        public Object getFilterValueAt(int row, int column)
        {
            return getValueAt(row, column);
        }

        /**
         * The row is the one last set by HighlightRenderAdapter and is compared with the view
         * index of the selection.
         */
        public boolean isSelected()
        {
            return this.row == getComboBox().getSelectedIndex();
        }

        public INCheckListManager getCheckListManager()
        {
            return null;
        }

        public Data_model getDataModel()
        {
            if (getComboBox().getWrappedModel() instanceof Data_model)
            {
                Data_model wrappedModel = (Data_model) getComboBox().getWrappedModel();
                if (wrappedModel instanceof Data_model_to_list_model_adapter)
                {
                    return ((Data_model_to_list_model_adapter) wrappedModel).data_model();
                }
            }
            return null;
        }

        public List<UI_node> getSelectedNodes()
        {
            return null;
        }

        public void clearSelection()
        {
        }
    }

    /**
     * Small demo frame with this combo box in its default, non-modal mode and a date picker below
     * it.
     */
    public static void main(String[] args)
    {
        String[] wines =
        {
            "Chardonnay",
            "Sauvignon",
            "Riesling",
            "Cabernet",
            "Zinfandel",
            "Merlot",
            "Pinot Noir",
            "Sauvignon Blanc",
            "Syrah",
            "Gewurztraminer"
        };
        Swing.swing_initialize();

        JFrame f = new JFrame("Popup JComboBox");
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JComponent content = (JComponent) f.getContentPane();
        content.setLayout(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        Swing_combobox<String> jcb = new Swing_combobox<String>(wines);
        jcb.setModalSelectionEnabled(false);
        content.add(jcb, BorderLayout.NORTH);
        Swing_date_picker dpick = new Swing_date_picker();
        content.add(dpick, BorderLayout.SOUTH);
        f.setSize(300, 200);
        f.setVisible(true);
    }

    /**
     * @return the emptyString
     */
    public String getEmptyString()
    {
        // Read by the modal UI only when it is installed.
        return emptyString;
    }

    /**
     * @param emptyString the emptyString to set
     */
    public void setEmptyString(String emptyString)
    {
        this.emptyString = emptyString;
    }

    /**
     * Renderer wrapper that replaces a selected Data_model id with a display value and then
     * applies the highlighters to the rendered component.
     */
    private class HighlightRenderAdapter implements ListCellRenderer
    {

        /**
         * The rollover controller reads this inner renderer to find the renderer controller.
         */
        private final ListCellRenderer delegate;

        public HighlightRenderAdapter(ListCellRenderer delegate)
        {
            this.delegate = delegate;
        }

        public Component getListCellRendererComponent(JList list, Object value, int i, boolean isSelected, boolean cellHasFocus)
        {
            /* the selected id of a data model is rendered as the record's first field value */
            if ((getWrappedModel() instanceof Data_model) && (value != null) && (value.equals(getSelectedItem())))
            {
                // When the value equals the selected id, the record with that id is looked up and
                // its first field is rendered instead; with id "17" the first field of record 17
                // is shown. Without a matching record the id itself is rendered.
                Data_model model = (Data_model) getWrappedModel();
                final Data_model.Record record = model.getRecord(new String_id(value.toString()));
                if (record != null)
                {
                    value = record.getValue(model.getFieldName(0));
                }
            }
            // render
            Component c = delegate.getListCellRendererComponent(list, value, i, isSelected, cellHasFocus);
            // decorate with highlighters
            if ((highlighters != null) && (highlighters.getHighlighterCount() != 0))
            {
                // The single component adapter is shared, so its row and column are overwritten
                // for every rendered cell before the highlighters read them.
                Component_adapter adapter = getComponentAdapter();
                adapter.row = i;
                adapter.col = 0;
                c = highlighters.apply(c, adapter);
            }
            return c;
        }
    }

    /**
     * Stateless empty model; the private constructor keeps NULL_MODEL the only instance.
     */
    public static class NullModel implements ComboBoxModel<Object>
    {

        private NullModel()
        {
        }

        @Override
        public int getSize()
        {
            return 0;
        }

        @Override
        public Object getElementAt(int index)
        {
            return null;
        }

        @Override
        public void addListDataListener(ListDataListener l)
        {

        }

        @Override
        public void removeListDataListener(ListDataListener l)
        {

        }

        @Override
        public void setSelectedItem(Object anItem)
        {

        }

        @Override
        public Object getSelectedItem()
        {
            return null;
        }

    }

    /**
     * Extends DefaultComboBoxModel to reuse its listener list and event firing; every element and
     * selection call goes to the delegate, so its inherited element storage stays empty.
     */
    private class Wrapping_list_model<E> extends DefaultComboBoxModel<E> implements ComboBoxModel<E>
    {

        /**
         * The real model; never null after construction.
         */
        private ComboBoxModel<E> delegate;
        /**
         * One listener per wrapper; it is moved from the old delegate to the new one whenever the
         * model is swapped.
         */
        private ListDataListener listDataListener;
        /**
         * True only while setSelectedItem passes a value to the delegate.
         */
        private boolean selectingItem = false;

        public Wrapping_list_model(ComboBoxModel aModel)
        {
            // The delegate is still null, so setModel skips the selection transfer on this first
            // call; the argument must not be null.
            setModel(aModel);
        }

        /**
         * An interval of -1 to -1 tells listeners that the whole list may have changed.
         */
        public void updateOnFilterContentChanged()
        {
            this.fireContentsChanged(this, -1, -1);
        }

        public void setModel(ComboBoxModel aModel)
        {
            ComboBoxModel model = getModel();
            if (model != null)
            {
                Object oldSelectedItem = model.getSelectedItem();
                model.removeListDataListener(getListDataListener());
                // The new model must not be null, as its class is read here and a listener is
                // added to it.
                boolean modelClassChanged = model.getClass() != aModel.getClass();
                // Switching from an autocompletion model to the model it wraps is not treated as a
                // class change, so no selection is transferred.
                boolean autoCompletionWrap =
                    (
                        (model instanceof Swing_combobox_autocomplete.AutoCompletionComboBoxDataModel)
                            && ((Swing_combobox_autocomplete.AutoCompletionComboBoxDataModel) model).get_delegate() == aModel
                    );
                // Class changed, transfer selection
                if ((modelClassChanged) && (!autoCompletionWrap))
                {
                    // The selection is transferred only when the model class changes; a model of
                    // the same class keeps its own selection.
                    transfer_selection_with(oldSelectedItem, aModel);
                }
            }
            this.delegate = aModel;
            this.delegate.addListDataListener(getListDataListener());
            // Announces a whole-list change and flushes the filter line so the filtered output is
            // computed again for the new model.
            fireContentsChanged(this, -1, -1);
            if (Swing_combobox.this.getFilters() != null)
            {
                Swing_combobox.this.getFilters().flush();
            }
        }

        /**
         * If 1) an item is selected in an concrete model, 2) we switch the
         * repaint to an other concrete model, we should set the selected item
         * to this model before rendering the actual JComboBox. This is done by
         * calling this methods within the list model switching steps.
         */
        private void transfer_selection_with(Object selected, ComboBoxModel newModel)
        {
            // Example: with "Merlot" selected and a new model holding "Merlot" at index 3, that
            // element is selected; if no element is equal, the new model's selection is cleared.
            // Nothing happens when nothing was selected or the new model already selects an equal
            // item.
            if (selected == null)
            {
                return;
            }
            if (selected.equals(newModel.getSelectedItem()))
            {
                return;
            }
            // search the object for equality
            for (int i = 0; i < newModel.getSize(); i++)
            {
                if (selected.equals(newModel.getElementAt(i)))
                {
                    newModel.setSelectedItem(selected);
                    return;
                }
            }
            // nothing found, reset
            newModel.setSelectedItem(null);
        }

        /**
         * Mutators are forwarded only to a mutable delegate; with an immutable one they are
         * silently ignored.
         */
        @Override
        public void addElement(Object obj)
        {
            if (getModel() instanceof MutableComboBoxModel)
            {
                getMutexModel().addElement(obj);
            }
        }

        @Override
        public void insertElementAt(Object obj, int index)
        {
            if (getModel() instanceof MutableComboBoxModel)
            {
                getMutexModel().insertElementAt(obj, index);
            }
        }

        @Override
        public void removeElement(Object obj)
        {
            if (getModel() instanceof MutableComboBoxModel)
            {
                getMutexModel().removeElement(obj);
            }
        }

        @Override
        public void removeElementAt(int index)
        {
            if (getModel() instanceof MutableComboBoxModel)
            {
                getMutexModel().removeElementAt(index);
            }
        }

        /**
         * Unlike the mutators above, this throws when the delegate cannot be changed.
         */
        public MutableComboBoxModel getMutexModel()
        {
            if (!(getModel() instanceof MutableComboBoxModel))
            {
                throw new RuntimeException("Cannot use this method with a non-Mutable data model.");
            }
            return (MutableComboBoxModel) getModel();
        }

        private ListDataListener getListDataListener()
        {
            if (listDataListener == null)
            {
                listDataListener = createListDataListener();
            }
            return listDataListener;
        }

        /**
         * Every change of the delegate, including selection changes, is reported as a whole-list
         * change: through a filter flush when filters exist, otherwise as a contents change on
         * this wrapper.
         */
        private ListDataListener createListDataListener()
        {
            return new ListDataListener()
            {

                @Override
                public void intervalAdded(ListDataEvent e)
                {
                    contentsChanged(e);
                }

                @Override
                public void intervalRemoved(ListDataEvent e)
                {
                    contentsChanged(e);
                }

                @Override
                public void contentsChanged(ListDataEvent e)
                {
                    if (Swing_combobox.this.getFilters() != null)
                    {
                        Swing_combobox.this.getFilters().flush();
                    } else
                    {
                        Wrapping_list_model.this.fireContentsChanged(this, -1, -1);
                    }
                }
            };
        }

        public ComboBoxModel<E> getModel()
        {
            return delegate;
        }

        /**
         * With a filter line the size is the number of rows the filters let through; any exception
         * is logged and the list is reported empty.
         */
        @Override
        public int getSize()
        {
            try
            {
                return (Swing_combobox.this.getFilters() != null)
                    ? Swing_combobox.this.getFilters().getOutputSize()
                    : delegate.getSize();
            } catch (Exception ex)
            {
                Assert.debug(ex);
                return 0;
            }
        }

        @Override
        public E getElementAt(int index)
        {

            // Indexes outside the filtered view give null instead of an exception: with 3 visible
            // rows, index 3 gives null.
            if ((index < 0) || (index >= getSize()))
            {
                return null;
            } else
            {
                // View indexes are mapped to model indexes before the delegate is asked.
                int modelIndex = Swing_combobox.this.convertIndexToModel(index);
                return getModel().getElementAt(modelIndex);
            }
        }

        /**
         * The wrapper keeps no selection of its own; the delegate's selection is returned.
         */
        @Override
        public Object getSelectedItem()
        {
            return getModel().getSelectedItem();
        }

        public boolean isSelectingItem()
        {
            return selectingItem;
        }

        @Override
        public void setSelectedItem(Object anObject)
        {
            // The flag lets isSelectingItem report a selection that this wrapper is passing on.
            selectingItem = true;
            getModel().setSelectedItem(anObject);
            selectingItem = false;
        }
    }

    /**
     * Popup listener holding the combo box it serves; static, so it has no implicit reference to
     * an outer instance.
     */
    private static class EventHandler implements PopupMenuListener
    {

        Swing_combobox combo;

        EventHandler(Swing_combobox combo)
        {
            this.combo = combo;
        }

        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e)
        {
            // invokeLater postpones the revalidation until after the popup has been made visible.
            SwingUtilities.invokeLater(() ->
            {
                Swing.revalidate_component(combo.getPopupList());
            });
        }

        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
        {
        }

        @Override
        public void popupMenuCanceled(PopupMenuEvent e)
        {
        }

    }

    /**
     * Listener attached to data loaders by startLoading; every callback is empty.
     */
    private class DataLoadNotifier implements Swing_progress_event_listener
    {

        @Override
        public void on_start_progress(Progress_event_object eo)
        {
        }

        @Override
        public void on_stop_progress(Progress_event_object eo)
        {
        }

        @Override
        public void on_progress_increment(Progress_event_object eo)
        {
        }

        @Override
        public void on_progress_extent(Progress_event_object eo)
        {
        }

        @Override
        public void on_progress_end(Progress_event_object eo)
        {
        }

    }

    public void paint(Graphics g)
    {
        // The editor background is adjusted before painting so the editor is drawn in its new
        // colour in the same pass.
        renderCorrectlyHighlightedEditorField(this);
        // this will cause the delegates to be correctly inserted
        ps.paint((Graphics2D) g, this, getWidth(), getHeight());
        // Corner dots and the focus rectangle are drawn after the painter chain, so they lie on
        // top of the combo box content.
        renderSoftCornersForWindows7(g, this);
        // add the focusRect for the custom textfield.
        renderFocusRectforWindows(g, this);
    }
    /**
     * renders the actual text correctly if the lafis DefaultWindowsLookAndFeel (Versions)
     * @param comboBox
     */
    private static void renderCorrectlyHighlightedEditorField(JComboBox comboBox)
    {
        // With the default Windows look and feel the editor takes the combo box background and is
        // made opaque; this runs on every paint.
        if ((SystemUtil.isDefaultWindowsLookAndFeel()) && (comboBox.getEditor() != null))
        {
            comboBox.getEditor().getEditorComponent().setBackground(comboBox.getBackground());
	    if (comboBox.getEditor().getEditorComponent() instanceof JComponent)
	    {
	    	((JComponent)(comboBox.getEditor().getEditorComponent())).setOpaque(true);
	    }
        }
    }

    /**
     * renders soft coloured edges for the edit field using the parent's bg colour
     * @param g
     * @param comboBox
     */
    private static void renderSoftCornersForWindows7(Graphics g, JComboBox comboBox)
    {
        // Only on Windows 7 without the classic theme; the parent must exist, which holds while
        // the component is being painted in a hierarchy.
        if (((!SystemUtil.isClassicWindowsTheme() && (SystemUtil.isWindows7()))))
        {
            // draw a dot in the possible corners
            // edit field
            g.setColor(comboBox.getParent().getBackground());

            // Each corner pixel is painted in the parent's background colour, softening the four
            // corners.
            g.fillRect(0, 0, 1, 1);
            g.fillRect(0, comboBox.getHeight() - 1, 1, 1);

            g.fillRect(comboBox.getWidth() - 1, 0, 1, 1);
            g.fillRect(comboBox.getWidth() - 1, comboBox.getHeight() - 1, 1, 1);

        }
    }

    private static void renderFocusRectforWindows(Graphics g, JComboBox comboBox)
    {
        // The focus rectangle is drawn only with the default Windows look and feel, while the
        // combo box owns focus, outside the classic theme and when it is not editable.
        if (!SystemUtil.isDefaultWindowsLookAndFeel())
        {
            return;
        }
        if (!comboBox.isFocusOwner())
        {
            return;
        }
        if (SystemUtil.isClassicWindowsTheme())
        {
            return; // do not render focus rect in classic mode for jcomboboxes
        }
        if (comboBox.isEditable())
        {
            return;
        }
        g.setColor(new Color(37, 160, 218));//0x25a0da
        // Width and height minus one keep the rounded outline inside the component bounds.
        g.drawRoundRect(0, 0, comboBox.getWidth() - 1, comboBox.getHeight() - 1, 3, 3);

    }
    /**
     * Holds the component painter which is a decorator for the original 
     */
    private final Paint_delegate_base<JComponent> componentPainter = new Paint_delegate_base<JComponent>()
    {

        // Calls JComboBox's paint directly, so the normal combo box drawing runs as one step of
        // the painter chain; calling this class's paint here would start the chain again.
        public void paint(Graphics2D g, JComponent jc, int paint_width, int paint_height)
        {
            // install this component into the painter chain -> delegate
            Swing_combobox.super.paint(g);
        }

        // Empty, as all drawing happens in paint.
        public void doPaint(Graphics2D g, JComponent jc, int width, int height)
        {
        }
    };

    /**
     * The painter support can place this delegate in its chain to draw the combo box itself.
     */
    public Paint_delegate_base<JComponent> getComponentPainter()
    {
        return componentPainter;
    }

    // Painter Support
    public void setPainters(Map<Integer, List<Paint_delegate_base>> map)
    {
        // Each painter support method delegates to the instance created in init.
        ps.setPainters(map);
    }

    public List<Paint_delegate_base> getPainters()
    {
        return ps.getPainters();
    }

    /**
     * Sets the component transparency for this combobox instance.
     *
     * @param transparency
     */
    public void setComponentTransparency(float transparency)
    {
        // Delegates to the painter support, which applies the transparency when painting.
        ps.setComponentTransparency(transparency);
    }

    public void setPainter(Integer order, Paint_delegate_base painter)
    {
        ps.setPainter(order, painter);
    }

    /**
     * Registers the combo box UI add-on when the class is loaded, before any instance asks the
     * registry for its UI in updateUI.
     */
    static
    {
        Swing_laf_addon_registry.put_addon(new Swing_combobox_ui_addon());
    }
}
