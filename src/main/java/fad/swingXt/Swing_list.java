/*
 * Shows a list whose JList model is a wrapper that runs the caller's model through a Filterline,
 * so filters and a sorter decide which rows appear and in what order. View and model indexes are
 * mapped through that Filterline. Cells are drawn by a delegating renderer that calls the caller's
 * renderer and then applies a highlighter line, such as alternate-row colours. A lazily built
 * ListAdapter is shared by actions, rollover, tooltips, the check list manager and the filters.
 * When the list is added to a container it binds through DefaultBindingSupport and may start
 * loading a Data_model; model events become selection updates, a filter flush and events re-fired
 * in view indexes.
 */
package fad.swingXt;

import fad.swingXt.action.AbstractActionController;
import fad.swingXt.action.ActionFace;
import fad.swingXt.action.ActionStateListener;
import fad.swingXt.action.Action_controller;
import fad.swingXt.binding.Binding;
import fad.swingXt.binding.BindingContext;
import fad.swingXt.binding.BindingSupport;
import fad.swingXt.binding.DefaultBindingSupport;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Meta_data;
import fad.swingXt.event.Progress_event_listener;
import fad.swingXt.event.Progress_event_object;
import fad.swingXt.filter.AbstractRolloverController;
import fad.swingXt.filter.Component_adapter;
import fad.swingXt.filter.Filter;
import fad.swingXt.filter.Filterable;
import fad.swingXt.filter.Filterline;
import fad.swingXt.filter.Filters_listener;
import fad.swingXt.filter.RolloverHandler;
import fad.swingXt.filter.Selection_handler;
import fad.swingXt.highlighter.AlternateRowHighlighter;
import fad.swingXt.highlighter.Highlighter;
import fad.swingXt.highlighter.HighlighterLine;
import fad.swingXt.node.NodeManager;
import fad.swingXt.node.UI_node;
import fad.swingXt.renderer.ListRendererAdapter;
import fad.swingXt.renderer.RendererController;

import fusion.lang.Strings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.UIResource;

/**
 * Actions, binding and filtering are not implemented here but passed on to the component adapter,
 * the binding support object and the Filterline.
 */
public class Swing_list extends JList implements BindingSupport, Filterable, Action_controller
{
  public static final String DOUBLECLICK_ACTION_COMMAND = "cmd_open";
  /**
   * Selection background last requested by callers. This field has no initializer, so a value
   * stored by the overridden setter while the JList super constructor runs is kept, and init's
   * setSelectionEnabled(true) then applies it.
   */
  private Color orgSelBackground;
  private Filters_listener filtersListener;
  private Filterline filters;
  /**
   * The model that JList actually holds once setFilters has run; the caller's model lives inside
   * it.
   */
  private WrappingListModel wrappingModel;
  private RendererController rendererController;
  /**
   * Default padding of 5 on each side; it is only stored and returned by the padding accessors.
   */
  private Insets padding = new Swing_insets(5, 5, 5, 5);
  private Color orgSelForeground;
  private AbstractRolloverController rolloverController;
  private boolean rolloverEnabled;
  private Selection_handler selectionHandler;
  private boolean isSelectionEnabled = true;
  private DelegatingRenderer delegatingRenderer;
  /**
   * Created on first use by getDataLoadNotifier and then reused for every later load.
   */
  public DataLoadNotifier dataLoadNotifier;
  private Component_adapter adapter;
  private HighlighterLine highlighters;
  private RolloverHandler rolloverHandler;
  private boolean alternateRowHighlighting;
  private AlternateRowHighlighter arHighlighter;
  private INCheckListManager cm;

  /**
   * Each constructor lets JList install its data first, so init's setFilters wraps that data; the
   * no-argument form wraps JList's empty model.
   */
  public Swing_list(ListModel dataModel)
  {
    super(dataModel);
    init();
  }

  public Swing_list(Object[] listData)
  {
    super(listData);
    init();
  }

  public Swing_list(Vector<?> listData)
  {
    super(listData);
    init();
  }

  public Swing_list()
  {
    init();
  }

  /**
   * The highlighter is added back only on an off-to-on change, so repeated calls with true do not
   * add it twice. initHighLighter then creates it on first use, or detaches it when the flag is
   * false.
   */
  public void setAlternateRowHighlightingEnabled(boolean isAlternating)
  {
    boolean wasAlternating = this.alternateRowHighlighting;
    this.alternateRowHighlighting = isAlternating;
    if (isAlternating && !wasAlternating && arHighlighter != null && getHighlighters() != null)
    {
      getHighlighters().addHighlighter(arHighlighter);
      repaint();
    }
    initHighLighter();
  }

