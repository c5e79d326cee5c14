/*
 * Process-wide application singleton: it holds the advisor, launcher, window manager, registered
 * beans and action map, and owns two executors shared by the whole program. Most settings and
 * operations are delegated to the advisor reached through app_advisor, which goes through
 * getInstance, so setAdvisor must run before those calls. Persistent state is an XML memento that
 * is loaded lazily from application.xml in the user's local app data and written back by
 * saveMemento through a temporary file. Closing runs the advisor's close callbacks, then the
 * registered shutdown tasks, then exits the JVM; restart reuses that path with a task that
 * launches a new process.
 */
package fad.app.impl;

import fad.app.IApplicationWindow;
import fad.app.IPageDescriptor;
import fad.app.impl.dialog.Application_dialog;
import fad.extension.INExtensionManager;
import fad.lang.Types;
import fad.swingXt.Hyperlink_visit_listener;
import fad.swingXt.Memento;
import fad.swingXt.Swing;
import fad.swingXt.XML_memento;
import fad.swingXt.action.Action_mgr;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.action.Swing_action_factory;
import fad.swingXt.plaf.osx.OSXAdapter;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;
import fad.util.Assert;
import fad.util.SystemUtil;
import fad.util.Version;
import fad.util.concurrency.Thread_factory_builder;
import fad.util.io.Files;
import fad.xml.dom.Document;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import net.evvemex.ida.gui.Fifo_queue;
import net.evvemex.idif.DesktopSystem;
import net.evvemex.idif.NativeServiceManager;

import ixrerix.Xml;

public class Application {

  public static boolean IDE_MODE = SystemUtil.IDE_MODE;
  public static boolean SERVER_MODE = SystemUtil.SERVER_MODE;

  private final static String PROPERTY_SPLASHSCREEN = "splashScreen";
  /**
   * Set by the constructor itself, by load, or lazily by getInstance; whichever runs last wins.
   */
  private static Application INSTANCE;

  private static final Map<String, Boolean> testMode = new HashMap<String, Boolean>();

  private Memento memento;
  private static File runtime_stats_file;

  private Document license;

  private static XML_memento runtime_stats_memento = null;
  private static boolean restarting = false;

  /**
   * Tasks that close runs just before exit. Because this is a HashSet, duplicates collapse and the
   * run order is unspecified.
   */
  private final Set<Task> shutdown_items = new HashSet<Task>();

  private Application_advisor advisor;

  private ActionMap actionMap;
  private WindowManager windowManager;
  private String startingPageId;

  /**
   * Wall-clock milliseconds at construction; uptime subtracts it from the current time.
   */
  private final long startup_timestamp;

  private Application_launcher launcher;

  private static final ExecutorService service;
  private static final ScheduledExecutorService single_executor_service;

  /**
   * Beans added through registerBean; getBean consults this map before the extension manager.
   */
  private final Map<String, Object> beans = new HashMap<String, Object>(100);

