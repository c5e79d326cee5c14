/*
 * Hosts a wizard's pages in a Swing panel and drives navigation between them. createUI nests three
 * layers: the title area wraps the button area, which wraps a grid panel holding the page
 * container and a progress monitor. Each button created by addButton carries a Swing_action whose
 * controller is this container, and execute maps each command to a handler. The handlers ask the
 * Wizard for a page and call showView, which sets currentPage and swaps the displayed component.
 * update then refreshes the title, message and button states from currentPage, the state that most
 * methods share. run attaches a Task's progress and message listeners, and on_stop_progress
 * detaches them.
 */
package fad.swingXt.wizard;

import fad.app.IApplicationPage;
import fad.app.IApplicationWindow;
import fad.app.IPageDescriptor;
import fad.app.IView;
import fad.app.IViewDescriptor;
import fad.app.IViewListener;
import fad.app.impl.Application;
import fad.swingXt.Memento;
import fad.swingXt.Swing;
import fad.swingXt.Swing_insets;
import fad.swingXt.Swing_panel;
import fad.swingXt.action.ActionFace;
import fad.swingXt.action.ActionStateListener;
import fad.swingXt.action.ActionToActionController;
import fad.swingXt.action.Action_controller;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_list;
import fad.swingXt.dialog.ButtonAreaContainer;
import fad.swingXt.dialog.ButtonAreaPanel;
import fad.swingXt.dialog.DefaultTitleAreaContainer;
import fad.swingXt.dialog.TitleAreaContainer;
import fad.swingXt.event.Message_event_listener;
import fad.swingXt.event.Message_event_object;
import fad.swingXt.event.Progress_event_listener;
import fad.swingXt.event.Progress_event_object;
import fad.swingXt.task.SequenceItemView;
import fad.swingXt.task.Task;
import fad.util.Stopwatch;
import fad.util.SystemUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class DefaultWizardContainer extends AbstractWizardContainer
    implements ButtonAreaContainer, WizardContainer, Action_controller,
    Message_event_listener, Progress_event_listener, TitleAreaContainer,
    ActionListener, IApplicationPage
{
    /**
     * Set by setApplicationWindow; while it is null, getApplicationWindow resolves the window from
     * the Swing ancestor instead.
     */
    private IApplicationWindow window;
    private IPageDescriptor descriptor;
    /**
     * execute, hasAction and isEnabled compare against literals equal to these values, so changing
     * a constant here does not change their dispatch.
     */
    public static final String NEXT_COMMAND = "cmd_next";
    public static final String LEVEL_COMMAND = "cmd_level";
    public static final String BACK_COMMAND = "cmd_previous";
    public static final String FINISH_COMMAND = "cmd_finish";
    public static final String STORE_COMMAND = "cmd_save";
    public static final String CLOSE_COMMAND = "cmd_close";
    public static final String CANCEL_COMMAND = "cmd_cancel";
    public static final String HELP_COMMAND = "cmd_help";
    /**
     * Created lazily by getTitleAreaContainer; createUI forces its creation during construction.
     */
    private TitleAreaContainer titleAreaContainer;
    /**
     * Created lazily by getButtonAreaContainer; addNotify and removeNotify read the field directly
     * and rely on createUI having already set it.
     */
    private ButtonAreaContainer buttonAreaContainer;
    protected Wizard wizard;
    private Swing_panel contentPane;
    /**
     * Holds the component of the page being shown; setContentPane replaces it in the grid.
     */
    private JComponent pageContainer;
    private SequenceItemView progressMonitor;
    private String pageMessage;
    private String pageDescription;
    private Task item;
    /**
     * Changed only by showView; getActiveView returns it, and updateButtons and updateMessage do
     * nothing while it is null.
     */
    protected WizardPage currentPage;

    /**
     * Builds the panel without a wizard, so initActions does not run and no help button is added;
     * no page is shown until showView is called.
     */
    public DefaultWizardContainer()
    {
        createUI();
        createButtons();
    }

    /**
     * Order matters: the wizard must be set before createButtons checks isHelpAvailable, and
     * showStartingPage runs last because swapPage needs the page container that createUI builds.
     */
    public DefaultWizardContainer(Wizard wizard)
    {
        setWizard(wizard);
        initActions();
        createUI();
        createButtons();
        showStartingPage();
    }

    /**
     * Binds next and back under their command keys for keystrokes anywhere inside the panel;
     * addButton later puts Swing_actions under the same keys, replacing these map entries.
     */
    protected void initActions()
    {
        ActionMap am = getActionMap();
        InputMap im = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionToActionController al;

        al = new ActionToActionController(this, NEXT_COMMAND);
        am.put(al.getActionCommand(), al);
        im.put(al.getAccelerator(), al.getActionCommand());

        al = new ActionToActionController(this, BACK_COMMAND);
        am.put(al.getActionCommand(), al);
        im.put(al.getAccelerator(), al.getActionCommand());
    }

    public void addActionListener(ActionListener al)
    {
        getButtonAreaContainer().addActionListener(al);
    }

    public void removeActionListener(ActionListener al)
    {
        getButtonAreaContainer().removeActionListener(al);
    }

    protected TitleAreaContainer getTitleAreaContainer()
    {
        if (titleAreaContainer != null)
            return titleAreaContainer;

        titleAreaContainer = new DefaultTitleAreaContainer();
        return titleAreaContainer;
    }

    public void setTitleAreaVisible(boolean visible)
    {
        getTitleAreaContainer().setTitleAreaVisible(visible);
    }

    /**
     * The listener is removed here so that a later addNotify, for example after re-parenting, adds
     * it again instead of stacking a second one.
     */
    public void removeNotify()
    {
        buttonAreaContainer.removeActionListener(this);
        super.removeNotify();
    }

    public void addNotify()
    {
        buttonAreaContainer.addActionListener(this);
        super.addNotify();
    }

    protected ButtonAreaContainer getButtonAreaContainer()
    {
        if (buttonAreaContainer != null)
            return buttonAreaContainer;

        buttonAreaContainer = new ButtonAreaPanel();
        return buttonAreaContainer;
    }

    /**
     * Button-area events go to buttonPressed, a subclass hook that does nothing here.
     */
    public void actionPerformed(ActionEvent e)
    {
        buttonPressed(e);
    }

    /**
     * The content pane must exist before the button area wraps it, and the button area before the
     * title area wraps it; only the outermost title area is added to this panel.
     */
    protected void createUI()
    {
        this.setLayout(new BorderLayout());

        getButtonAreaContainer().setContentPane(createContentPane());
        getTitleAreaContainer().setContentPane((JComponent) getButtonAreaContainer());
        this.add((JComponent) getTitleAreaContainer());
    }

    /**
     * Gives the wizard a back-link to this container, so it can call updateButtons and similar
     * methods.
     */
    protected void setWizard(Wizard wizard)
    {
        this.wizard = wizard;
        wizard.setWizardContainer(this);
    }

    public Wizard getWizard()
    {
        return wizard;
    }

    /**
     * Order of refresh: title, title bar (which also refreshes the message), message, then button
     * states.
     */
    protected void update()
    {
        updateTitle();
        updateTitleBar();
        updateMessage();
        updateButtons();
    }

    public void updateTitle()
    {
        Window window = SwingUtilities.getWindowAncestor(this);

        if (window != null)
        {
        }
    }

    /**
     * Times the removal and logs a warning only when the stopwatch reports the call as slow.
     */
    public void removeAllButtons()
    {
        Stopwatch watch = Stopwatch.emplace_started();

        try
        {
            getButtonAreaContainer().removeAllButtons();
        }      finally
        {
            if (watch.is_slow()) 
                SystemUtil.logger.warning("DefaultWizardContainer::removeAllButtons" + watch);
        }
    }

    /**
     * Derives button states from the active page and the wizard. When canFinish is true, the next
     * button is retargeted to FINISH_COMMAND and relabelled, so one button serves as both next and
     * finish. For example, on a final page the next button finishes, and after going back it is
     * restored to cmd_next with the label "Weiter".
     */
    public void updateButtons()
    {
        boolean endVisible = false;

        // Returns early while no page is shown, which includes every addButton call made during
        // construction.
        if (getActiveView() == null)
            return;

        AbstractButton ab;

        // The next button is looked up first by its command, then by the "Weiter" key.
        if ((ab = getButton(NEXT_COMMAND)) != null || (ab = getButton("Weiter")) != null)
            getButtonAreaContainer().registerDefaultButton((JButton) ab);

        if ((ab = getButton(BACK_COMMAND)) != null)
            ab.setEnabled(getWizard().isPreviousPageAvailable((WizardPage) getActiveView()));

        if (getWizard().canFinish())
        {
            if ((ab = getButton(NEXT_COMMAND)) != null)
            {
                String title = "Fertig";

                if (ab.getAction() != null)
                {
                    // The cast assumes any action on this button is a Swing_action, as addButton
                    // creates it.
                    Swing_action action = (Swing_action) ab.getAction();
                    action.setActionCommand(FINISH_COMMAND);
                    action.setName(title);
                    action.setEnabled(true);
                }
                else
                {
                    ab.setActionCommand(FINISH_COMMAND);
                    ab.setEnabled(true);
                }
                registerDefaultButton((JButton) ab);
            }
        }
        else
        {
            // Reads the action from the map, not from the button, so the restore below works even
            // when the button is no longer found under cmd_next.
            Action next = getActionMap().get(NEXT_COMMAND);
            if (next instanceof Swing_action && FINISH_COMMAND.equals(((Swing_action) next).getActionCommand()))
            {
                ((Swing_action) next).setActionCommand(NEXT_COMMAND);
                ((Swing_action) next).setName("Weiter");
            }
            if ((ab = getButton(NEXT_COMMAND)) != null)
                ab.setEnabled(getWizard().isNextPageAvailable((WizardPage) getActiveView())); 
        }
        // A separate finish button, if one was added, follows canFinish directly.
        if ((ab = getButton(FINISH_COMMAND)) != null)
            ab.setEnabled(getWizard().canFinish());
        if ((ab = getButton(CANCEL_COMMAND)) != null)
            ab.setEnabled(getWizard().canCancel());
        // endVisible stays false, so the else branch runs and a finish button, when present,
        // becomes the default.
        if (endVisible && !getWizard().canFinish())
        {
            if (getButton(NEXT_COMMAND) != null)
                registerDefaultButton((JButton) getButton(NEXT_COMMAND));
        }
        else
        {
            if (getButton(FINISH_COMMAND) != null)
                registerDefaultButton((JButton) getButton(FINISH_COMMAND));
        }
    }

    /**
     * An error message takes precedence. Otherwise the page message is shown, falling back to the
     * description: with message null and description "Enter name", the title area shows "Enter
     * name".
     */
    public void updateMessage()
    {
        if (getTitleAreaContainer() == null || getActiveView() == null)
            return;

        WizardPage page = (WizardPage) getActiveView();

        if (page.getErrorMessage() == null)
        {
            getTitleAreaContainer().setErrorMessage(null);
            pageMessage = page.getMessage();
            pageDescription = page.getDescription();
            if (pageMessage == null)
                getTitleAreaContainer().setMessage(pageDescription);
            else
                getTitleAreaContainer().setMessage(pageMessage);
        }
        else
        {
            getTitleAreaContainer().setErrorMessage(page.getErrorMessage());
        }
    }

    /**
     * A null page title becomes an empty string; the page image is passed through unchanged.
     */
    public void updateTitleBar()
    {
        if (getTitleAreaContainer() == null)
            return;

        WizardPage page = (WizardPage) getActiveView();
        // getActiveView is not checked for null here, unlike updateMessage, so this relies on a
        // page already being shown.
        String title = page.getTitle();
        if (title == null) 
            title = "";
        setTitleAreaText(title);
        setTitleAreaImage(page.getImage());
        updateMessage();
    }

    /**
     * Returns false and keeps the current view when the wizard reports no previous page;
     * nextPressed and pagePressed follow the same pattern.
     */
    protected boolean backPressed()
    {
        WizardPage page = null;

        page = getWizard().getPreviousPage((WizardPage) getActiveView());
        if (page == null) return false;
        showView(page);
        return true;
    }

    /**
     * Jumps straight to the page the wizard finds under the given name, which execute takes from
     * the "level" property.
     */
    protected boolean pagePressed(String level)
    {
        WizardPage page;
        page = getWizard().getPage(level);
        if (page == null) return false;
        showView(page);
        return true;
    }

    protected boolean nextPressed()
    {
        WizardPage page = null;

        page = getWizard().getNextPage((WizardPage) getActiveView());
        if (page == null) return false;
        showView(page);
        return true;
    }

    protected boolean finishPressed()
    {
        return getWizard().performFinish();
    }

    /**
     * performCancel is invoked for its effect; this method returns false either way.
     */
    protected boolean cancelPressed()
    {
        if (getWizard().performCancel())
        {
         ;
        }
        return false;
    }

    protected void buttonPressed(ActionEvent e)
    {
    }

    /**
     * Layout order: an optional help button, a filler, cancel, a 10 gap, back, a 5 gap, then next.
     * Help appears only when a wizard was set before this call.
     */
    protected void createButtons()
    {
        if (getWizard() != null && getWizard().isHelpAvailable())
            addButton(HELP_COMMAND, "Hilfe", false);
        addFiller();
        addButton(CANCEL_COMMAND, "Abbrechen", false);
        addGap(10);
        addButton(BACK_COMMAND, "Zurück", false);
        addGap(5);
        addButton(NEXT_COMMAND, "Weiter", false);
    }

    protected JComponent getPageContainer()
    {
        if (pageContainer != null)
            return pageContainer;

        // The page panel uses MigLayout with no insets, gaps or visual padding, so the page
        // component docked in it fills the space.
        pageContainer = new Swing_panel(new MigLayout("ins 0, gap 0, novisualpadding"));

        return pageContainer;
    }

    /**
     * Grid rows: the page container at row 1 through setContentPane and the progress monitor at
     * row 2. contentPane must be assigned before setContentPane, which adds to it.
     */
    protected JComponent createContentPane()
    {
        contentPane = new Swing_panel(new GridBagLayout());
        contentPane.setOpaque(false);

        // getPageContainer has already assigned the field, so setContentPane's remove call finds
        // nothing yet in the new grid.
        setContentPane(getPageContainer());

        progressMonitor = new SequenceItemView();
        progressMonitor.setBorder(BorderFactory.createEmptyBorder());
        GridBagConstraints gbc = Swing.makeGBC(0, 2, GridBagConstraints.HORIZONTAL);
        gbc.insets = Swing_insets.create(new Insets(5, 5, 5, 5));

        contentPane.add(progressMonitor, gbc);

        return contentPane;
    }

    public IView getActiveView()
    {
        return currentPage;
    }

    /**
     * Both the progress monitor and this container listen to the task; on_stop_progress removes
     * all four registrations. progressMonitor must already exist, which both constructors ensure
     * through createUI.
     */
    public void run(Task item)
    {
        this.item = item;
        this.item.addMessageListener(progressMonitor);
        this.item.addProgressListener(progressMonitor);
        this.item.addProgressListener(this);
        this.item.addMessageListener(this);
        this.item.execute();
    }

    public void showView(WizardPage page)
    {
        showView((IViewDescriptor) page);
    }

    /**
     * currentPage is set before this runs, so update reflects the new page. The shown event and
     * both page hooks fire after the buttons and title are refreshed, and revalidation comes last.
     */
    private void swapPage(WizardPage page)
    {
        Stopwatch watch = Stopwatch.emplace_started();
        JComponent component = page.getComponent();

        getPageContainer().removeAll();
        getPageContainer().add(component, "dock center");

        update();

        firePageShownEvent(page);
        page.onShowPage();
        onShowPage(page);

        Swing.revalidate_component(component);
       if (watch.is_slow()) 
            SystemUtil.logger.warning("DefaultWizardContainer::swapPage" + watch);
    }

    /**
     * A null descriptor or the page already shown returns currentPage unchanged. Any other
     * descriptor must be a WizardPage, or the cast throws ClassCastException. If the page belongs
     * to a different wizard, the container switches to that wizard first.
     */
    public IView showView(IViewDescriptor d)
    {
        Stopwatch watch = Stopwatch.emplace_started();
        WizardPage wp = null;

        if (d == null || d == currentPage) {return currentPage;}
        wp = (WizardPage) d;
        if (getWizard() != wp.getWizard())
            setWizard(wp.getWizard());

        wp.setWizardContainer(this);
        currentPage = wp;
        swapPage(wp);
        if (watch.is_slow()) 
            SystemUtil.logger.warning("DefaultWizardContainer::showView" + watch);

        return currentPage;
    }

    protected void onShowPage(WizardPage page)
    {
    }

    /**
     * A null starting page leaves the view unchanged, because showView returns early on null.
     */
    public void showStartingPage()
    {
        WizardPage page = null;
        page = getWizard().getStartingPage();

        showView(page);
        return;
    }

    public Container getContainer()
    {
        return this;
    }

    /**
     * Swaps the component in grid row 1, which fills both directions, and makes it the new page
     * container that pages are docked into.
     */
    public void setContentPane(Container container)
    {
        if (pageContainer != null)
            contentPane.remove(pageContainer);
        contentPane.add(container, Swing.makeGBC(0, 1, GridBagConstraints.BOTH));
        pageContainer = (JComponent) container;
    }

    public Container getContentPane()
    {
        return pageContainer;
    }

    /**
     * Undoes every registration made by run and hides the progress monitor; item must be the task
     * passed to run.
     */
    public void on_stop_progress(Progress_event_object o)
    {
        this.item.removeMessageListener(this);
        this.item.removeProgressListener(this);
        this.item.removeMessageListener(progressMonitor);
        this.item.removeProgressListener(progressMonitor);
        progressMonitor.setVisible(false);
    }

    public void on_progress_increment(Progress_event_object o)
    {
    }

    public void on_start_progress(Progress_event_object o)
    {
    }

    public void on_message(Message_event_object o)
    {
    }

    public void registerDefaultButton(JButton jb)
    {
        getButtonAreaContainer().registerDefaultButton(jb);
    }

    public void setMessage(String message, Image img)
    {
        getTitleAreaContainer().setMessage(message, img);
    }

    public void setMessage(String message)
    {
        getTitleAreaContainer().setMessage(message);
    }

    public void setErrorMessage(String message)
    {
        getTitleAreaContainer().setErrorMessage(message);
    }

    public void setTitleAreaText(String text)
    {
        getTitleAreaContainer().setTitleAreaText(text);
    }

    public void setTitleAreaImage(Image image)
    {
        getTitleAreaContainer().setTitleAreaImage(image);
    }

    /**
     * Each addButton overload that takes a button refreshes button states after adding, so a newly
     * added next, back or finish button is enabled correctly.
     */
    public AbstractButton addButton(AbstractButton ab)
    {
        AbstractButton button = getButtonAreaContainer().addButton(ab);
        updateButtons();
        return button;
    }

    public AbstractButton addButton(AbstractButton ab, boolean unrelatedGap)
    {
        AbstractButton button = getButtonAreaContainer().addButton(ab, unrelatedGap);
        updateButtons();
        return button;
    }

    public JButton addButton(String actionCommand, String title, boolean isDefault)
    {
        return addButton(actionCommand, title, isDefault, false);
    }

    /**
     * Creates a Swing_action with this container as controller and registers it in the action and
     * input maps under its command, replacing any entry from initActions. A next button is always
     * made the default: addButton(NEXT_COMMAND, "Weiter", false) still registers it.
     */
    public JButton addButton(String actionCommand, String title, boolean isDefault, boolean unit)
    {
        Swing_action action = new Swing_action();
        action.setActionCommand(actionCommand);
        action.setName(title);
        action.setController((Action_controller) this);

        InputMap input = this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap am = this.getActionMap();
        String key = action.getActionCommand();

        am.put(key, action);
        input.put(action.getAccelerator(), key);

        JButton button = new JButton(action);
        JButton ab = (JButton) getButtonAreaContainer().addButton(button, unit);
        if (NEXT_COMMAND.equals(actionCommand))
            isDefault = true;
        if (isDefault)
            getButtonAreaContainer().registerDefaultButton(ab);
        updateButtons();
        return ab;
    }

    public int getButtonCount()
    {
        return getButtonAreaContainer().getButtonCount();
    }

    public void addGap(int ps)
    {
        getButtonAreaContainer().addGap(ps);
    }

    public void addUnrelatedGap()
    {
        getButtonAreaContainer().addUnrelatedGap();
    }

    public void addFiller()
    {
        getButtonAreaContainer().addFiller();
    }

    public void addGap()
    {
        getButtonAreaContainer().addGap();
    }

    public AbstractButton getButton(String command)
    {
        return getButtonAreaContainer().getButton(command);
    }

    public void setButtonBarSeparatorVisible(boolean visible)
    {
        getButtonAreaContainer().setButtonBarSeparatorVisible(visible);
    }
  /**
   * Requires setDescriptor to have been called first, as WizardDialog.createPage does.
   */
  @Override
    public String getId()
  {
    return getDescriptor().getId();
  }
  @Override
    public boolean close()
  {
    return true;
  }
  @Override
    public boolean isClosing()
  {
    return false;
  }
  @Override
    public JComponent getComponent()
  {
    return this;
  }

  public IView getLastView()
  {
    return null;
  }
  @Override
  public void setApplicationWindow(IApplicationWindow window)
  {
    this.window = window;
  }
  @Override
  public IApplicationWindow getApplicationWindow()
  {
    // Without an explicit window, the window manager maps the Swing window ancestor to its
    // application window.
    if (window == null) {
      Window window = Swing.window_ancestor(this);
      return Application.getWindowManager().getAppWindow(window);
    }
    return window;
  }
  @Override
  public void setDescriptor(IPageDescriptor descriptor)
  {
    this.descriptor = descriptor;
  }


  /**
   * Looks the id up as an application bean and throws IllegalArgumentException when the bean is
   * missing or is not a view descriptor.
   */
  protected IViewDescriptor getViewDescriptor(String id)
  {
    Object bean = Application.getInstance().getBean(id);
    if (bean instanceof IViewDescriptor) {
      return (IViewDescriptor)bean;
    }
    throw new IllegalArgumentException("no viewDescriptor: " + id + " found");
  }
/**
 * The resolved descriptor goes through showView(IViewDescriptor), so it must also be a WizardPage.
 */
@Override
  public IView showView(String viewId)
  {
    return showView(getViewDescriptor(viewId));
  }
@Override
  public boolean close(IView view)
  {
    return false;
  }
/**
 * Only the current page is tracked, so these view-list queries return null, false or -1 whatever
 * the argument.
 */
@Override
  public IView[] getViews()
  {
    return null;
  }
@Override
  public boolean contains(IView view)
  {
    return false;
  }
@Override
  public int indexOf(IView view)
  {
    return -1;
  }
@Override
  public Swing_action_list getActions()
  {
    return null;
  }
@Override
  public IView getView(int index)
  {
    return null;
  }
@Override
  public IView getView(String id)
  {
    return null;
  }
@Override
  public IPageDescriptor getDescriptor()
  {
    return descriptor;
  }
@Override
  public void addViewListener(IViewListener listener)
  {
  }
@Override
  public void removeViewListener(IViewListener listener)
  {
  }
@Override
  public void restoreState(Memento memento)
  {
  }
@Override
  public void saveState(Memento memento)
  {
  }
  public WizardPage getCurrentPage() {
    return (WizardPage)getActiveView();
  }
/**
 * Unlike the other addButton overloads, this one does not call updateButtons afterwards.
 */
@Override
  public AbstractButton addButton(AbstractButton button, boolean unrelatedSpace, boolean leftDock) {
    return this.getButtonAreaContainer().addButton(button, unrelatedSpace, leftDock);
  }
@Override
  public void set_active_view_on_close(IView view) {
  }
@Override
  public void active_view() {
  }
@Override
  public void active_view(IView view) {
  }
  @Override
  public void addStateListener(ActionStateListener listener) {
  }
/**
 * Maps each command to its handler and returns that handler's result; unknown commands return
 * false. cmd_level needs a non-null properties map with a String under "level".
 */
@Override
  public boolean execute(String action_command, Map<Object, Object> properties) {
    if ("cmd_close".equals(action_command))
      return getWizard().performClose();
    else if ("cmd_next".equals(action_command))
    {
      return nextPressed();
    }
    else if ("cmd_level".equals(action_command))
    {
      String level = (String)properties.get("level");
      return pagePressed(level);
    }
    else if ("cmd_previous".equals(action_command))
      return backPressed();
    else if ("cmd_finish".equals(action_command))
      return finishPressed();
    else if ("cmd_cancel".equals(action_command))
    {
      return cancelPressed();
    }
    
    return false;
  }
@Override
  public boolean hasAction(String action_command) {
    // Reports exactly the six commands that execute dispatches.
    if ("cmd_next".equals(action_command))
      return true;
    if ("cmd_level".equals(action_command))
      return true;
    if ("cmd_previous".equals(action_command))
      return true;
    if ("cmd_close".equals(action_command))
      return true;
    if ("cmd_finish".equals(action_command))
      return true;
    if ("cmd_cancel".equals(action_command))
    {
      return true;
    }
    
    return false;
  }
@Override
  public boolean isEnabled(String action_command) {
    // Previous and next depend on the wizard and the active page; close, level (compared
    // case-insensitively), finish, cmd_background and cancel always report true.
    if ("cmd_close".equals(action_command))
      return true;
    if ("cmd_level".equalsIgnoreCase(action_command))
      return true;
    if ("cmd_previous".equals(action_command))
      return getWizard().isPreviousPageAvailable((WizardPage)getActiveView());
    if ("cmd_next".equals(action_command))
      return getWizard().isNextPageAvailable((WizardPage)getActiveView());
    if ("cmd_finish".equals(action_command))
      return true;
    if ("cmd_background".equals(action_command))
      return true;
    if ("cmd_cancel".equals(action_command))
    {
      return true;
    }
    
    return false;
  }
@Override
  public void removeStateListener(ActionStateListener listener) {
  }
@Override
  public void dispose() {
  }
@Override
  public void on_progress_extent(Progress_event_object event) {
  }
@Override
  public void on_progress_end(Progress_event_object event) {
  }
@Override
  public ActionFace getFace(String action_command)
  {
    return null;
  }
@Override
  public int domain_object_count()
  {
    return 0;
  }
@Override
  public int selected_domain_object_count()
  {
    return 0;
  }
@Override
  public Memento getMemento()
  {
    return null;
  }
@Override
  public void refresh()
  {
  }
@Override
  public Collection<Action> actions_for_button_bar()
  {
    return null;
  }
@Override
  public void actions_for_button_bar(Collection<Action> actions_in_buttonbar)
  {
  }
  
  
}
