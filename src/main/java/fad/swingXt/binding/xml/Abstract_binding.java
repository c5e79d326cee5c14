/*
 * Keeps a Swing component in step with one path-addressed element of a managed document. pull
 * copies the element text and its type, comment and complete attributes into the component and
 * restyles it as read-only, complete or incomplete; push writes the component value back into the
 * model document and flags it modified; autosubmit then sends modified values on. A nested Handler
 * listens to both the document and the component: document transforms trigger pull, while user
 * events go through pushAndSubmit. Subclasses supply setComponentValue and getComponentValue and
 * may override encode and decode. The pushing, pulling and eventInProgress flags keep push, pull
 * and handler entries from re-entering each other.
 */
package fad.swingXt.binding.xml;

import fad.lang.Types;
import fad.swingXt.INDirectoryChooserPane;
import fad.swingXt.Swing_date_picker;
import fad.swingXt.Swing_file_chooser;
import fad.swingXt.binding.Binding;
import fad.swingXt.decorator.AbstractPathPaintDelegate;
import fad.swingXt.decorator.ComponentPainterSupport;
import fad.swingXt.decorator.Paint_delegate_base;
import fad.swingXt.decorator.Painter_support;
import fad.swingXt.decorator.Rectangle_painter;
import fad.util.Assert;
import fad.util.Stopwatch;
import fad.util.StringUtil;
import fad.util.SystemUtil;

import fusion.lang.Strings;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EventObject;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.plaf.ColorUIResource;
import javax.swing.text.JTextComponent;

import managed_data.Abstract_document;
import managed_data.Managed_document;
import managed_data.Managed_transform_listener_swing;
import managed_data.Managed_ui_document;

import ixrerix.XML_element;
import ixrerix.XML_node;

public abstract class Abstract_binding extends Types implements Binding {

  /**
   * Set by the Handler's push and autosubmit wrappers, so a listener fired while one of them runs
   * does not start another.
   */
  private boolean eventInProgress = false;
  public static final String TYPE_MANDATORY = "mandatory";
  public static final String TYPE_OPTIONAL = "optional";
  public static final String TYPE_READONLY = "readonly";
  public static final Color INCOMPLETE_COLOR = new ColorUIResource(255, 200, 120);

  protected java.beans.PropertyChangeSupport pcs;
  /**
   * Last value known to the model, refreshed by push from the value history or the encoded path
   * value; hasValueChanged compares against it.
   */
  protected Object modelValue;

  /**
   * Restored by setCompleteColor and used as the background of read-only non-text components;
   * base_color() falls back to white when it is null.
   */
  protected Color base_color = new ColorUIResource(0xff, 0xff, 0xff);
  protected boolean base_opaque = true;

  private JComponent component;
  private String comment;

  /**
   * When a data is "pushed" to the managed_document, the
   * binding that set the data keeps track of it to avoid to reset its own
   * value.
   */
  private static Abstract_binding pushSource;
  private boolean cdata = false;
  private Handler handler;
  private Object target;
  private XML_element node;
  /**
   * While true, pull returns false at once, so the element is not copied back over the value being
   * written.
   */
  protected boolean pushing = false;
  /**
   * While true, push refuses to run and evaluateType keeps the completeness computed by pull.
   */
  private boolean pulling = false;

  /**
   * indicates if the value of the bound component has been pushed but not
   * yet submitted
   */
  protected boolean modified = false;
  private String type;
  private boolean complete = false;

  private String path;
  private boolean isEnabled = true;
  private boolean dataChanged = false;

  protected java.util.EventObject lastEvent;
  /**
   * Read from the "binding-mode" client property at the end of construction; "pull" in any case
   * makes pull skip copying the element text into the component.
   */
  private final String bindingMode;
  /**
   * Static, shared by all bindings: set by the global mouse listener below, and cleared by key
   * releases and by interactive pushAndSubmit; focusLost reads it.
   */
  private static boolean mouseClicked = false;