  static {
     // The worker threads are non-daemon, so they keep the JVM alive on their own; close ends the
     // process with System.exit.
     ThreadFactory thread_factory = new Thread_factory_builder().name_format("Application Thread-Pool %d").daemon(false).priority(4).build();
     // One core is left free, but at least three threads are used: 8 cores give 7 threads, and 2
     // cores give 3.
     int cores = Math.max(SystemUtil.cpu_core_count() - 1, 3);
     // Core and maximum size are equal and the queue is unbounded, so the pool stays at that fixed
     // size and extra tasks wait in the queue.
     service = new ThreadPoolExecutor(cores, cores, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), thread_factory);
     // A separate single-threaded scheduler, so tasks submitted here run one after another.
     single_executor_service = Executors.newSingleThreadScheduledExecutor(new Thread_factory_builder().name_format("Application Single Thread Pool").daemon(false).priority(4).build());
  }

  /**
   * Runs the given runnable on the main thread.
   */
  public static void dispatch_to_main(final Runnable runnable) {
    // Creating the future is the only step. The runnable runs inside call_impl, and the null
    // result is not read here.
    new Main.Main_future() {
      @Override
      protected Object call_impl() {
        runnable.run();
        return null;
      }
    };
  }
  public boolean isApplicationStart() {
    // Throws NullPointerException if setLauncher has not been called.
    return getLauncher().isApplicationStart();
  }

  protected Application() {
    // Registered as the singleton first, so getInstance returns this object even while the rest of
    // construction is still running.
    INSTANCE = this;
    startup_timestamp = new Date().getTime();

    // The quit handler is installed only on macOS with a JVM older than 1.9. It calls close()
    // reflectively, and any lookup failure is only logged.
    if (SystemUtil.is_mac() && SystemUtil.getRunningJvmVersion().compareTo(new Version("1.9")) < 0) {
      try {
        OSXAdapter.setQuitHandler(this, getClass().getDeclaredMethod("close", (Class<?>[]) null));
      } catch (Exception e) {
        Assert.debug(e);
      }
    }
  }

  public static void start(Runnable runnable) {
      // Runs on the shared fixed-size pool, so the runnable may wait behind other tasks.
      global_execution_service().submit(runnable);
  }

  /**
   * Starts the first runnable in the fifo queue and enqueues the rest. This ensures, that runnables in the fifo queue are executed in order.
   * @param runnable
   * @param queue
   */
  public static void start(final Runnable runnable, final Fifo_queue<Runnable> queue) {
    boolean first;

      Runnable wrapper = new Runnable() {
        @Override
        public void run() {
          // Only the queue head runs, so only one body runs at a time.
          runnable.run();
          // The head is still queued while it runs and removes itself here, then starts the next head.
          Runnable next;
          synchronized (queue) {
            // remove(this) takes out this wrapper itself. If runnable.run() throws, this hand-off
            // is skipped and the wrapper stays at the head.
            queue.remove(this);
            next = queue.peek();
          }
          if (next != null)
            start(next);
        }
     };

    synchronized (queue) {
      // Testing for emptiness and adding under one lock means exactly one caller, the one that
      // found the queue empty, starts the chain.
      first = queue.isEmpty();
      queue.add(wrapper);
    }

    // The head stays queued while it runs, so callers arriving meanwhile see a non-empty queue and
    // only enqueue.
    if (first)
      start(wrapper);
  }

  public void initialize_runtime_stats() {
    // The file is recreated on every call: an existing one is deleted, then a fresh memento named
    // runtime_stats is written into it.
    File dir = app_advisor().getUserData().getLocalAppData();
    runtime_stats_file = new File(dir.getAbsolutePath().concat("/runtime_stats.xml"));
    if (runtime_stats_file.exists()) {
      runtime_stats_file().delete();
    }
    try {
      runtime_stats_file.createNewFile();
      // If createNewFile throws, this assignment is skipped and runtime_stats_memento keeps its
      // previous value, which starts as null.
      runtime_stats_memento = new XML_memento("runtime_stats", getName());
      FileWriter writer = new FileWriter(runtime_stats_file);
      try {
        runtime_stats_memento.save(writer);
      } finally {
        writer.close();
      }
    } catch (IOException e) {
      Assert.debug(e);
    }
  }

  public static ScheduledExecutorService single_executor_service() {
    return single_executor_service;
  }

  public static ExecutorService global_execution_service() {
    return service;
  }

  public static boolean is_awt_headless() {
    return Swing.is_awt_headless();
  }

  /**
   * Sets the {@link Application_advisor} for this application.
   *
   * @param advisor the value to set
   */
  public void setAdvisor(Application_advisor advisor) {
    this.advisor = advisor;
    this.advisor.setApplication(this);
  }

  /**
   * Returns the advisor for this application
   *
   * @return the advisor
   */
  public static <T extends Application_advisor> T app_advisor() {
    // Unchecked cast to the caller's expected advisor type, so a wrong type fails at the caller's
    // assignment. Returns null before setAdvisor has run.
    return (T) getInstance().advisor;
  }

  /**
   * Sets the starting page id
   *
   * @param startingPageId the startingPageId
   */
  public void setStartingPageId(final String startingPageId) {
    this.startingPageId = startingPageId;
  }

  /**
   * Sets the launcher for this application.
   *
   * @param launcher the value to set
   */
  public void setLauncher(Application_launcher launcher) {
    this.launcher = launcher;
  }

  /**
   * Returns the launcher for this application
   *
   * @return the launcher
   */
  public Application_launcher getLauncher() {
    return launcher;
  }

  /**
   * Returns the starting page id
   *
   * @return the startingPageId
   */
  public String getStartingPageId() {
    return startingPageId;
  }

  public static void restart() {
    // Restarts with no extra system properties and with force set to true.
    restart(new HashMap<String, String>());
  }

  public static void restart(boolean force) {
    restart(new HashMap<String, String>(), force);
  }

  public static void restart(Map<String, String> params) {
    restart(params, true);
  }

  private static void restart_in_ide_mode() {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void  run() {
        restarting = true;
        System.out.println("A restart is required. Please restart your app!");
        // In IDE mode no new process is launched: state is saved and the JVM exits, leaving the
        // restart to the user.
        getInstance().saveMemento();
        System.exit(0);
      }
    });
  }

  public static void restart(final Map<String, String> params, final boolean force) {
    // The flag is set synchronously, before the deferred work below runs on the Swing thread.
    restarting = true;
    if (SystemUtil.IDE_MODE) {
      restart_in_ide_mode();
    } else {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void  run() {
          // The hook runs among the shutdown items inside close, which ends with System.exit, so
          // the relaunch happens just before this process exits.
          RestartHook restart_hook = new RestartHook(params);
          Application.getInstance().addShutdownItem(restart_hook);
          Application.getInstance().close(force);
          Application.getInstance().removeShutdownItem(restart_hook);
        }
      });
    }
  }

  public void saveMemento() {
    try {
        File state = createApplicationStateFile();
        // State is written to application.xml.new first and only then swapped in, so a failure
        // while writing leaves the existing application.xml as it was.
        File new_file = new File(state.getParent(),"application.xml.new");
        FileWriter writer = new FileWriter(new_file);
        try {
          // When no memento is cached, getMemento reads application.xml first and falls back to a
          // new empty memento.
          Memento memento = getMemento();

          if (memento != null) {
            ((XML_memento)memento).save(writer);
          }
        } finally {
          writer.close();
        }

        if (state.exists())
          state.delete();
        // Delete, then rename: between the two steps only the .new file holds the state.
        new_file.renameTo(state);
    } catch (Exception e) {
        Assert.debug(e);
    }
  }

  public long starttime() {
    return startup_timestamp;
  }
  
  public long uptime() {
    return new Date().getTime() - startup_timestamp;
  }
  
  /**
   * Sets the application instance.
   *
   * @param app the application
   */
  public static void load(Application app) {
    INSTANCE = app;
  }

  protected void init(boolean macOSXApp) {
    // Headless runs skip Swing setup and the close observer entirely.
    if (GraphicsEnvironment.isHeadless())
      return;

    Swing.swing_initialize();
    if (!macOSXApp) {
      // Outside macOS application mode, closing the last frame ends the application through
      // CloseObserver.
      getWindowManager().addObserver(new CloseObserver());
    }
  }

  public static String get(String property, String fallback) {
    return app_advisor().getProperties().getProperty(property, fallback);
  }

  public static boolean enabled(String property, boolean fallback) {
    // The fallback is turned into a string first, so a missing property with fallback true parses
    // "true". Any stored value goes through Types.bool.
    return Types.bool(app_advisor().getProperties().getProperty(property, String.valueOf(fallback)));
  }


  public Memento getMemento() {
    // Loaded once and cached; later calls return the same object even if the file changes on disk.
    if (memento == null) {
      File applicationState = getApplicationStateFile();
      if (applicationState != null) {
        try {
          memento = XML_memento.read(Xml.xml_input_source(applicationState));
        } catch (IOException e) {
          Assert.debug(e);
        }
      }
      // Covers a missing file, a failed migration and an IOException while reading; each yields a
      // new empty memento named application.
      if (memento == null) {
        memento = new XML_memento("application", getName());
      }
    }
    return memento;
  }

  public static File runtime_stats_file() {
    return runtime_stats_file;
  }
  public static XML_memento runtime_stats_memento() {
    return runtime_stats_memento;
  }

  public void close() {
    close(true);
  }
  /**
   * Close the Application.
   */
  public void close(boolean save){
    // Order matters: the advisor is warned, closed with the save flag and told it is closed. Then
    // the shutdown tasks run, and the JVM exits with status 0.
    app_advisor().on_application_should_close();

    app_advisor().close(save);

    app_advisor().on_application_closed();

    for (Task item : shutdown_items) {
      item.execute();
    }

    System.exit(0);
  }
  public void addShutdownItem(Task item) {
    shutdown_items.add(item);
  }
  public void removeShutdownItem(Task item) {
    shutdown_items.remove(item);
  }
  private File getApplicationStateFile() {
    if (app_advisor() != null) {
      File local_app_data = app_advisor().getUserData().getLocalAppData();
      // A state file under the older hidden name is moved to application.xml. If the move fails,
      // null is returned and no state is loaded.
      File application_state_old = new File(local_app_data, ".application.xml");
      File application_state = new File(local_app_data, "application.xml");

      // check for old location
      if (application_state_old.exists()) {
        try {
          Files.move(application_state_old, application_state);
          return application_state.getAbsoluteFile();
        } catch (Exception e) {
          Assert.debug(e);
        }
        return null;
      } else if (application_state.exists()) {
        return application_state.getAbsoluteFile();
      }
    }
    // Also null when no advisor is set or when neither file exists.
    return null;
  }

  /**
   * Create or find application save state file
   * @return file for application state
   */
  private File createApplicationStateFile() {
    File dir = app_advisor().getUserData().getLocalAppData();
    File file = new File(dir,"application.xml");
    if (!file.exists()) {
      try {
        // Parent directories are created as needed; an IOException is logged and yields null.
        file.getParentFile().mkdirs();
        file.createNewFile();
      } catch (IOException e) {
        Assert.debug(e);
        return null;
      }
    }
    return file.getAbsoluteFile();
  }

  /**
   * Returns whether the application has been loaded.
   *
   * @return true if the application has been loaded, false otherwise
   */
  public static boolean isLoaded() {
    return INSTANCE != null;
  }

  protected String getName() {
    if (app_advisor() != null) {
      String name = app_advisor().name();
      if (name == null) {
        // substring starts at the last dot itself, so a class fad.app.impl.Application yields
        // ".Application".
        name = getClass().getName();
        int index = name.lastIndexOf(".");
        return name.substring(index);
      }
      return name;
    }
    return null;
  }

  public String getVendor() {
    // The advisor's vendor wins; otherwise a fixed default string is returned, so the result is
    // never null.
    String vendor = null;
    if (app_advisor() != null) {
      vendor = app_advisor().getVendor();
    }
    if (vendor == null) {
      vendor = "evvemex";
    }
    return vendor;
  }

  public ApplicationConfiguration getConfiguration() {
    return app_advisor().getConfiguration();
  }

  @Deprecated
  public static IApplicationWindow getActiveWindow() {
    return getWindowManager().getActiveWindow();
  }

  public void open(URI uri) {
    // The advisor gets the first chance; the desktop fallback runs only if it returns false.
    if (!app_advisor().open(uri)) {
      try {
        DesktopSystem.open(uri.toURL());
      } catch (MalformedURLException e) {
          try {
            Desktop.getDesktop().browse(uri);
          } catch (Exception e2) {
            throw new RuntimeException(e2);
          }
      }
    }
  }

  public void openWindow(IPageDescriptor page) {
    // Both public open methods reject calls made off the Swing event thread through
    // Assert.check_arg.
    Assert.check_arg(java.awt.EventQueue.isDispatchThread(), "must be called on Swing Dispatch Thread");
    initWindow(createNewWindow()).showPage(page);
  }

  public void openDialog(IPageDescriptor page) {
    Assert.check_arg(java.awt.EventQueue.isDispatchThread(), "must be called on Swing Dispatch Thread");
    initWindow(createNewDialog()).showPage(page);
  }

  void openWindow(String startingPageId) {
    // Unlike the public variants, this one performs no event-thread check and shows a page by id.
    initWindow(createNewWindow()).showPage(startingPageId);
  }

  private IApplicationWindow initWindow(IApplicationWindow applicationWindow) {
    // The window is added to the manager before the manager is set on it. It is then returned so
    // the caller can show a page.
    getWindowManager().add(applicationWindow);
    applicationWindow.setWindowManager(getWindowManager());
    return applicationWindow;
  }

  private IApplicationWindow createNewDialog() {
    Object bean = getBean("applicationWindow");
    if (bean != null && bean instanceof IApplicationWindow) {
      return (IApplicationWindow) bean;
    } else {
      return new Application_dialog();
    }
  }

  private IApplicationWindow createNewWindow() {
    // Uses the same bean name as createNewDialog, so one registered window bean replaces both the
    // default frame and the default dialog. When it was registered through registerBean, every
    // call returns that same instance.
    Object bean = getBean("applicationWindow");
    if (bean != null && bean instanceof IApplicationWindow) {
      return (IApplicationWindow) bean;
    } else {
      return new Default_application_window();
    }
  }

  private void configureActionMap(ActionMap actionMap) {
    // Each entry is an ActionDispatcher keyed by its own command string; doExecute chooses the
    // behaviour from that string.
    actionMap.put("cmd_exit", new ActionDispatcher("cmd_exit"));
    actionMap.put("cmd_about", new ActionDispatcher("cmd_about"));
    actionMap.put("cmd_uri", new ActionDispatcher("cmd_uri"));
    actionMap.put("cmd_gc", new ActionDispatcher("cmd_gc"));
  }

  public ActionMap getActionMap() {
    if (actionMap == null) {
      // Built on first request and reused afterwards.
      actionMap = new ActionMap();
      configureActionMap(actionMap);
    }
    return actionMap;
  }

  public List<javax.swing.Action> getMenuBarActions() {
    return null;
  }

  public List<javax.swing.Action> getToolBarActions() {
    return null;
  }

  public String getProperty(String property) {
    return app_advisor().getProperty(property);
  }

  public static <T> T getObject(String beanName, Class<T> clazz) {
    // The result is an unchecked cast of getBean's value, so a type mismatch shows up as a
    // ClassCastException where the caller uses it.
    return (T) Application.getInstance().getBean(beanName);
  }

  public static <T> T getObject(String beanName) {
    return (T) getObject(beanName, null);
  }

  public Object getBean(String beanName) {
    return getBean(beanName, null);
  }

  public final void registerBean(String beanName, Object bean) {
    beans.put(beanName, bean);
  }

  public Object getBean(String beanName, Object[] properties) {
    // Registered beans take precedence. A null entry counts as absent and falls through to the
    // extension manager.
    Object bean = beans.get(beanName);
    if (bean != null) {
      return bean;
    } else {
      try {
        if (properties == null) {
          return INExtensionManager.getInstance().getObject(beanName);
        } else {
          return INExtensionManager.getInstance().getObject(beanName, properties);
        }
      } catch (Throwable e) {
        // Any failure in the extension manager, Errors included, becomes a RuntimeException whose
        // message names the bean.
        throw new RuntimeException("application.xml error getting " + beanName);
      }
    }
  }

  public static boolean isDebugMode() {
    return isDebugMode(null);
  }

  public static boolean isDebugMode(String property) {
    return SystemUtil.isDebugMode(property);
  }

  public static Application getInstance() {
    // Creates a plain Application on the first call when none exists; an exception from the
    // constructor is logged rather than thrown.
    if (INSTANCE == null) {
      try {
        INSTANCE = new Application();
      } catch (Exception e) {
        Assert.debug(e);
      }
    }
    return INSTANCE;
  }

  public static WindowManager getWindowManager() {
    // The window manager is created lazily on the singleton at first access.
    if (getInstance().windowManager == null) {
      getInstance().windowManager = new WindowManager();
    }
    return getInstance().windowManager;
  }

  public Action_mgr getActionManager() {
    return app_advisor().getActionManager();
  }

  public Swing_action_factory getActionFactory() {
    return app_advisor().getActionFactory();
  }

  @Deprecated
  public Document getConfig() {
    if (getLauncher() != null) {
      // Wraps the launcher's startup configuration in a new Document on each call; returns null
      // when there is no launcher.
      return new Document(getLauncher().getStartupConfiguration());
    } else {
      return null;
    }
  }

  public void setLicense(Document license) {
    this.license = license;
  }

  public Document getLicense() {
    return license;
  }

  /**
   * Shutdown task that launches a new process from the launcher system property, passing each
   * restart parameter as a system property.
   */
  private static class RestartHook extends Task_base {
    private final Map<String, String> params;

    public RestartHook(Map<String, String> params) {
      this.params = params;
      setAsynchronousEnabled(false);
    }

    @Override
    protected void executionStopped(boolean canceled) {
    }

    @Override
    protected void asyncExecution() {
      // The command is the evvemex.launcher property followed by one setting per param. For
      // example, key=a becomes -Dkey=a on Windows and -J-Dkey=a elsewhere.
      String launcher = System.getProperty("evvemex.launcher");

      try {
        List<String> list = new ArrayList<String>();
        list.add(launcher);

        for (Map.Entry<String, String> entry : params.entrySet()) {
          String key = entry.getKey();
          String value = entry.getValue();

          if (SystemUtil.is_windows()) {
            // Each backslash is doubled on Windows: the regex matches one backslash and the
            // replacement writes two, so C:\data becomes C:\\data.
            value = value.replaceAll("\\\\", "\\\\\\\\");
          }

          String prefix = SystemUtil.isWindowsOS() ? "-D" : "-J-D";
          list.add(prefix + key + "=" + value);
        }

        for (String argument : list
                ) {
          // The full command is printed to standard output before it is executed.
          System.out.println(argument);
        }
        Runtime.getRuntime().exec(list.toArray(new String[list.size()]));
      } catch (Exception e) {
        Assert.debug(e);
      }
    }
  }

  private class CloseObserver implements Observer {
    /**
     * Becomes true once a JFrame window has existed; only after that does reaching zero windows
     * close the application.
     */
    boolean firstWindowCreated = false;

    /**
     * This method is called whenever the observed object is changed. An
     * application calls an <tt>Observable</tt> object's
     * <code>notifyObservers</code> method to have all the object's
     * observers notified of the change.
     *
     * @param o   the observable object.
     * @param arg an argument passed to the <code>notifyObservers</code>
     */
    public void update(Observable o, Object arg) {
      int count = getWindowManager().getWindows().length;
      // Dialog-only windows never arm the observer. The check repeats on each update until some
      // window's component is a JFrame.
      if (!firstWindowCreated && count > 0) {
        IApplicationWindow[] windows = getWindowManager().getWindows();
        for (IApplicationWindow w : windows
                ) {
          if (w.getComponent() instanceof JFrame) {
            firstWindowCreated = true;
          }
        }
      } else if (firstWindowCreated && count == 0) {
        firstWindowCreated = false;
        Application.this.close();
      }
    }
  }

  private class ActionDispatcher extends Swing_action_base {

    public ActionDispatcher(String command) {
      setActionCommand(command);
    }

    protected boolean doExecute() {
      // Every command, cmd_gc included, first needs a window ancestor of the __source__ parameter,
      // which Assert.notNull checks.
      String command = getActionCommand();

      /*  application actions  */
      Window window = Assert.notNull(Swing.window_ancestor((Component) getParameter("__source__")), "no parent window given");
      if (command.equals("cmd_exit")) {
        Application.this.close();
        return true;
      } else if (command.equals("cmd_about")) {
        app_advisor().about(window);
        return true;
      } else if (command.equals("cmd_gc")) {
        System.gc();
        return true;
      } else if (command.equals("cmd_uri")) {
        String uri_str = (String) getParameter("uri");
        try {
          // Only spaces are encoded, so file:/a b.txt becomes file:/a%20b.txt; other characters
          // pass through unchanged.
          uri_str = uri_str.replace(" ", "%20");
          // file: URIs go to the native launch service; everything else goes to the hyperlink
          // visitor along with the source component.
          if (uri_str.startsWith("file:")) {
            NativeServiceManager.getServiceManager().getLaunchService().open(uri_str);
            return true;
          } else {
            Hyperlink_visit_listener.visit(new URI(uri_str), getParameter("__source__"));
            return true;
          }
        } catch (Exception e) {
          // Bad URIs, a missing uri parameter and launch errors all end here and return false.
          Assert.debug(e);
          return false;
        }
      }
      // Commands not listed above are not handled and return false.
      return false;
    }
  }
}