  public boolean isAlternateRowHighlightingEnabled()
  {
    return alternateRowHighlighting;
  }

  /**
   * initHighLighter runs first so the highlighter exists whenever alternate rows are enabled.
   */
  public void setOddBackgroundColor(Color color)
  {
    initHighLighter();
    arHighlighter.setOddBackground(color);
  }

  public void setEvenBackgroundColor(Color color)
  {
    initHighLighter();
    arHighlighter.setEvenBackground(color);
  }

  /**
   * Four cases: disabled with no highlighter does nothing; no highlighter creates one and adds it
   * to the current line, or builds a new line holding only it; an existing one with the flag off
   * is removed and the list repainted; an existing one with the flag on is left as it is.
   */
  protected void initHighLighter()
  {
    if (!isAlternateRowHighlightingEnabled() && arHighlighter == null)
    {
      return;
    }
    if (arHighlighter == null)
    {
      arHighlighter = new AlternateRowHighlighter();
      HighlighterLine hl = getHighlighters();
      if (hl != null)
      {
        hl.addHighlighter(arHighlighter);
      }
      else
      {
        setHighlighters(new Highlighter[]{arHighlighter});
      }
    }
    else if (!isAlternateRowHighlightingEnabled())
    {
      this.highlighters.removeHighlighter(arHighlighter);
      repaint();
    }
  }


  /**
   * The controller comes from the shared adapter, which is built on first call. The action methods
   * below all forward to it.
   */
  public AbstractActionController getActionController()
  {
    return getComponentAdapter().getActionController();
  }

  /**
   * Keeps the selection handler pointed at the view selection model JList now holds, so model and
   * view selection stay linked.
   */
  public void setSelectionModel(ListSelectionModel selectionModel)
  {
    super.setSelectionModel(selectionModel);
    selection_handler().setViewSelection(getSelectionModel());
  }

  public boolean execute(String actionName, Map<Object, Object> params) throws Throwable
  {
    return getActionController().execute(actionName, params);
  }

  public boolean hasAction(String actionName)
  {
    return getActionController().hasAction(actionName);
  }

  public boolean isEnabled(String actionName)
  {
    return getActionController().isEnabled(actionName);
  }

  public void addStateListener(ActionStateListener asl)
  {
    getActionController().addStateListener(asl);
  }

  public void dispose()
  {
    getActionController().dispose();
  }

  public void removeStateListener(ActionStateListener asl)
  {
    getActionController().removeStateListener(asl);
  }

  /**
   * Replaces the whole line. A highlighter added earlier through addHighlighter, such as the
   * alternate-row one, is dropped unless it is in the array.
   */
  public void setHighlighters(Highlighter[] highlighters)
  {
    this.highlighters = new HighlighterLine(highlighters);
    repaint();
  }

  public Data_model data_model()
  {
    return getComponentAdapter().getDataModel();
  }

  /**
   * Returns the caller's unfiltered model when a filter line exists and the JList model otherwise.
   */
  public ListModel getWrappedModel()
  {
    return getFilters() != null ? wrappingModel.getModel() : //
      getModel();
  }

  /**
   * After init this is the wrapping model, so its size and element order follow the filters.
   */
  public ListModel getModel()
  {
    return super.getModel();
  }

  /**
   * Priority is the renderer controller's tooltip, then the tooltip of the node for the record
   * under the mouse, then JList's default. locationToCellCoordinates gives (0, index), with -1
   * when no cell is under the point. The index is converted to a model row before Data_model looks
   * up the record.
   */
  public String getToolTipText(MouseEvent e)
  {
    Component_adapter ad = getComponentAdapter();
    Point point = ad.locationToCellCoordinates(e.getPoint());
    int row = ad.convertRowIndexToModel(point.y);

    RendererController renderer = getRendererController();
    if (renderer != null)
    {
      String toolTip = renderer.getTooltipText();
      if (!Strings.isEmpty(toolTip))
      {
        return toolTip;
      }
    }

    if (point.y > -1)
    {
      Data_model dm = data_model();
      if (dm != null)
      {
        if (row >= 0)
        {
          UI_node node = NodeManager.getNodeForRecord(dm.getRecord(row));
          if (node != null)
          {
            return node.getToolTipText();
          }
        }
      }
    }

    return super.getToolTipText(e);
  }

