/*
 * Serves as the common base for application Swing actions. Each run fills a per-instance parameter
 * map with event data, the source component and its window, defaults and event buses, counts the
 * call, then hands off to the subclass's doExecute. That call happens directly on the calling
 * thread, or inside an Async_task shown by a Progress_dialog when async execution is enabled and
 * the caller is on the event dispatch thread. execute(Map) swaps in any progress and message buses
 * passed as parameters and restores the saved ones afterwards. Action values the action lacks are
 * looked up on an ActionFace, taken from the shared ActionFaceManager by action command.
 */
package fad.swingXt.action;

import fad.app.IApplicationWindow;
import fad.app.impl.Application;
import fad.app.impl.SplashScreen;
import fad.app.impl.WindowManager;
import fad.app.impl.dialog.Application_dialog;
import fad.app.impl.dialog.Progress_dialog;
import fad.collection.Sets;
import fad.swingXt.GUIUtils;
import fad.swingXt.Swing;
import fad.swingXt.Swing_dialog;
import fad.swingXt.Swing_menu_window;
import fad.swingXt.XML_memento;
import fad.swingXt.event.Default_message_event_bus;
import fad.swingXt.event.Default_progress_event_bus;
import fad.swingXt.event.MessageSource;
import fad.swingXt.event.Message_event_bus;
import fad.swingXt.event.Message_event_listener;
import fad.swingXt.event.ProgressSource;
import fad.swingXt.event.Progress_event_bus;
import fad.swingXt.event.Progress_event_listener;
import fad.swingXt.resource.GUIResources;
import fad.swingXt.resource.IIconSource;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;
import fad.util.Assert;

import fusion.lang.Strings;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import galteza.core.Identifiable;

import net.evvemex.ida.gui.Managed_window;

/**
 * 1. collect usage numbers for actions and write them out to xml
 * 2. capture action parameters in a map
 */