  static {
    // Registered once at class load and sees mouse events from every window, not just this
    // component.
    Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
      if (event instanceof MouseEvent && ((MouseEvent) event).getClickCount() >= 1) {
        mouseClicked = true;
      }
    }, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
  }

  /**
   * Order matters: the target is set first so the handler is installed on the document, and the
   * path before setComponent, because in IDE mode the tooltip uses it. Subclass overrides of
   * setComponent and initialize run here, before the subclass's own field initializers and before
   * bindingMode is assigned.
   */
  protected Abstract_binding(final JComponent component, final Object target, final String path) {
    setTarget(target);
    setPath(path);
    setComponent(component);
    initialize();
    bindingMode = StringUtil.toString(component.getClientProperty("binding-mode"));
  }

  protected boolean isTextualBinding() {
    return getComponent() instanceof JTextComponent;
  }

  protected void initialize() {
    pcs = new java.beans.PropertyChangeSupport(this);
  }

  public boolean isPullMode() {
    return bindingMode.equalsIgnoreCase("pull");
  }

  public boolean isEnabled() {
    return isEnabled;
  }

  public Object getModelValue() {
    return modelValue;
  }

  public boolean matchPath(final String path) {
    return getPath().equals(path);
  }

  /**
   * Re-enabling with a pending data change re-resolves the element. While disabled, push returns
   * false.
   */
  public void setEnabled(final boolean b) {
    isEnabled = b;
    if (isEnabled && dataChanged) {
      updateXmlNode();
      dataChanged = false;
    }
  }

  public void setPath(final String path) {
    this.path = path;
  }

  /**
   * Only Managed_ui_document targets are looked up. Any exception is only logged, and the node
   * keeps its old value. A null lookup clears the node, so pull then returns false and push takes
   * the no-node branch.
   */
  protected void updateXmlNode() {
    try {
      final Object targetObject = target();
      if (targetObject instanceof Managed_ui_document) {
        final Managed_document mnDocument = ((Managed_ui_document) targetObject).getMNDocument();
        setXmlNode(mnDocument.xpath_elem(getPath()));
      }
    } catch (Exception e) {
      Assert.debug(e);
    }
  }

  public String getPath() {
    return path;
  }

  protected void setComplete(final Boolean b) {
    complete = b;
  }

  protected boolean isPulling() {
    return pulling;
  }

  protected boolean isPushing() {
    return pushing;
  }

  public void setComment(final String comment) {
    // An empty comment is stored as null, so getComment returns null for a missing comment and for
    // a blank one alike.
    if ("".equals(comment)) {
      this.comment = null;
    } else {
      this.comment = comment;
    }
  }

  public String getComment() {
    return comment;
  }

  protected void transferValue(final XML_element xml_element) {
    // The element text passes through encode, which returns it unchanged by default, before the
    // subclass puts it into the component.
    setComponentValue(encode(xml_element.text()));
  }

  /**
   * Pull data from the xml document into the target component.
   */
  public boolean pull() {
    // The elapsed time is logged as a warning only when the stopwatch reports the pull as slow.
    final Stopwatch stopwatch = Stopwatch.emplace_started();
    try {
      if (isPushing()) {
        return false;
      }
      pulling = true;
      // The element is looked up again on every pull, because a document transform may have
      // replaced it.
      updateXmlNode();
      final XML_element xmlNode = getXmlNode();
      if (xmlNode == null) {
        return false;
      }
      // Skipped when this binding made the latest push, since the component already shows that
      // value, and in pull mode.
      if (pushSource != this && !isPullMode()) {
        transferValue(xmlNode);
      }
      setType(xmlNode.attr_val("type"));
      setComment(xmlNode.attr_val("comment"));
      boolean completeFlag;

      // A complete attribute of "unacceptable" (any case) gives false, an empty one gives true,
      // and any other value goes through bool.
      if (xmlNode.attr_val("complete").equalsIgnoreCase("unacceptable")) {
        completeFlag = false;
      } else {
        final String completeAttr = xmlNode.attr_val("complete");
        if (Strings.isEmpty(completeAttr)) {
          completeFlag = true;
        } else {
          completeFlag = bool(completeAttr);
        }
      }
      if (target() instanceof Managed_ui_document) {
        final Managed_ui_document managed_ui_document = ((Managed_ui_document) target());

        final String incompleteInfo = managed_ui_document.getMNDocument().getIncompleteInfo(getPath());

        // Document-level incomplete info overrides the attribute. A non-readonly field becomes
        // mandatory and is judged by its current value: a value of "" fails checkRequired and is
        // incomplete, while "abc" counts as complete. The info replaces the comment.
        if (incompleteInfo != null) {
          completeFlag = false;
          if (!getType().equals(TYPE_READONLY)) {
            setType(TYPE_MANDATORY);
            completeFlag = !checkRequired(decode(getComponentValue()));
          }
          setComment(incompleteInfo);
        }
        setComplete(completeFlag);
        final Managed_document mnDocument = managed_ui_document.getMNDocument();
        // The field is read-only when its type says so or when the whole document is read-only. It
        // is then disabled and marked with the "readonly" client property, which the else branch
        // checks.
        if (getType().equals(TYPE_READONLY) || mnDocument.isReadOnly()) {
          setCompleteColor();
          getComponent().setEnabled(false);
          getComponent().putClientProperty("readonly", Boolean.TRUE);
          if (getComponent() instanceof JTextField) {
            // The background falls back from TextField.inactiveBackground to
            // TextField.disabledBackground to Panel.background. The disabled text color is set
            // only when one of the foreground keys exists.
            Color color = UIManager.getColor("TextField.inactiveBackground");
            if (color == null)
              color = UIManager.getColor("TextField.disabledBackground");
            if (color == null)
              color = UIManager.getColor("Panel.background");
            getComponent().setBackground(color);
            color = UIManager.getColor("TextField.inactiveForeground");
            if (color == null)
              color = UIManager.getColor("TextField.disabledForeground");
            if (color != null)
              ((JTextComponent) getComponent()).setDisabledTextColor(color);
          } else {
            getComponent().setBackground(base_color());
          }
        } else {
          // Re-enables only components once marked read-only here; the marker itself is left in
          // place.
          if (getComponent().getClientProperty("readonly") != null)
            getComponent().setEnabled(true);
          // During a pull this only recolors, keeping the completeness set above.
          evaluateType();
        }
      }
    } finally {
      // Runs on every exit path, including the early false returns, so the flags never stay set.
      pushSource = null;
      pulling = false;
      if (stopwatch.is_slow()) {
        SystemUtil.logger.warning("Abstract_binding::pull" + stopwatch);
      }
    }
    return true;
  }

  public boolean isReadOnly() {
    return getType().equals(TYPE_READONLY);
  }

  /**
   * Outside a pull, completeness is recomputed from the decoded component value. A
   * "useBindingIncompleteColor" client property that is present but false turns the coloring off,
   * leaving only the flag.
   */
  protected void evaluateType() {
    if (!isPulling()) {
      setComplete(!checkRequired(decode(getComponentValue())));
    }
    final String clientProperty = (String) getComponent().getClientProperty("useBindingIncompleteColor");
    if (clientProperty != null && !bool(clientProperty)) {
      return;
    }
    if (isComplete()) {
      setCompleteColor();
    } else {
      setIncompleteColor();
    }
  }

  /**
   * Stretches the painter over the whole component and draws an uncached, non-antialiased 1-pixel
   * outline in the danger colors.
   */
  protected Rectangle_painter<JComponent> configure_outline_layer(final Rectangle_painter<JComponent> rectangle_painter) {
    rectangle_painter.setHorizontalStretch(true);

    rectangle_painter.setVerticalStretch(true);

    rectangle_painter.setCachingEnabled(false);

    rectangle_painter.setBorderPaint(DANGER_TEXT_FIELD_BORDER_COLOR);

    rectangle_painter.setFill(DANGER_TEXT_FIELD_BACKGROUND);

    rectangle_painter.setBorderWidth(1f);

    rectangle_painter.setAntiAliasing(Paint_delegate_base.AntiAliasing.OFF);

    rectangle_painter.setStyle(AbstractPathPaintDelegate.Style.OUTLINE);

    return rectangle_painter;
  }

  /**
   * Returns a new painter on each call, so each incomplete marking installs a separate instance.
   */
  protected Rectangle_painter<JComponent> create_outline_layer() {
    return new Rectangle_painter<JComponent>() {
    };
  }

  public static Color DANGER_TEXT_FIELD_BACKGROUND = new Color(255, 204, 204);
  public static Color DANGER_TEXT_FIELD_BORDER_COLOR = new Color(217, 68, 58);
  public static String INCOMPLETE_BORDER = "incomplete_border";

  /**
   * A component can take both effects: components with painter support get a foreground outline
   * tagged INCOMPLETE_BORDER, and text components get the danger background.
   */
  protected void setIncompleteColor() {
    if (component instanceof Painter_support) {
      final Painter_support component = (Painter_support) getComponent();
      final Rectangle_painter rectangle_painter = create_outline_layer();
      rectangle_painter.put_property(INCOMPLETE_BORDER, true);
      component.setPainter(ComponentPainterSupport.FOREGROUND_LAYER, configure_outline_layer(rectangle_painter));
    }
    if (component instanceof JTextComponent) {
      component.setBackground(DANGER_TEXT_FIELD_BACKGROUND);
    }
  }

  /**
   * Removes only the painters tagged INCOMPLETE_BORDER, so other painters on the component stay.
   */
  protected void setCompleteColor() {
    if (component instanceof Painter_support) {
      ((Painter_support) component).remove_all_painters(paint_delegate_base -> paint_delegate_base.has_property(INCOMPLETE_BORDER));
    }
    if (component instanceof JTextComponent) {
      component.setBackground(base_color());
    }
  }

  private Color base_color() {
    return base_color != null ? base_color : new ColorUIResource(255, 255, 255);
  }

  public boolean isAutosubmitEnabled() {
    return bool(getComponent().getClientProperty("autoSubmit"));
  }

  public void setType(final String type) {
    this.type = type;
  }

  /**
   * Fires only on a real change; the old value is the negation of the new one because the two
   * differ at that point.
   */
  protected final void setModified(final boolean modified) {
    if (this.modified != modified) {
      this.modified = modified;
      pcs.firePropertyChange("modified", !this.modified, this.modified);
    }
  }

  public String getType() {
    return type;
  }

  /**
   * Subclasses override encode and decode to convert between document text and component values;
   * decode feeds comparisons, required checks and writes.
   */
  protected Object encode(final String s) {
    return s;
  }

  protected String decode(final Object s) {
    return Strings.nullToEmpty(s);
  }

  /**
   * Records this binding as pushSource, so the next pull leaves its component alone.
   */
  protected void setDataChanged() {
    if (target() instanceof Managed_ui_document) {
      ((Managed_ui_document) target()).getMNDocument().setChanged();
      pushSource = this;
    }
  }

  protected void submit_model_value() {
    ui_document().submit_model_value(getPath(), decode(getComponentValue()), isAutosubmitEnabled());
  }

  /**
   * Does nothing unless a push left the binding modified. It submits, re-resolves the element,
   * then clears the flag, which fires a "modified" change.
   */
  protected void autosubmit(final EventObject event) {
    if (!isModified()) return;
    submit_model_value();
    updateXmlNode();
    setModified(false);
  }

  protected boolean isCDATAEnabled() {
    return cdata;
  }

  protected void setCDataEnabled(final boolean b) {
    cdata = b;
  }

  protected boolean hasValueChanged() {
    final String s = decode(getComponentValue());
    final Object modelValue = getModelValue();
    // Compares the decoded component value with modelValue by equals; for example, "abc" against
    // "abc" is unchanged. When modelValue is null, reference inequality is used instead.
    return modelValue == null ? modelValue != s : !modelValue.equals(s);
  }

  protected Managed_ui_document ui_document() {
    return (Managed_ui_document) target();
  }

  /**
   * Returns false while disabled or pulling, and when the model document is not rich. The target
   * must be a Managed_ui_document, because it is cast without a check.
   */
  public boolean push() {
    if (!isEnabled() || isPulling()) {
      return false;
    }
    pushing = true;
    try {
      final Managed_ui_document managed_ui_document = ((Managed_ui_document) target());
      final Managed_document managed_document = managed_ui_document.model_document();
      if (!managed_document.is_rich()) return false;
      final Object componentValue = getComponentValue();
      managed_document.transform_enabled(false);
      final java.util.List list = managed_document.is_rich() ? managed_document.getValueHistory(getPath()) : null;
      managed_document.transform_enabled(true);
      final int size = list != null ? list.size() : 0;
      // The newest history entry wins; for example, the history ["a", "b"] gives "b". With no
      // history, the encoded path value is used.
      modelValue = size > 0 ? list.get(size - 1) : encode(managed_document.xpath_val(getPath()));
      // With no resolved element, nothing is written; the change is only recorded so that
      // autosubmit can send it.
      if (getXmlNode() == null) {
        setDataChanged();
        setModified(true);
      } else if (componentValue != null && hasValueChanged()) {
        managed_document.transform_enabled(false);
        try {
          // In CDATA mode the value is not written here; each text child only marks the binding
          // modified and changed.
          if (isCDATAEnabled()) {
            final java.util.List childNodes = getXmlNode().child_nodes();
            if (childNodes.size() > 0) {
              for (int j = 0; j < childNodes.size(); j++) {
                final XML_node node = (XML_node) childNodes.get(j);
                if (node.isText()) {
                  setModified(true);
                  setDataChanged();
                }
              }
            }
          } else {
            managed_ui_document.set_model_value(getPath(), decode(componentValue));
          }
          setModified(true);
        } finally {
          // Transforms are switched back on even when the write throws.
          managed_document.transform_enabled(true);
        }
      }
      evaluateType();
    } finally {
      pushing = false;
    }
    // The result can be true from an earlier unsubmitted change even when this call wrote nothing.
    return isModified();
  }

  public boolean isComplete() {
    return complete;
  }

  /**
   * Means "required but missing": true only for a mandatory type with an empty value. Callers
   * negate it to get completeness, so mandatory "" gives incomplete and optional "" gives
   * complete.
   */
  protected boolean checkRequired(final Object value) {
    final boolean mandatory = getType() != null && getType().equals(TYPE_MANDATORY);
    return mandatory && isEmpty(value);
  }

  /**
   * Only null and "" count as empty; a string of spaces does not.
   */
  protected boolean isEmpty(Object value) {
    return (value == null) || (value instanceof String && value.equals(""));
  }

  /**
   * The key and mouse listeners feed the handler's userInteraction flag. In IDE mode the path is
   * shown as the tooltip.
   */
  public void setComponent(final JComponent component) {
    this.component = component;
    this.component.addKeyListener(getEventHandler());
    this.component.addMouseListener(getEventHandler());
    if (SystemUtil.IDE_MODE) {
      this.component.setToolTipText(getPath());
    }
    base_opaque = component.isOpaque();
  }

  public JComponent getComponent() {
    return component;
  }

  public void setXmlNode(final XML_element node) {
    // In IDE mode a null node is reported as a bad path, but it is still stored.
    if (node == null && SystemUtil.IDE_MODE) {
      Assert.debug("WARNING - invalid binding path:" + getPath());
    }
    this.node = node;
  }

  public XML_element getXmlNode() {
    return node;
  }

  public boolean isModified() {
    return modified;
  }

  /**
   * Installs the handler on a managed document, so its transforms reach on_transformed and then
   * pull.
   */
  public void setTarget(final Object target) {
    this.target = target;
    if (target instanceof Managed_ui_document) {
      ((Managed_ui_document) target).install_listener(getEventHandler());
    }
  }

  public Object target() {
    return target;
  }

  protected Handler createHandler() {
    return new Handler();
  }

  /**
   * Created lazily; every add and remove uses this one instance, so release removes exactly what
   * was added.
   */
  protected Handler getEventHandler() {
    if (handler == null) {
      handler = createHandler();
    }
    return handler;
  }

  /**
   * Like push, it assumes the target is a Managed_ui_document.
   */
  public void release() {
    getComponent().removeKeyListener(getEventHandler());
    getComponent().removeMouseListener(getEventHandler());
    ((Managed_ui_document) target()).remove_listener(getEventHandler());
  }

  public void addPropertyChangeListener(final PropertyChangeListener pcl) {
    pcs.addPropertyChangeListener(pcl);
  }

  public void addPropertyChangeListener(final String name, final PropertyChangeListener pcl) {
    pcs.addPropertyChangeListener(name, pcl);
  }

  public void removePropertyChangeListener(final PropertyChangeListener pcl) {
    pcs.removePropertyChangeListener(pcl);
  }

  public void removePropertyChangeListener(final String name, final PropertyChangeListener pcl) {
    pcs.removePropertyChangeListener(name, pcl);
  }

  public abstract void setComponentValue(Object object);

  public abstract Object getComponentValue();

  /**
   * A single handler object serves as every listener kind: focus, document transform, action, text
   * document, item, list selection, change, popup, key, property and mouse.
   */
  protected class Handler implements FocusListener, Managed_transform_listener_swing, ActionListener, DocumentListener, ItemListener, ListSelectionListener, ChangeListener, javax.swing.event.PopupMenuListener, KeyListener, PropertyChangeListener, MouseListener {

    /**
     * False while a combo popup is open; a non-editable combo then ignores action events until the
     * popup closes.
     */
    private boolean popupMenuBecomeInvisible = true;
    /**
     * Set by mouse presses and releases, key releases, popups opened while showing, and some
     * action sources. It decides whether pushAndSubmit submits at once or defers.
     */
    protected boolean userInteraction = false;

    public void on_should_transform(final Abstract_document abstract_document, final java.util.Map<Object, Object> map) {
    }

    public void propertyChange(final PropertyChangeEvent evt) {
      if ("enabled".equalsIgnoreCase(evt.getPropertyName())) {
      }
    }

    /**
     * Reacts only to transforms of its own target, and only when that document is the model.
     */
    public void on_transformed(final Abstract_document abstract_document, final java.util.Map<Object, Object> map) {
      if (abstract_document == target()) {
        if (abstract_document.is_model()) {
          pull();
        }
      }
    }

    private boolean isUserInteraction() {
      return userInteraction;
    }

    private void push() {
      if (!eventInProgress) {
        try {
          eventInProgress = true;
          Abstract_binding.this.push();
        } finally {
          eventInProgress = false;
        }
      }
    }

    /**
     * Uses the event stored by a deferred pushAndSubmit, so a later key or mouse release submits
     * that pending change.
     */
    private void autosubmit() {
      autosubmit(lastEvent);
    }

    private void autosubmit(final java.util.EventObject event) {
      // Skipped when no event was recorded; userInteraction is cleared afterwards either way.
      if (!eventInProgress && event != null) {
        eventInProgress = true;
        try {
          Abstract_binding.this.autosubmit(event);
        } finally {
          eventInProgress = false;
          userInteraction = false;
        }
      }
    }

    /**
     * For user-driven events, it pushes directly and submits at once if the push reports modified.
     * For other events, it only pushes through the guarded wrapper and stores the event for a
     * later autosubmit.
     */
    protected void pushAndSubmit(final EventObject event) {
      if (isUserInteraction()) {
        try {
          mouseClicked = false;
          if (Abstract_binding.this.push()) {
            autosubmit(event);
          }
        } finally {
          userInteraction = false;
        }
      } else {
        push();
        lastEvent = event;
      }
    }

    public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
      if (getComponent().isShowing()) {
        userInteraction = true;
      }
      popupMenuBecomeInvisible = false;
    }

    /**
     * Applies only to Combobox_binding. Closing a non-editable combo's popup pushes and submits
     * the choice; an editable one ignores the close.
     */
    public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
      final Object source = e.getSource();
      popupMenuBecomeInvisible = true;
      if(Abstract_binding.this.getClass()==Combobox_binding.class)
      if (((JComboBox) source).isEditable())  {
        return;
      } else {
        pushAndSubmit(e);
      }
    }

    public void popupMenuCanceled(final PopupMenuEvent e) {
    }

    /**
     * Date picker, directory chooser and file chooser actions count as user interaction. For
     * combos, an editable one handles only "comboBoxChanged", and a non-editable one is ignored
     * while its popup is open.
     */
    public void actionPerformed(final ActionEvent event) {
      final Object source = event.getSource();
      if (source instanceof Swing_date_picker) {
        userInteraction = true;
      }
      if (source instanceof INDirectoryChooserPane) {
        userInteraction = true;
      }
      if (source instanceof Swing_file_chooser) {
        userInteraction = true;
      }
      if (source instanceof JComboBox) {
        final JComboBox    box    = (JComboBox)    source;
        if (box.isEditable() && "comboBoxChanged".equals(event.getActionCommand())) {
          pushAndSubmit(event);
          return;
        } else {
          if (box.isEditable()) {
            return;

          }else {
            if(!popupMenuBecomeInvisible)
              return;
          }
        }
      }
      pushAndSubmit(event);
    }

    public void valueChanged(final ListSelectionEvent e) {
      // Ignores intermediate selection events, so a drag selection pushes once.
      if (!e.getValueIsAdjusting()) {
        pushAndSubmit(e);
      }
    }

    public void itemStateChanged(final ItemEvent e) {
      pushAndSubmit(e);
    }

    public void changedUpdate(final DocumentEvent e) {
      handleChange(e);
    }

    public void insertUpdate(final DocumentEvent e) {
      handleChange(e);
    }

    public void removeUpdate(final DocumentEvent e) {
      handleChange(e);
    }

    /**
     * Text edits only push; the submit waits for focus loss or a mouse release.
     */
    private void handleChange(final DocumentEvent e) {
      push();
    }

    /**
     * Scrolls the nearest enclosing viewport to show the focused component.
     */
    public void focusGained(final FocusEvent event) {
      final JViewport viewport = findViewport(event.getComponent());
      if (viewport != null) {
        scrollToComponent(viewport, event.getComponent());
      }
    }

    /**
     * Walks up the parents; it returns null when no JViewport encloses the component.
     */
    private JViewport findViewport(Component component) {
      if (component == null) {
        return null;
      }
      Container parent = component.getParent();
      if (parent instanceof JViewport) {
        return (JViewport) parent;
      } else {
        return findViewport(parent);
      }
    }

    private void scrollToComponent(JViewport viewport, Component component) {

      // The screen difference gives the rectangle in viewport terms: a viewport at (100,50) and a
      // component at (130,400) give (30,350,width,height).
      final java.awt.Point locationOnScreen = viewport.getLocationOnScreen();
      final java.awt.Point location         = component.getLocationOnScreen();
      viewport.scrollRectToVisible(new java.awt.Rectangle(location.x -  locationOnScreen .x, location.y - locationOnScreen.y, component.getWidth(), component.getHeight()));
    }

    public void focusLost(final FocusEvent event) {
      if (!event.isTemporary()) {
        // Only permanent focus loss counts. It is skipped when focus moves to a button and a mouse
        // click happened since the last reset.
        if (!(event.getOppositeComponent() instanceof AbstractButton) || !mouseClicked) {
          pushAndSubmit(event);
        }
      }
    }

    public void stateChanged(final ChangeEvent e) {
      pushAndSubmit(e);
    }

    /**
     * Non-text bindings submit a pending modification on key release; text bindings keep it until
     * focus loss or a mouse release.
     */
    public void keyReleased(final KeyEvent e) {
      userInteraction = true;
      mouseClicked = false;
      if (isModified() && !isTextualBinding()) {
        autosubmit();
      }
    }

    public void keyPressed(final KeyEvent e) {
    }

    public void keyTyped(final KeyEvent e) {
    }

    public void mouseClicked(final MouseEvent e) {
    }

    public void mouseEntered(final MouseEvent e) {
    }

    public void mouseExited(final MouseEvent e) {
    }

    public void mousePressed(final MouseEvent e) {
      userInteraction = true;
    }

    /**
     * A mouse release submits any pending modification, using the last stored event.
     */
    public void mouseReleased(final MouseEvent e) {
      userInteraction = true;
      if (isModified()) {
        autosubmit();
      }
    }
  }
}