  public HighlighterLine getHighlighters()
  {
    return highlighters;
  }

  /**
   * With no filter line the index passes through unchanged.
   */
  public int convertRowIndexToView(int modelIdx)
  {
    return getFilters() != null ? //
      getFilters().convertRowIndexToView(modelIdx) : //
      modelIdx;
  }

  public int convertRowIndexToModel(int viewIdx)
  {
    return getFilters() != null ? //
      getFilters().convertRowIndexToModel(viewIdx) : //
      viewIdx;
  }

  /**
   * Built on first call around whatever renderer JList holds at that moment.
   */
  public DelegatingRenderer getDelegatingRenderer()
  {
    if (delegatingRenderer == null)
    {
      delegatingRenderer = new DelegatingRenderer(super.getCellRenderer());
    }
    return delegatingRenderer;
  }

  /**
   * Does nothing when the state is unchanged, so the handler is never registered twice. A new
   * handler is made on each enable and dropped on disable.
   */
  public void setRolloverEnabled(boolean enabled)
  {
    if (enabled == isRolloverEnabled())
    {
      return;
    }
    this.rolloverEnabled = enabled;
    if (enabled)
    {
      rolloverHandler = createRolloverHandler();
      addMouseListener(rolloverHandler);
      addMouseMotionListener(rolloverHandler);
      getRolloverController().install(this);
    }
    else
    {
      removeMouseListener(rolloverHandler);
      removeMouseMotionListener(rolloverHandler);
      rolloverHandler = null;
      getRolloverController().release();
    }

  }

  private boolean isRolloverEnabled()
  {
    return rolloverEnabled;
  }

  /**
   * Once filters exist, a new model goes inside the existing wrapper, so JList keeps the same
   * wrapper and filtering stays active.
   */
  public void setModel(ListModel original_model)
  {
    if (getFilters() != null)
    {
      wrappingModel.setModel(original_model);
    }
    else
    {
      super.setModel(original_model);
    }
  }

  protected RolloverHandler createRolloverHandler()
  {
    return new RolloverHandler(getComponentAdapter());
  }