public abstract class Swing_action_base extends AbstractAction implements ItemListener, Identifiable<String>, ProgressSource, MessageSource,
  Progress_event_bus, Message_event_bus {

  /**
   * Keys in the __name__ form name either entries of the parameter map (event, modifiers, source,
   * windows, when, event id, async flag, buses) or action values stored through putValue (id,
   * alignment, icons, icon path); GROUP, IS_STATE and ICON_KEY are plain action value keys.
   */
  public final static String ACTION_EVENT_PARAMETER_KEY = "__actionEvent__";
  public static final String MODIFIERS_PARAMETER_KEY = "__modifiers__";
  public static final String SOURCE_PARAMETER_KEY = "__source__";
  public static final String PARENT_PARAMETER_KEY = "__parent__";
  public static final String ACTION_WINDOW_SOURCE = "__window_source__";
  public static final String ACTION_WINDOW_OR_OVERLAY_SOURCE = "__window_or_overlay_source__";
  public static final String ACTION_ASYNC_EXECUTION = "__async_execution__";
  public static final String ACTION_PROGRESS_EVENT_BUS = "__progress_event_bus__";
  public static final String ACTION_MESSAGE_EVENT_BUS = "__message_event_bus__";
  public static final String WHEN_PARAMETER_KEY = "__when__";
  public static final String ALIGNMENT = "__alignment__";
  public static final String ID_PARAMETER_KEY = "__id__";
  public static final String EVENT_ID_PARAMETER_KEY = "__eventId__";
  public static final String LARGE_ICON = "__LargeIcon__";
  public static final String SMALL_SELECTED_ICON = "__SmallSelectedIcon__";
  public static final String ICON = "__Icon__";
  public static final String ICONPATH = "__IconPath__";
  public static final String FIXED_SIZE = "__FixedSize__";
  public static final String DEFAULT_ACTION = "__DefaultAction__";
  public static final String GROUP = "Group";
  public static final String IS_STATE = "State";
  public static final String ICON_KEY = "IconKey";
  /**
   * Static, so shared by every instance: maps an action command to the number of counted calls,
   * and the whole map is written out on each counted call.
   */
  public static HashMap<String, Integer> call_counter_map = new HashMap<>();
  /**
   * Arguments of the current execution, filled by actionPerformed, execute(Map) and
   * execute(Object); execute(Map) clears them after a run when async is disabled, and
   * postExecution clears them after a completed async task.
   */
  private final Map<Object, Object> parameters = new HashMap<>(6);
  /**
   * Merged into parameters on every run after the caller's map, so a default wins over a caller
   * entry with the same key.
   */
  private final Map<Object, Object> defaults = new HashMap<>(6);
  /**
   * Notified in registration order before and after each execution.
   */
  private final List<ActionExecutionListener> listeners = new ArrayList<>();
  /**
   * Bus used by all progress delegates; execute(Map) may replace it for one run with a bus passed
   * under Default_progress_event_bus.ID.
   */
  private Default_progress_event_bus progress_event_bus = new Default_progress_event_bus(this);

  /**
   * During an execution this may be the caller's bus rather than the one created with the action.
   */
  public Default_progress_event_bus progressSourceHelper() {
    return this.progress_event_bus;
  }

  /**
   * Returns this for chaining; listeners added earlier stay on the replaced bus, since
   * addProgressListener always targets the bus current at that time.
   */
  public Swing_action_base progressSourceHelper(Default_progress_event_bus helper) {
    progress_event_bus = helper;
    return this;
  }

  /**
   * Same per-execution replacement as the progress bus, keyed by Default_message_event_bus.ID.
   */
  private Default_message_event_bus message_event_bus = new Default_message_event_bus(this);

  public Default_message_event_bus messageSourceHelper() {
    return this.message_event_bus;
  }

  public Swing_action_base messageSourceHelper(Default_message_event_bus message_event_bus) {
    this.message_event_bus = message_event_bus;
    return this;
  }

  /**
   * Shared face source used by getFace to look up presentation values by action command.
   */
  protected ActionFaceManager faceMgr = ActionFaceManager.instance();
  /**
   * Read at execution time by execute(Object) to decide whether doExecute runs inside an
   * Async_task.
   */
  private boolean async = false;
  /**
   * Resolved lazily by getFace and reset to null whenever the action command is changed through
   * putValue.
   */
  private ActionFace face;
  private Swing_action_base.Async_task asyncTask;
  /**
   * Buses in place before execute(Map) swapped in per-run ones; restored after a synchronous run
   * or by postExecution.
   */
  private Default_progress_event_bus previous_progress_event_bus;
  private Default_message_event_bus previous_message_event_bus;

  public Swing_action_base() {
    super();
  }

  public Swing_action_base(String name, Icon icon) {
    super(name, icon);
  }

  public Swing_action_base(String name) {
    super(name);
  }

  /**
   * Both setters go through putValue, so setting the command also drops any cached face.
   */
  public Swing_action_base(String actionCommand, String label) {
    this.setActionCommand(actionCommand);
    this.setName(label);
  }

  public Swing_action_base(String actionCommand, String label, Icon icon) {
    this.setActionCommand(actionCommand);
    this.setName(label);
    this.setSmallIcon(icon);
  }

  /**
   * Counting happens only when the application has a runtime stats memento and the action has a
   * command; failures inside the try, including writing the file, go to Assert.debug instead of
   * stopping the action.
   */
  private void refresh_call_counter() {
    if (Application.getInstance().runtime_stats_memento() == null) return;
    try {
      if (getActionCommand() == null) return;
      // An unseen command counts as 0, so its first call stores 1; a command seen 3 times becomes
      // 4.
      int count = call_counter_map.get(getActionCommand()) == null ? 0 : call_counter_map.get(getActionCommand()).intValue();
      call_counter_map.put(getActionCommand(), count + 1);
      persist_counters();
    } catch (Throwable t) {
      Assert.debug(t);
    }
  }

  /**
   * Writes every counter, not only the changed one, as one "action" child per command under
   * "actions" with a "calls" integer, then rewrites the whole memento to the runtime stats file;
   * try-with-resources closes the writer even when save fails.
   */
  private void persist_counters() throws Throwable {
    XML_memento xml_memento = Application.getInstance().runtime_stats_memento();

    XML_memento actions = (XML_memento) xml_memento.getChild("actions", true);
    Set<String> keys = call_counter_map.keySet();
    for (String key : keys) {
      Integer count = call_counter_map.get(key);
      XML_memento action = (XML_memento) actions.getChildById("action", key, true);
      action.putInteger("calls", count.intValue());
    }
    try (FileWriter fw = new FileWriter(Application.getInstance().runtime_stats_file())) {
      xml_memento.save(fw);
    }
  }

  /**
   * Hook for subclasses: returning true tells close_menu_invoker the managed window already closed
   * the invoker, so the popup and menu-window steps are skipped; this base always returns false.
   */
  protected boolean close_sidebar_invoker(Managed_window managed_window) {
    return false;
  }

  /**
   * Runs just before a synchronous doExecute so the popup or menu window that triggered the action
   * disappears first; nothing happens when no source window can be found.
   */
  protected void close_menu_invoker() {
    Optional<Window> window_ancestor_option = source_window_ancestor();
    if (!window_ancestor_option.isPresent()) return;

    IApplicationWindow parent_window = Application.getWindowManager().getAppWindow(window_ancestor_option.get());
    if (parent_window instanceof Managed_window) {
      Managed_window frame = (Managed_window) parent_window;
      if (close_sidebar_invoker(frame)) return;
    }

    // Hides the nearest JPopupMenu around the source, then disposes the nearest Swing_menu_window;
    // each step is skipped when no such ancestor exists.
    JPopupMenu popupMenu = (JPopupMenu) Swing.ancestor((Component) getSource(),
      (Container instance) -> instance instanceof JPopupMenu);
    if (popupMenu != null) popupMenu.setVisible(false);

    Swing_menu_window menu_window =
      (Swing_menu_window) Swing.ancestor((Component) getSource(),
        (Container instance) -> instance instanceof Swing_menu_window);
    if (menu_window != null) menu_window.dispose();
  }

  /**
   * An absent SELECTED_KEY counts as not selected.
   */
  public boolean isSelected() {
    Boolean other = (Boolean) this.getValue(Action.SELECTED_KEY);
    return other != null ? other.booleanValue() : false;
  }

  /**
   * Returns the live map, so changes made by callers affect the running execution.
   */
  public Map<Object, Object> getParameters() {
    return parameters;
  }

  /**
   * Read-only view; defaults change only through putDefaults and putDefaultParameter.
   */
  public Map<Object, Object> getDefaults() {
    return Collections.unmodifiableMap(defaults);
  }

  /**
   * A stored null cannot be told apart from a missing key; both yield defaultValue.
   */
  public Object getParameter(Object name, Object defaultValue) {
    Object object = this.parameters.get(name);
    return object != null ? object : defaultValue;
  }

  /**
   * Also copied into ACTION_ASYNC_EXECUTION at run time when that parameter is not already set.
   */
  public void setAsyncExecutionEnabled(boolean state) {
    async = state;
  }

  protected void setProgressDescription(String desc) {
    this.message_event_bus.setDescription(desc);
  }

  /**
   * Mirrors the text onto the face as well, creating a face through getFace if none is cached.
   */
  protected void setProgressText(String text) {
    this.message_event_bus.setText(text);
    getFace().setProgressText(text);
  }

  @Override
  public String getDescription() {
    return this.message_event_bus.getDescription();
  }

  @Override
  public int currentProgressValue() {
    return this.progress_event_bus.currentProgressValue();
  }

  @Override
  public int currentMaximum() {
    return this.progress_event_bus.currentMaximum();
  }

  @Override
  public int currentMinimum() {
    return this.progress_event_bus.currentMinimum();
  }

  @Override
  public void description(String text) {
    this.messageSourceHelper().description(text);
  }

  @Override
  public void caption(String s) {
    this.messageSourceHelper().caption(s);
  }

  /**
   * These fire on whichever bus is current, which during a run may be the one passed by the
   * caller.
   */
  protected void fireProgressEnded() {
    this.progress_event_bus.fire_progress_end(this);
  }

  protected void fireProgressExtended(int max) {
    this.progress_event_bus.fireProgressExtended(max);
  }

  protected void fireProgressIncremented() {
    this.progress_event_bus.fire_progress_increment();
  }

  protected void fireProgressIncremented(int amount) {
    this.progress_event_bus.fire_progress_increment(amount);
  }

  protected void fireProgressStarted(int min, int max) {
    this.progress_event_bus.fire_progress_start(min, max, this);
  }

  public boolean isAsyncExecutionEnabled() {
    return async;
  }

  private boolean isDispatchThread() {
    return EventQueue.isDispatchThread();
  }

  /**
   * Runs with an empty caller map, so values already put by actionPerformed or putParameter
   * survive, because execute(Map) removes only keys from the previous caller map.
   */
  public final boolean execute() throws Throwable {
    return execute(new HashMap<Object, Object>());
  }

  protected Window parent_window() {

    // a parameter in the action is the best choice, otherwise find the source
    // of the window

    Window candidate = (Window) getParameter(ACTION_WINDOW_SOURCE);
    // Resolution order: an explicit ACTION_WINDOW_SOURCE parameter, the window ancestor of a
    // Component source, the window holding the parent of an active Progress_dialog, and the splash
    // screen frame during start.
    if (candidate != null) {
      return candidate;

    } else if (getSource() instanceof Component) {
      candidate = Swing.window_ancestor((Component) getSource());
      if (candidate != null) return candidate;
    }

    IApplicationWindow activeWindow = Application.getActiveWindow();
    if (activeWindow instanceof Progress_dialog) {
      // When a progress dialog is active, its owner's window is used so new windows are not
      // parented to the progress dialog itself.
      candidate = SwingUtilities.getWindowAncestor((Component) ((Application_dialog) activeWindow).getParent());
    } else {

      // during application start, fall back on the splash screen frame
      if (candidate == null && Application.getInstance().getLauncher().isApplicationStart()) {
        SplashScreen splashScreen = Application.getInstance().getLauncher().getSplashScreen();
        candidate = splashScreen == null ? null : splashScreen.getFrame();
      }
      // A null candidate also fails instanceof, so the result stays null when neither the source
      // nor the splash screen yields a window.
      if (!(candidate instanceof Window)) {
        candidate = null;
      }
    }

    return candidate;
  }

  protected WindowManager window_manager() {
    return Application.getWindowManager();
  }

  /**
   * Maps the resolved Swing window to its application window through the window manager.
   */
  protected IApplicationWindow parent_app_window() {
    return window_manager().getAppWindow(parent_window());
  }

  /**
   * Records which keys came from the last execute(Map) caller, so the next call can remove exactly
   * those from parameters while keeping values set by actionPerformed or putParameter.
   */
  protected Map<Object, Object> parameter_arguments = new HashMap<>();

  /**
   * Only records the key; it does not put the value into parameters, so at the next execute(Map)
   * the key is removed from parameters before the record is cleared.
   */
  public void put_parameter_argument(Object name, Object value) {
    parameter_arguments.put(name, value);
  }

  public boolean execute(Map<Object, Object> parameters) throws Throwable {
    // The call is counted before any parameter handling, even when preExecution later refuses to
    // run.
    refresh_call_counter();
    // clear parameters which were created through the 'put_parameter_argument'
    // mechanism
    for (Object key : parameter_arguments.keySet()) {
      this.parameters.remove(key);
    }
    parameter_arguments.clear();

    parameter_arguments.putAll(parameters);
    // Defaults go in last; e.g. caller {x=1} with default {x=2} leaves x=2.
    this.parameters.putAll(parameters);
    this.parameters.putAll(getDefaults());

    // Saved before the swap so they can be restored once this run is over.
    previous_message_event_bus = this.messageSourceHelper();
    previous_progress_event_bus = this.progressSourceHelper();

    // A bus passed by the caller under the bus ID takes over for this run; without one the current
    // bus stays in use.
    Default_progress_event_bus param_progress_event_bus = (Default_progress_event_bus) this.parameters
      .get(Default_progress_event_bus.ID);

    Default_message_event_bus param_message_event_bus = (Default_message_event_bus) this.parameters
      .get(Default_message_event_bus.ID);

    this.progressSourceHelper(param_progress_event_bus == null ? previous_progress_event_bus
      : param_progress_event_bus);
    this.messageSourceHelper(param_message_event_bus == null ? previous_message_event_bus
      : param_message_event_bus);

    // Hands the stored source to execute(Object), which may also pick up parameters set earlier by
    // actionPerformed.
    boolean result = this.execute(this.parameters.get(SOURCE_PARAMETER_KEY));
    // With async enabled the task may still be running, so clearing and restoring are left to
    // postExecution, called from Async_task.executionStopped.
    if (!isAsyncExecutionEnabled()) {
      clearParameters(this.parameters);
      this.progressSourceHelper(previous_progress_event_bus);
      this.messageSourceHelper(previous_message_event_bus);
    }
    return result;
  }

  /**
   * Empty for both absent and null-valued entries.
   */
  public Optional<Object> parameter(Object name) {
    return Optional.ofNullable(this.parameters.get(name));
  }

  public void putParameter(Object name, Object value) {
    this.parameters.put(name, value);
  }

  public void putParameters(Map<Object, Object> parameters) {
    this.parameters.putAll(parameters);
  }

  /**
   * Clears whichever map is passed, not only this action's parameters.
   */
  public void clearParameters(Map<Object, Object> parameters) {
    parameters.clear();
  }

  public void putDefaults(Map<Object, Object> parameters) {
    this.defaults.putAll(parameters);
  }

  public Object getParameter(Object name) {
    return this.parameters.get(name);
  }

  protected Object removeParameter(Object name) {
    return this.parameters.remove(name);
  }

  protected void clearParameters() {
    this.parameters.clear();
  }

  /**
   * Set by actionPerformed, which requires a non-null event source, or by execute(Object) when
   * given a non-null source.
   */
  protected Object getSource() {
    return this.getParameter(SOURCE_PARAMETER_KEY);
  }

  protected Optional<JComponent> source_ui_component() {
    Object source = getSource();
    if (source instanceof JComponent) {
      return Optional.of((JComponent) source);
    }
    return Optional.empty();
  }

  // shows the component in a standard dialog
  protected boolean show_as_dialog(JComponent content, Container parent, int w, int h) {
    // parent must be non-null; its window owns the dialog. Because the dialog is modal, setVisible
    // blocks until it closes, and -1 for either size packs it instead of using fixed bounds.
    Window window = Swing.window_ancestor((Component) fusion.lang.Assert.checkNotNull(parent));
    Swing_dialog dialog = new Swing_dialog(window);
    dialog.getRootPane().add_component(content);
    dialog.setModal(true);
    if (w == -1 || h == -1) {
      dialog.pack();
    } else {
      dialog.setSize(w, h);
    }
    GUIUtils.center(dialog);
    dialog.setVisible(true);
    // True unless the user cancelled the dialog.
    return !dialog.isDialogCancelled();
  }

  // shows the component on the dialog as panel
  protected boolean show_component_modal(JComponent content, Container parent, int w, int h) {
    // Inside an existing Swing_dialog the content is added and the cancel state is read at once,
    // without showing or waiting, and w and h are ignored.
    if (!(parent instanceof Swing_dialog)) {
      return show_as_dialog(content, parent, w, h);
    }
    Swing_dialog window = (Swing_dialog) parent;
    window.add_component(content);
    return !window.isDialogCancelled();
  }

  /**
   * Present only when the source window is a Swing_dialog.
   */
  protected Optional<Swing_dialog> source_window_dialog() {
    Optional<Window> window_present = source_window_ancestor();
    if (!window_present.isPresent()) return Optional.empty();
    if (window_present.get() instanceof Swing_dialog) {
      return Optional.of((Swing_dialog) window_present.get());
    }
    return Optional.empty();
  }

  protected Optional<Window> source_window_ancestor() {
    Optional<Window> window_present;
    // An explicit window parameter wins; otherwise only a JComponent source is searched for a
    // window, so other sources yield empty, with no active-window or splash fallback as in
    // parent_window.
    window_present = Optional.ofNullable((Window) this.getParameters().get(ACTION_WINDOW_SOURCE));
    if (window_present.isPresent() && window_present.get() instanceof Window) {
      return Optional.of(window_present.get());
    }
    Optional<JComponent> source_ui_component = source_ui_component();
    if (!source_ui_component.isPresent()) return Optional.empty();
    return Optional.ofNullable(Swing.window_ancestor(source_ui_component.get()));
  }

  /**
   * Stored in defaults, which execute(Map) and execute(Object) copy over parameters on each run.
   */
  public void putDefaultParameter(Object name, Object value) {
    this.defaults.put(name, value);
  }

  public void setActionCommand(Object value) {
    this.putValue(ACTION_COMMAND_KEY, value);
  }

  public void setId(Object value) {
    this.putValue(ID_PARAMETER_KEY, value);
  }

  public void putValue(String key, Object value) {
    // A new command may map to another face, so the cached one is dropped; setFace fires a "face"
    // property change.
    if (ACTION_COMMAND_KEY.equals(key)) {
      setFace(null);
    }
    super.putValue(key, value);
  }

  public String getActionCommand() {
    return (String) getValue(ACTION_COMMAND_KEY);
  }

  public String getShortDescription() {
    return (String) getValue(SHORT_DESCRIPTION);
  }

  public void setShortDescription(String shortDescription) {
    this.putValue(SHORT_DESCRIPTION, shortDescription);
    if (shortDescription != null && this.getLongDescription() == null) {
    }
  }

  public String getLongDescription() {
    return (String) getValue(LONG_DESCRIPTION);
  }

  public void setLongDescription(String longDescription) {
    this.putValue(LONG_DESCRIPTION, longDescription);
    if (longDescription != null && this.getShortDescription() == null) {
    }
  }

  public Icon getSmallIcon() {
    return (Icon) getValue(SMALL_ICON);
  }

  public void setAlignment(int align) {
    putValue(ALIGNMENT, align);
  }

  public int getAlignment() {
    Object value = getValue(ALIGNMENT);
    return (value instanceof Integer ? (Integer) value : SwingConstants.LEFT);
  }

  public void setSmallIcon(Icon icon) {
    this.putValue(SMALL_ICON, icon);
  }

  public void setSmallSelectedIcon(Icon icon) {
    this.putValue(SMALL_SELECTED_ICON, icon);
  }

  public Icon getLargeIcon() {
    return (Icon) getValue(LARGE_ICON);
  }

  public void setIcon(Icon icon) {
    putValue(ICON, icon);
  }

  public void setLargeIcon(Icon icon) {
    putValue(LARGE_ICON, icon);
  }

  public void setName(String label) {
    // getName falls back to the face when NAME is unset, so a label equal to the face's name is
    // not stored on the action itself; null is always stored.
    if (label != null && label.equals(getName())) return;
    this.putValue(NAME, label);
  }

  /**
   * Concatenates command, doCommand (only for a Swing_action), name and icon path, with nulls as
   * empty; e.g. command "cmd_open", name "Open" and no icon path give "cmd_openOpen". Name and
   * icon path may come from the face.
   */
  protected String createId() {
    StringBuilder builder = new StringBuilder();
    String actionCommand = Strings.nullToEmpty(getValue(ACTION_COMMAND_KEY));
    String actionName = Strings.nullToEmpty(getValue(NAME));
    String iconPath = Strings.nullToEmpty(getValue(ICONPATH));
    String doCommand = "";
    if (this instanceof Swing_action) {
      doCommand = Strings.nullToEmpty(((Swing_action) this).getDoCommand());
    }
    builder.append(actionCommand);
    builder.append(doCommand);
    builder.append(actionName);
    builder.append(iconPath);

    return builder.toString();
  }

  public Object getValue(String key) {
    Object value = null;
    // The id is generated once and cached through putValue, so later changes to name or command do
    // not alter it.
    if (ID_PARAMETER_KEY.equals(key)) {
      value = super.getValue(ID_PARAMETER_KEY);
      if (value == null) {
        putValue(ID_PARAMETER_KEY, value = createId());
      }
      return value;
    } else if (ACTION_COMMAND_KEY.equals(key)) {
      return super.getValue(key);
    }
    value = super.getValue(key);
    // Values missing on the action are taken from the face, which getFace creates when needed.
    if (value == null) {
      ActionFace face = this.getFace();
      if (face != null) value = face.getValue(key);
    }
    // A Ctrl accelerator is rewritten to the platform menu shortcut mask, e.g. Ctrl+S becomes
    // Command+S where the toolkit reports the Command key.
    if (AbstractAction.ACCELERATOR_KEY.equals(key)) {
      KeyStroke strk = (KeyStroke) value;
      if (strk != null) {
        if ((strk.getModifiers() & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK) {
          int shortCutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
          value = KeyStroke.getKeyStroke(strk.getKeyCode(), shortCutKeyMask, strk.isOnKeyRelease());
        }
      }
    }
    return value;
  }

  public String getName() {
    return (String) getValue(NAME);
  }

  /**
   * Fires a "face" property change so bound components can refresh their appearance.
   */
  public void setFace(ActionFace face) {
    ActionFace oldFace = this.face;
    this.face = face;
    firePropertyChange("face", oldFace, this.face);
  }

  /**
   * Never returns null: a plain ActionFace is created when the manager has none for the current
   * command.
   */
  public ActionFace getFace() {
    if (this.face == null) {
      this.face = faceMgr.getFace(getActionCommand());
      if (this.face == null) this.face = new ActionFace();
      if (this.face != null) {
      }
    }
    return this.face;
  }

  /**
   * Reports only whether a face is cached, without creating one.
   */
  public boolean hasFace() {
    return this.face != null;
  }

  public int getMnemonic() {
    // getValue already falls back to the face; the result is 0 when neither supplies a mnemonic.
    Integer mnemonic = (Integer) getValue(MNEMONIC_KEY);
    if (mnemonic != null) return mnemonic;
    if (hasFace()) return getFace().getMnemonic();
    return 0;
  }

  /**
   * Uses the first character's upper-case code; null or empty input leaves the mnemonic unchanged.
   */
  public void setMnemonic(String value) {
    if (value != null && value.length() > 0) {
      // E.g. "save" stores 83, the code of 'S'.
      this.putValue(MNEMONIC_KEY, new Integer(Character.toUpperCase(value.charAt(0))));
    }
  }

  public KeyStroke getAccelerator() {
    return (KeyStroke) getValue(ACCELERATOR_KEY);
  }

  public void setAccelerator(KeyStroke keyStroke) {
    this.putValue(ACCELERATOR_KEY, keyStroke);
  }

  /**
   * Removes property change listeners only; execution listeners and bus listeners stay registered.
   */
  public void dispose() {
    PropertyChangeListener[] listeners = this.getPropertyChangeListeners();
    for (int i = 0; i < listeners.length; i++) {
      this.removePropertyChangeListener(listeners[i]);
    }
  }

  /**
   * Loads the icon named by ICONPATH through GUIResources at the given size.
   */
  public javax.swing.Icon getIcon(int w, int h) {
    return GUIResources.getIcon((String) this.getValue(Swing_action_base.ICONPATH), w, h);
  }

  public javax.swing.Icon getIcon(IIconSource.IconSize size, IIconSource.IconType type) {
    String icon_path = (String) this.getValue(Swing_action_base.ICONPATH);
    // Null when no icon path is set.
    if (icon_path != null) return GUIResources.getIcon(icon_path, size, type);
    return null;
  }

  /**
   * Any grouped action is also marked as a state action.
   */
  public void setGroup(Object group) {
    this.putValue(Swing_action_base.GROUP, group);
    setStateAction();
  }

  public Object getGroup() {
    return this.getValue(Swing_action_base.GROUP);
  }

  /**
   * putValue already fires a SELECTED_KEY change; an additional "selected" event is fired only
   * when the value actually changes.
   */
  public void setSelected(boolean selected) {
    boolean oldSelected = (getValue(SELECTED_KEY) == null ? false : ((Boolean) getValue(SELECTED_KEY)).booleanValue());
    if (oldSelected != selected) {
      putValue(SELECTED_KEY, selected ? Boolean.TRUE : Boolean.FALSE);
      firePropertyChange("selected", oldSelected ? Boolean.TRUE : Boolean.FALSE,
        selected ? Boolean.TRUE : Boolean.FALSE);
    }
  }

  public boolean isStateAction() {
    Boolean state = (Boolean) getValue(IS_STATE);
    return state != null ? state.booleanValue() : false;
  }

  /**
   * 0 when no modifiers were recorded, e.g. for programmatic runs.
   */
  protected int getModifiers() {
    return (Integer) getParameter(MODIFIERS_PARAMETER_KEY, 0);
  }

  /**
   * Takes the modifiers of the event being dispatched; EventQueue.getCurrentEvent is null off the
   * dispatch thread, which gives 0.
   */
  public static int getCurrentEventModifiers() {
    int invocationModifiers = 0;
    AWTEvent currentEvent = EventQueue.getCurrentEvent();

    if (currentEvent instanceof InputEvent)
      invocationModifiers = ((InputEvent) currentEvent).getModifiers();
    else if (currentEvent instanceof ActionEvent)
      invocationModifiers = ((ActionEvent) currentEvent).getModifiers();
    return invocationModifiers;
  }

  /**
   * Builds an event stamped with the most recent event time and current modifiers, for firing
   * actions from code.
   */
  public static ActionEvent createNewActionEvent(JComponent source, String command) {
    long currentWhen = EventQueue.getMostRecentEventTime();
    int invocationModifiers = getCurrentEventModifiers();
    return new ActionEvent(source, ActionEvent.ACTION_PERFORMED, command, currentWhen,
      invocationModifiers);
  }

  protected ActionEvent getActionEvent() {
    return (ActionEvent) getParameter(ACTION_EVENT_PARAMETER_KEY);
  }

  /**
   * Captures event details as parameters before running; checked failures are wrapped in
   * RuntimeException because actionPerformed cannot throw them.
   */
  public void actionPerformed(ActionEvent e) {
    this.putParameter(Swing_action_base.ACTION_EVENT_PARAMETER_KEY, e);
    this.putParameter(Swing_action_base.MODIFIERS_PARAMETER_KEY, e.getModifiers());
    this.putParameter(Swing_action_base.PARENT_PARAMETER_KEY,
      Swing.window_ancestor((Component) e.getSource()));
    this.putParameter(Swing_action_base.SOURCE_PARAMETER_KEY, fusion.lang.Assert.checkNotNull(e.getSource()));
    this.putParameter(Swing_action_base.WHEN_PARAMETER_KEY, e.getWhen());
    this.putParameter(Swing_action_base.EVENT_ID_PARAMETER_KEY, e.getID());

    try {

      this.execute();

    } catch (Throwable t) {

      throw new RuntimeException(t);
    }
  }

  public void setStateAction() {
    setStateAction(true);
  }

  public void setStateAction(boolean b) {
    putValue(IS_STATE, b);
  }

  public void itemStateChanged(ItemEvent e) {
  }

  /**
   * Completes the parameters (source, defaults, buses, windows), asks preExecution, then runs
   * doExecute synchronously or in a task. Returns doExecute's result, false when preExecution
   * refuses, and true at once for an async start.
   */
  public final boolean execute(Object source) throws Throwable {
    if (source != null) this.putParameter(SOURCE_PARAMETER_KEY, source);
    // Defaults are applied again here, so they also override values put by actionPerformed before
    // a direct call.
    this.putParameters(this.getDefaults());
    this.putParameter(Default_progress_event_bus.ID, progressSourceHelper());
    this.putParameter(Default_message_event_bus.ID, messageSourceHelper());
    boolean result = false;
    source = this.getSource();
    // For a Component source, its window and its window-or-overlay ancestor are stored so later
    // steps and doExecute can find them.
    if (this.getSource() instanceof Component) {
      Window window = Swing.window_ancestor(((Component) this.getSource()));
      Container parent = Swing.window_or_overlay_ancestor(((Component) this.getSource()));
      if (parent != null) {
        this.putParameter(ACTION_WINDOW_OR_OVERLAY_SOURCE, parent);
      }
      if (window != null) this.putParameter(ACTION_WINDOW_SOURCE, window);
    }
    Throwable throwable = null;
    // A false preExecution skips everything, including listeners, and yields false.
    if (this.preExecution()) {
      {
        this.firePreExecution();
        // these commands always run synchronously
        boolean async_exec = Sets.newHashSet(new String[]{"cmd_choose"}).contains(getActionCommand());
        // An explicit ACTION_ASYNC_EXECUTION parameter is kept; only a missing one is filled from
        // the action's setting.
        if (!this.parameter(Swing_action_base.ACTION_ASYNC_EXECUTION).isPresent()) {
          this.putParameter(Swing_action_base.ACTION_ASYNC_EXECUTION, this.isAsyncExecutionEnabled());
        }
        this.putParameter(Swing_action_base.ACTION_PROGRESS_EVENT_BUS, progressSourceHelper());
        this.putParameter(Swing_action_base.ACTION_MESSAGE_EVENT_BUS, messageSourceHelper());
        // The task path runs only on the dispatch thread, so off that thread the action runs
        // synchronously on the caller's thread.
        if (!async_exec && this.isAsyncExecutionEnabled() && this.isDispatchThread()) {

          // The task shares the current buses; the dialog is shown and true returned without
          // waiting, so doExecute's result is not reported here and close_menu_invoker is not
          // called.
          Async_task task = new Async_task();
          task.progress_source_helper(progressSourceHelper());
          task.messageSourceHelper(messageSourceHelper());
          Progress_dialog dialog = create_progress_dialog(task);
          dialog.setHistoryPaneEnabled(false);
          dialog.show();
          return true;
        } else {
          try {

            // firePostExecution runs even when doExecute throws, and the exception still
            // propagates.
            close_menu_invoker();
            result = this.doExecute();
          } finally {
            this.firePostExecution();
          }
        }
      }
    }
    return result;
  }

  /**
   * Throws when no source window exists; any window other than a JFrame or JDialog yields null.
   */
  protected Progress_dialog create_progress_dialog(Task task) {
    Optional<Window> window_check = source_window_ancestor();
    if (!window_check.isPresent()) throw new RuntimeException("error, no parent window available");

    Progress_dialog dialog = null;
    if (window_check.get() instanceof JFrame) {
      dialog = new Progress_dialog((JFrame) window_check.get(), task);
    } else if (window_check.get() instanceof JDialog) {

      // An invisible dialog hands over to its parent frame or dialog; if the parent is neither,
      // the invisible dialog itself is used.
      if (!window_check.get().isVisible()) {
        // an invisible dialog hands over to its parent window
        Container container = window_check.get().getParent();

        if (container instanceof JFrame) return new Progress_dialog((JFrame) container, task);
        if (container instanceof JDialog) return new Progress_dialog((JDialog) container, task);
      }
      dialog = new Progress_dialog((JDialog) window_check.get(), task);
    }
    return dialog;
  }

  /**
   * Like create_progress_dialog but passes the cancel-button flag and does not redirect from an
   * invisible dialog.
   */
  protected Progress_dialog create_sync_progress_dialog(Task task, boolean show_cancel_button) {
    Optional<Window> window_check = source_window_ancestor();
    if (!window_check.isPresent()) throw new RuntimeException("error, no parent window available");

    Progress_dialog dialog = null;
    if (window_check.get() instanceof JFrame) {
      dialog = new Progress_dialog((JFrame) window_check.get(), show_cancel_button, task);
    } else if (window_check.get() instanceof JDialog) {
      dialog = new Progress_dialog((JDialog) window_check.get(), show_cancel_button, task);
    }
    return dialog;
  }

  /**
   * Listeners go to the bus current at registration time.
   */
  public void addProgressListener(Progress_event_listener listener) {
    this.progressSourceHelper().addProgressListener(listener);
  }

  public void addMessageListener(Message_event_listener listener) {
    this.messageSourceHelper().addMessageListener(listener);
  }

  public void removeMessageListener(Message_event_listener listener) {
    this.messageSourceHelper().removeMessageListener(listener);
  }

  public void removeProgressListener(Progress_event_listener listener) {
    this.progressSourceHelper().removeProgressListener(listener);
  }

  /**
   * Reports the failure through the current message bus; called by Async_task when a run does not
   * complete.
   */
  protected boolean handleFailure(Throwable t) {
    this.messageSourceHelper().fireException(t);
    return true;
  }

  public long getWhen() {
    // Valid only after WHEN_PARAMETER_KEY was stored, as actionPerformed does; unboxing a missing
    // value throws NullPointerException.
    return (Long) this.getParameter(WHEN_PARAMETER_KEY);
  }

  public String getId() {
    return this.getID();
  }

  @Deprecated
  public String getID() {
    // getValue returns a generated id when none is set; only when that id is empty are all stored
    // values concatenated instead.
    String value = Strings.nullToEmpty(getValue(ID_PARAMETER_KEY));
    if (value.isEmpty() == false) return value;
    StringBuffer buffer = new StringBuffer();
    Object[] keys = getKeys();
    for (Object key : keys) {
      buffer.append(this.getValue(Strings.nullToEmpty(key)));
    }
    return buffer.toString();
  }

  public int getEventId() {
    // Like getWhen, this needs EVENT_ID_PARAMETER_KEY, which actionPerformed stores.
    return (Integer) this.getParameter(EVENT_ID_PARAMETER_KEY);
  }

  /**
   * The action's work; its result is what a synchronous execute returns.
   */
  abstract protected boolean doExecute() throws Throwable;

  public String toString() {
    String actionId = this.getID();
    String command = this.getActionCommand();
    return String.format("Action: command(%s) id(%s) hashCode(%d)", command, actionId, this.hashCode());
  }

  /**
   * Name given to the Async_task; subclasses may override it.
   */
  protected String task_id() {
    return getActionCommand();
  }

  /**
   * Runs doExecute off the dispatch thread for async actions; it is not exclusive and uses
   * priority 5.
   */
  private class Async_task extends Task_base {
    public Async_task() {
      super(Swing_action_base.this.task_id());
      exclusive_execution(false);
    }

    protected void asyncExecution() throws Throwable {
      // Passes -1 as minimum and maximum, and the action as source of the progress events.
      this.start_progress(-1, -1, Swing_action_base.this);
      try {
        Swing_action_base.this.doExecute();
      } finally {
        Swing_action_base.this.firePostExecution();
      }
      this.end_progress(Swing_action_base.this);
    }

    protected int getExecutionPriority() {
      return 5;
    }

    /**
     * Only a completed run clears parameters and restores buses through postExecution; a failure
     * goes to handleFailure instead.
     */
    protected void executionStopped(boolean completed) {
      if (!completed) {
        Swing_action_base.this.handleFailure(getException());
      } else {
        Swing_action_base.this.postExecution();
      }
    }
  }

  /**
   * Hook for subclasses: returning false cancels the run before any listener is called.
   */
  protected boolean preExecution() {
    return true;
  }

  /**
   * Clears all parameters and puts back the buses saved by execute(Map), ending one execution's
   * state.
   */
  protected void postExecution() {
    this.parameters.clear();
    this.progressSourceHelper(previous_progress_event_bus);
    this.messageSourceHelper(previous_message_event_bus);
  }

  protected void firePreExecution() {
    for (ActionExecutionListener listener : listeners) {
      listener.preExecution(this);
    }
  }

  protected void firePostExecution() {
    for (ActionExecutionListener listener : listeners) {
      listener.postExecution(this);
    }
  }

  public void addActionExecutionListener(ActionExecutionListener listener) {
    listeners.add(listener);
  }

  public void removeActionExecutionListener(ActionExecutionListener listener) {
    listeners.remove(listener);
  }

  /**
   * Re-fires each face property change from the action under the same name.
   */
  private class ActionFaceListener implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent evt) {
      Swing_action_base.this.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
    }
  }

  @Override
  public void start_progress(int min, int max) {
    // The action itself is given as the progress source.
    this.progressSourceHelper().start_progress(min, max, this);
  }

  @Override
  public void increment_progress(int value) {
    this.progressSourceHelper().increment_progress(value);
  }

  @Override
  public void end_progress() {
    this.progressSourceHelper().end_progress(this);
  }
}