  /**
   * True when this list's filters listener is not yet registered on f. This lets setFilters tell a
   * new line apart from the current one: setFilters(getFilters()) finds the listener and only
   * flushes.
   */
  private boolean isInitialUse(Filterline f)
  {
    if (filtersListener == null)
    {
      return true;
    }
    for (Filters_listener i : f.getFilterListeners())
    {
      if (i.equals(filtersListener))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * JList always renders through the delegating renderer. The given renderer becomes its delegate,
   * and null falls back to a DefaultListCellRenderer. getDelegatingRenderer runs first, so the
   * field is set before it is passed to super.
   */
  public void setCellRenderer(ListCellRenderer cellRenderer)
  {
    getDelegatingRenderer().setDelegateRenderer(cellRenderer);
    super.setCellRenderer(delegatingRenderer);
  }

  /**
   * Keeps the controller for getRendererController and tooltips, and draws cells through a
   * ListRendererAdapter built from it.
   */
  public void setRendererController(RendererController control)
  {
    rendererController = control;
    setCellRenderer(new ListRendererAdapter(control));
  }

  public RendererController getRendererController()
  {
    return rendererController;
  }

  /**
   * One adapter per list, created on first call and shared by actions, filters, rollover and the
   * check list manager.
   */
  public Component_adapter getComponentAdapter()
  {
    if (adapter == null)
    {
      adapter = new ListAdapter(this);
    }
    return adapter;
  }

  public INCheckListManager getCheckListManager()
  {
    if (cm == null)
    {
      cm = new INCheckListManager(getComponentAdapter());
    }
    return cm;
  }

  /**
   * Selection goes first so colours stored during JList construction are applied. Alternate-row
   * highlighting then creates the highlighter line the renderer needs, setFilters wraps the model,
   * and rollover installs its mouse handler last.
   */
  private void init()
  {
    setSelectionEnabled(true);
    setAlternateRowHighlightingEnabled(true);
    setFilters(new Filterline());
    initHighLighter();
    setRolloverEnabled(true);
  }

  public void setVisibleRowCount(int visibleRowCount)
  {
    super.setVisibleRowCount(visibleRowCount);
  }

  /**
   * A stored count of 0 is reported as -1, so the size overrides treat it like an unlimited row
   * count.
   */
  public int getVisibleRowCount()
  {
    int result = super.getVisibleRowCount();
    if (result == 0)
    {
      return -1;
    }
    return result;
  }

  /**
   * For a horizontally wrapping list with unlimited rows and at least one item, the width is 0
   * while the height is that of the preferred size, so a container can make it narrower than one
   * row of items.
   */
  public Dimension getMinimumSize()
  {
    if (getVisibleRowCount() == -1 && //
      getLayoutOrientation() == JList.HORIZONTAL_WRAP && //
      getModel().getSize() > 0)
    {
      return new Dimension(0, super.getPreferredSize().height);
    }
    return super.getMinimumSize();
  }

  /**
   * Same rule as getMinimumSize; if computing the JList preferred size throws, the size becomes 0
   * by 0.
   */
  public Dimension getPreferredSize()
  {
    if (getVisibleRowCount() == -1 && //
      getLayoutOrientation() == JList.HORIZONTAL_WRAP && //
      getModel().getSize() > 0)
    {
      try
      {
        return new Dimension(0, super.getPreferredSize().height);
      }
      catch (Exception e)
      {
        return new Dimension(0, 0);
      }
    }
    return super.getPreferredSize();
  }

  /**
   * When disabled, selected cells use the normal colours and the list cannot take focus. When
   * enabled, the stored colours return. super is called so the stored colours are not overwritten.
   */
  public void setSelectionEnabled(boolean b)
  {
    isSelectionEnabled = b;
    if (b)
    {
      super.setSelectionBackground(orgSelBackground);
      super.setSelectionForeground(orgSelForeground);
      setFocusable(true);
    }
    else
    {
      super.setSelectionBackground(getBackground());
      super.setSelectionForeground(getForeground());
      setFocusable(false);
    }
  }

  public boolean isSelectionEnabled()
  {
    return isSelectionEnabled;
  }

  /**
   * The colour is always stored but shown only while selection is enabled, so a colour set while
   * disabled appears when selection is turned back on.
   */
  public void setSelectionBackground(Color selectionBackground)
  {
    orgSelBackground = selectionBackground;
    if (isSelectionEnabled)
    {
      super.setSelectionBackground(selectionBackground);
    }
  }

  public void setSelectionForeground(Color selectionForeground)
  {
    orgSelForeground = selectionForeground;
    if (isSelectionEnabled)
    {
      super.setSelectionForeground(selectionForeground);
    }
  }

  /**
   * Unlike convertRowIndexToModel there is no null check here; setFilters never leaves the line
   * null.
   */
  public int convertIndexToModel(int index)
  {
    return getFilters().convertRowIndexToModel(index);
  }

  public int convertIndexToView(int index)
  {
    return getFilters().convertRowIndexToView(index);
  }

  /**
   * Acts only when the list is the view of a scroll pane's viewport. Only a missing border or one
   * from the look and feel (UIResource) is replaced with the INList.scrollPaneBorder default, so a
   * border set by the application stays.
   */
  protected void configureEnclosingScrollPane()
  {
    Container p = getParent();

    if (p instanceof JViewport)
    {
      Container gp = p.getParent();
      if (gp instanceof JScrollPane)
      {
        JScrollPane scrollPane = (JScrollPane) gp;
        JViewport vp = scrollPane.getViewport();

        if (vp != null && vp.getView() == this)
        {
          Border border = scrollPane.getBorder();

          if (border == null || border instanceof UIResource)
          {
            scrollPane.setBorder(UIManager.getBorder("INList.scrollPaneBorder"));
          }
        }
      }
    }
  }

  public Insets getCellPadding()
  {
    return padding;
  }

  public void setCellPadding(Insets padding)
  {
    this.padding = padding;
  }

  /**
   * EventListenerList stores (class, listener) pairs, so the loop steps back two at a time. One
   * event is built lazily for all listeners; it carries the adapter's open command instead of the
   * incoming command, plus the original time and modifiers.
   */
  protected void fireActionPerformed(ActionEvent event)
  {
    Object[] listeners = this.listenerList.getListenerList();
    ActionEvent newEvent = null;
    for (int i = listeners.length - 2; i >= 0; i -= 2)
    {
      if (listeners[i] == ActionListener.class) //
      {
        if (newEvent == null)
        {
          newEvent = //
            new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getComponentAdapter().getOpenActionCommand(), event.getWhen(),//
              event.getModifiers());//
        }
        ((ActionListener) listeners[i + 1]).actionPerformed(newEvent);
      } //
    }
  }

  /**
   * Initialized after the JList constructor returns, so binding calls work only once construction
   * has finished.
   */
  private DefaultBindingSupport bs = new DefaultBindingSupport(this);

  /**
   * Each time the list becomes displayable it binds. If the wrapped model is a Data_model, its
   * listeners are installed and loading may start.
   */
  public void addNotify()
  {
    super.addNotify();
    getBindingSupport().bind();
    Data_model dm = data_model();
    if (dm != null)
    {
      dm.install_listeners();
      startLoading(dm);
    }
  }

  private void startLoading(Data_model dm)
  {
    if (dm.hasLoadingSupport())
    {
      // The progress listener is registered before the start check, so a load that is already
      // running also reports to this list.
      dm.current_loader().addProgressListener(getDataLoadNotifier());
      boolean alreadyLoading = dm.current_loader().is_loading();
      boolean alreadyLoaded = dm.current_loader().isLoaded();
      boolean doLoad = dm.current_loader().shouldReload();
      // Loading starts only when the loader is idle and either has not loaded yet or asks for a reload.
      if (!alreadyLoading && (!alreadyLoaded || doLoad))
      {
        dm.current_loader().start_loading(dm);
      }
    }
  }

  private DataLoadNotifier getDataLoadNotifier()
  {
    if (dataLoadNotifier == null)
    {
      dataLoadNotifier = new DataLoadNotifier();
    }
    return dataLoadNotifier;
  }

  /**
   * Binding is undone after JList releases its native resources.
   */
  public void removeNotify()
  {
    super.removeNotify();
    getBindingSupport().unbind();
  }

  public void unbind()
  {
    getBindingSupport().unbind();
  }

  private DefaultBindingSupport getBindingSupport()
  {
    return bs;
  }

  public void setBindingPath(String path, Object formId)
  {
    getBindingSupport().setBindingPath(path, formId);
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

  public void setDoubleClickActionCommand(String cmd)
  {
    getComponentAdapter().setDoubleClickActionCommand(cmd);
  }

  /**
   * Created on first use; rollover install and release both go through this one instance.
   */
  protected AbstractRolloverController getRolloverController()
  {
    if (rolloverController == null)
    {
      rolloverController = new ListRolloverController<Swing_list>();
    }
    return rolloverController;
  }


  /**
   * Looks for a renderer controller as the delegate of the delegating renderer. If one is found,
   * it renders the hovered row as focused and unselected so the renderer can react, then returns
   * the controller; otherwise it returns null. The row is a view index, so the value comes from
   * the wrapping model. locationToIndex gives -1 on an empty list, which skips rendering.
   */
  private class ListRolloverController<T extends Swing_list> extends AbstractRolloverController<T>
  {
    protected RendererController getRendererController(Point rolloverPos)
    {
      ListCellRenderer renderer = ((Swing_list) getComponent()).getDelegatingRenderer().getDelegateRenderer();
      RendererController ret = null;
      if (renderer instanceof RendererController)
      {
        ret = (RendererController) renderer;
      }
      if (ret != null)
      {
        // renderer should be smart and change something when getfocus
        int row = Swing_list.this.locationToIndex(rolloverPos);
        Point cell = new Point(0, row);
        if (cell.y != -1)
        {
          Object itemValue = ((Swing_list) getComponent()).getModel().getElementAt(cell.y);
          renderer.getListCellRendererComponent((JList) getComponent(), itemValue, cell.y, false, true);
        }
      }
      return ret;
    }
  }


  /**
   * After the delegate builds the component, the current row (column 0) is written to the shared
   * adapter and the highlighter line is applied with it. Highlighters can therefore read the cell
   * position, and isSelected on the adapter reflects this row. The highlighter line must already
   * exist; init creates it.
   */
  private class DelegatingRenderer implements ListCellRenderer
  {
    private ListCellRenderer delegate;
    private Component comp;

    public DelegatingRenderer(ListCellRenderer delegate)
    {
      setDelegateRenderer(delegate);
    }

    public void setDelegateRenderer(ListCellRenderer r)
    {
      if (r == null)
      {
        r = new DefaultListCellRenderer();
      }
      delegate = r;
    }

    public ListCellRenderer getDelegateRenderer()
    {
      return delegate;
    }

    public Component getListCellRendererComponent(JList list, Object value, int row, boolean isSel, boolean cellHasFocus)
    {
      comp = delegate.getListCellRendererComponent(list, value, row, isSel, cellHasFocus);
      // remember current rendered cell coordinates
      Component_adapter ad = getComponentAdapter();
      ad.row = row;
      ad.col = 0;
      return highlighters.apply(comp, ad);
    }
  }

  /**
   * Presents the list to the adapter framework as a table with one column: column indexes are
   * unchanged and cell points are (0, row). Row counts and values come from the wrapped,
   * unfiltered model, so its row indexes are model indexes.
   */
  private static class ListAdapter extends Component_adapter
  {
    private Swing_list list;

    public ListAdapter(Swing_list list)
    {
      super(list);
      this.list = list;
    }

    public INCheckListManager getCheckListManager()
    {
      return getList().getCheckListManager();
    }

    public RendererController getRendererController(int row, int col)
    {
      ListCellRenderer rc = list.getDelegatingRenderer().getDelegateRenderer();
      if (rc instanceof RendererController)
      {
        return (RendererController) rc;
      }
      return null;
    }

    public Swing_list getList()
    {
      return list;
    }

    public int convertColIndexToModel(int column)
    {
      return column;
    }

    public Data_model getDataModel()
    {
      if (getList().getWrappedModel() instanceof Data_model)
      {
        return ((Data_model) getList().getWrappedModel());
      }
      return null;
    }

    public Filterline getFilters()
    {
      return getList().getFilters();
    }

    public int getColumnCount()
    {
      return 1;
    }

    public String getColumnName(int column)
    {
      return "Column_" + column;
    }

    public int getRowCount()
    {
      return getList().getWrappedModel().getSize();
    }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
      return getList().getWrappedModel().getElementAt(rowIndex);
    }

    /**
     * Needs a Data_model. It reads the record's value for the field of the given column, and
     * returns null when that column has no field name or the field has no metadata.
     */
    public Object getFilterValueAt(int rowIndex, int columnIndex)
    {
      Data_model.Record record = getDataModel().getRecord(rowIndex);
      String fieldName = getDataModel().getFieldName(columnIndex);
      if (fieldName == null)
      {
        return null;
      }
      Meta_data md = //
        getDataModel().getMetaData(fieldName);
      if (md == null)
      {
        return null;
      }
      return record.getValue(md);
    }

    /**
     * row is the value the delegating renderer last stored, a view index, so this answer is
     * meaningful while a cell is being rendered.
     */
    public boolean isSelected()
    {
      return getList().isSelectionEnabled() && getList().isSelectedIndex(row);
    }

    public Point locationToCellCoordinates(Point loc)
    {
      int row = getList().locationToIndex(loc);
      return new Point(0, row);
    }

    public Class getColumnClass(int idx)
    {
      return Object.class;
    }

    /**
     * The column is ignored; the bounds are those of the single row.
     */
    public Rectangle getCellBounds(int row, int col)
    {
      return getList().getCellBounds(row, row);
    }

    /**
     * Returns a fresh snapshot of the rows selected at call time.
     */
    public List<UI_node> getSelectedNodes()
    {
      return new ListToSelectedNodes((Swing_list) getComponent());
    }

    public void clearSelection()
    {
    }
  }


  public Filterline getFilters()
  {
    return filters;
  }

  /**
   * Built on first use with the current filters and selection model. setFilters and
   * setSelectionModel keep it up to date afterwards.
   */
  public Selection_handler selection_handler()
  {
    if (selectionHandler == null)
    {
      selectionHandler = new Selection_handler(getFilters(), getSelectionModel());
    }
    return selectionHandler;
  }

  protected Filters_listener getFiltersListener()
  {
    if (filtersListener == null)
    {
      filtersListener = createFiltersListener();
    }
    return filtersListener;
  }

  /**
   * Every change in the filter line causes a revalidate and repaint, since row count and order may
   * have changed.
   */
  protected Filters_listener createFiltersListener()
  {
    return new Filters_listener()
    {
      public void filters_changed()
      {
        onFiltersChanged();
      }
    };
  }

  public void onFiltersChanged()
  {
    revalidate();
    repaint();
  }

  /**
   * True when the line holds anything other than only its sorter. A line holding just the sorter
   * gives false; the sorter plus one filter gives true; an empty line also gives true.
   */
  private boolean containsFilters()
  {
    return getFilters() != null && //
      ! //
        (getFilters().size() == 1 && //
          getFilters().contains(//
            getFilters().getSorter()));
  }

  /**
   * Always builds a new line: the custom filters alone when only the sorter was present, otherwise
   * the old filters minus the sorter, followed by the new ones. Because the new line is fresh,
   * setFilters carries the old sorter over. Example: [sorter, A] with B added becomes [A, B] plus
   * the old sorter.
   */
  public void addFilter(Filter... customFilters)
  {
    Filterline oldFilters = getFilters();
    Filterline filters;
    if (!containsFilters())
    {
      filters = new Filterline(customFilters);
    }
    else
    {
      List<Filter> nf = new ArrayList<Filter>();
      for (Filter f : oldFilters.toArray())
      {
        if (f == oldFilters.getSorter())
        {
          continue;
        }
        nf.add(f);
      }
      for (Filter f : customFilters)
      {
        nf.add(f);
      }
      filters = new Filterline(nf.toArray(new Filter[nf.size()]));
    }
    setFilters(filters);
  }

  /**
   * A null line becomes an empty one. A new line is given the adapter and the filters listener,
   * receives the old sorter and is refreshed; the line already in use is only flushed. In both
   * cases the selection handler is given the line.
   */
  public void setFilters(Filterline filters)
  {
    Filterline old = getFilters();
    if (filters == null)
    {
      filters = new Filterline();
    }
    // Assigned before wrapping because the WrappingListModel constructor flushes getFilters() and
    // builds the selection handler from it.
    this.filters = filters;
    // The model is wrapped only once; later calls keep the same wrapper and its delegate.
    if (!(getModel() instanceof WrappingListModel))
    {
      wrappingModel = new WrappingListModel(getModel());
      super.setModel(wrappingModel);
    }
    if (filters != null)
    {
      if (isInitialUse(//
        filters))
      {
        this.filters.setComponent(getComponentAdapter());
        this.filters.register_listener(getFiltersListener());
        if (old != null)
        {
          filters.setSorter(old.getSorter());
        }
        filters.component().refresh();
      }
      else
      {
        filters.flush();
      }
      selection_handler().filters(filters);
    }
  }

  /**
   * Its size is the filter output size, and element i is the delegate's element at the model index
   * of view row i. It listens to the delegate and turns its events into selection updates and
   * view-index events.
   */
  private class WrappingListModel extends AbstractListModel
  {
    private ListModel delegate;
    /**
     * Set to true only while the flush that follows a delegate change runs.
     */
    protected boolean ignoreFilterContentChanged;
    private ListDataListener listDataListener;

    public WrappingListModel(ListModel delegate)
    {
      setModel(delegate);
    }

    /**
     * Moves the single listener from the old delegate to the new one, fires a full change (-1,
     * -1), clears the model selection and flushes the filters so mapping and selection match the
     * new data. In the constructor there is no old delegate yet.
     */
    public void setModel(ListModel delegate)
    {
      ListModel old = getModel();
      if (old != null)
      {
        old.removeListDataListener(//
          listDataListener);
      }
      this.delegate = delegate;
      this.delegate.addListDataListener(//
        getListDataListener());

      fireContentsChanged(this, -1, -1);
      Swing_list.this.selection_handler().clear_model_selection();
      Swing_list.this.getFilters().flush();
    }

    private ListDataListener getListDataListener()
    {
      if (listDataListener == null)
      {
        listDataListener = createListDataListener();
      }
      return listDataListener;
    }

    private ListDataListener createListDataListener()
    {
      return new ListDataListener()
      {
        // Added and removed intervals follow the same path as a change; their type is told apart
        // in updateModelSelection.
        public void intervalAdded(ListDataEvent e)
        {
          contentsChanged(e);
        }

        public void intervalRemoved(ListDataEvent e)
        {
          contentsChanged(e);
        }

        // The selection is updated under the handler's lock, and the unlock is in finally so an
        // exception cannot leave it locked. The flush must come before the re-fire so that view
        // indexes are computed from the new mapping.
        public void contentsChanged(ListDataEvent e)
        {
          Swing_list.this.selection_handler().lock();
          try
          {
            updateModelSelection(e);
          }
          finally
          {
            Swing_list.this.selection_handler().unlock();
          }
          ignoreFilterContentChanged = true;
          Swing_list.this.getFilters().flush();
          ignoreFilterContentChanged = false;
          refireContentsChanged(e);
        }
      };
    }

    /**
     * A single-row change is mapped to its view row; a row hidden by the filters (-1) fires
     * nothing. Example: model row 4 shown at view 2 fires (2, 2). Any other range with a valid
     * start fires 0 to getSize(), and a negative start fires (-1, -1).
     */
    private void refireContentsChanged(ListDataEvent e)
    {
      if (e.getIndex0() >= 0 && e.getIndex0() == e.getIndex1())
      {
        int vidx = Swing_list.this.convertIndexToView(e.getIndex0());
        if (vidx == -1)
        {
          return;
        }
        fireContentsChanged(this, vidx, vidx);
      }
      else if (e.getIndex0() >= 0)
      {
        fireContentsChanged(this, 0, getSize());
      }
      else
      {
        fireContentsChanged(this, -1, -1);
      }
    }

    /**
     * Event indexes here are model indexes from the delegate. An insertion may report its ends in
     * either order: index0 5 and index1 3 give min 3 and length 3. A change event with index0 -1
     * clears the model selection; other changes leave it alone.
     */
    protected void updateModelSelection(ListDataEvent e)
    {
      if (e.getType() == ListDataEvent.INTERVAL_REMOVED)
      {
        Swing_list.this.selection_handler().removeIndexInterval(e.getIndex0(), e.getIndex1());
      }
      else if (e.getType() == ListDataEvent.INTERVAL_ADDED)
      {
        int min = Math.min(e.getIndex0(), e.getIndex1());
        int length = Math.max(e.getIndex0(), e.getIndex1()) - min + 1;
        Swing_list.this.selection_handler().insertIndexInterval(min, length, true);
      }
      else if (e.getIndex0() == -1)
      {
        Swing_list.this.selection_handler().clear_model_selection();
      }
    }

    public ListModel getModel()
    {
      return delegate;
    }

    public int getSize()
    {
      return Swing_list.this.getFilters().getOutputSize();
    }

    public Object getElementAt(int index)
    {
      return getModel().getElementAt(Swing_list.this.convertIndexToModel(index));
    }
  }

  /**
   * On load start it records the window that holds the list; the other callbacks do nothing.
   */
  public class DataLoadNotifier implements Progress_event_listener
  {
    Window w;

    public void on_progress_increment(Progress_event_object evt)
    {
    }

    public void on_start_progress(Progress_event_object evt)
    {
      w = SwingUtilities.getWindowAncestor(Swing_list.this);
    }

    public void on_progress_extent(Progress_event_object evt)
    {
    }

    public void on_stop_progress(Progress_event_object evt)
    {
    }

    public void on_progress_end(Progress_event_object evt)
    {
    }
  }


  /**
   * Captures the selected view rows once, at construction. When the check list manager is enabled
   * its rows replace the JList selection. With selection disabled rows stay null and size is 0.
   * get converts each view row to a model row and looks up the node for that record, returning
   * null when there is no Data_model.
   */
  private static class ListToSelectedNodes extends AbstractList<UI_node>
  {
    private final Swing_list list;
    private final Data_model model;
    private int[] rows;

    ListToSelectedNodes(Swing_list list)
    {
      this.list = list;
      this.model = list.getComponentAdapter().getDataModel();
      if (list.isSelectionEnabled())
      {
        rows = list.getSelectedIndices();
        if (list.getCheckListManager().isEnabled())
        {
          rows = list.getCheckListManager().getSelectedRows();
        }
      }
    }

    public UI_node get(int index)
    {
      if (model != null)
      {
        int row = rows[index];
        row = list.convertRowIndexToModel(row);
        Data_model.Record rec = model.getRecord(row);
        return NodeManager.getInstance().getNode(rec);
      }
      return null;
    }

    public int size()
    {
      if (rows != null)
      {
        return rows.length;
      }
      return 0;
    }
  }

  /**
   * Forwarded to the shared adapter's action controller, like the other action methods.
   */
  public ActionFace getFace(String name)
  {
    return getActionController().getFace(name);
  }
}
