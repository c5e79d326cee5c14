/*
 * Builds and starts the desktop application in two phases. The constructor binds this launcher to
 * the Application singleton. It then parses the startup XML into the extension manager, resolves
 * or creates the application advisor, applies "appxt." bean properties and calls Application.init.
 * launch() must run after that. It shows a splash screen, sets the JVM HTTP proxy, initialises the
 * advisor and version, exits if another instance holds the lock file, runs the startup callbacks
 * and opens the starting page. Resource lookup methods prefer a local "config" directory and route
 * every stream through the ApplicationConfiguration passed in.
 */
package fad.app.impl;

import fad.extension.INExtensionManager;
import fad.swingXt.Swing;
import fad.util.Assert;
import fad.util.BeanUtil;
import fad.util.Stopwatch;
import fad.util.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import org.xml.sax.InputSource;

import ixrerix.Xml;
import ixrerix.XmlDocument;

public class Application_launcher {

    /**
     * Splash window obtained from the extension manager in displaySplashScreen; stays null when
     * headless or when no "splashScreen" object is registered.
     */
    private SplashScreen screen;
    /**
     * True from construction until launch() finishes or fails; isApplicationStart() reports it.
     */
    private boolean start = false;
    /**
     * Parsed startup configuration; null until load_startup_configuration succeeds, which also
     * guards against loading it twice.
     */
    private XmlDocument dom;

    private final Application app;

    private final ApplicationConfiguration configuration;


    /**
     * creates application context and performs basic configuration
     * <p>
     * this launcher instance will be assigned to the created application
     * context and becomes accessible from within the application context
     *
     * @param configuration
     * @param properties
     * @param main
     * @see Application#setLauncher(Application_launcher)
     * @see Application#getLauncher()
     */
    public Application_launcher(
            ApplicationConfiguration configuration, Properties properties,
            Main main) {
        // Delegates with type_config and force_init both false.
        this(configuration, main, properties, false);
    }

    public Application_launcher(
            ApplicationConfiguration configuration, Main main,
            Properties properties, boolean type_config) {
        this(configuration, main, properties, type_config, false);
    }

    public Application_launcher(
            ApplicationConfiguration configuration, Main main,
            Properties properties, boolean type_config, boolean force_init) {
        start = true;

        this.configuration = configuration;

        app = Application.getInstance();
        // Registering the launcher this early lets Configuration.getInputStream(File) and
        // Configuration.getFile reach this launcher's configuration while no advisor exists yet.
        app.setLauncher(this);

        // The extension manager is filled from the startup XML before the advisor is resolved, so
        // the later lookups of beans and the splash screen depend on this step.
        load_startup_configuration();

        Application instance = Application.getInstance();
        // An advisor already set is kept; otherwise a bean named "app_advisor" wins over one made
        // by main, and a newly made advisor is also registered under that bean name.
        if (Application.app_advisor() == null) {
            // is it declared by the application
            Object obj = Application.getInstance().getBean("app_advisor");
            if (obj != null) {
                instance.setAdvisor((Application_advisor) obj);
            } else {
                Stopwatch stopwatch = Stopwatch.emplace_started();
                Application_advisor advisor = main.createAppAdvisor();
                SystemUtil.logger.info(
                        "creating application advisor time: " + stopwatch);
                instance.setAdvisor(advisor);
                instance.registerBean("app_advisor", advisor);
            }
        }

        Stopwatch stopwatch = Stopwatch.emplace_started();
        // Runs after the advisor is registered, so a key such as "appxt.app_advisor.x" can also
        // reach the advisor bean.
        loadAppExtensions(properties);
        SystemUtil.logger.info(
                "loading application extensions time: " + stopwatch);

        Stopwatch initStopwatch = Stopwatch.emplace_started();
        // Application init comes last, after extensions and bean properties are in place.
        instance.init(force_init);
        SystemUtil.logger.info("Application::init time: " + initStopwatch);
    }

    /**
     * Kept open for the life of the process, because closing the channel would release the lock
     * that marks this instance as running.
     */
    private FileChannel lock_channel;

    protected boolean is_already_running() {
        File app_data = Application.app_advisor().getUserData().getLocalAppData();
        File lockfile = new File(app_data, "lock");

        try {
            lockfile.getParentFile().mkdirs();
            // The lock file sits in the advisor's local app data folder, so this needs the advisor
            // initialised first, as launch() does.
            lock_channel = FileChannel.open(lockfile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // tryLock returns null when another process already holds the lock, which means a
            // second instance is starting.
            if (lock_channel.tryLock() == null) {
                // locked
                lock_channel.close();
                lock_channel = null;
                return true;
            }
            // mark this lockfile to be destroyed on exit
            lockfile.deleteOnExit();
            return false;

        } catch (IOException e) {
            Assert.debug(e);
            return false;
        }

    }

    public boolean isApplicationStart() {
        return start;
    }

    public ApplicationConfiguration getConfiguration() {
        return configuration;
    }

    public boolean is_awt_headless() {
        return Swing.is_awt_headless();
    }

    public XmlDocument getStartupConfiguration() {
        return dom;
    }

    public InputStream find_resource_by_filename_as_stream(File file) throws IOException {
        return find_resource_by_filename_as_stream(file.toURI().toURL());
    }

    public InputStream find_resource_by_filename_as_stream(URL url) throws IOException {
        return getConfiguration().getInputStream(url);
    }

    /**
     * For "version.properties" in IDE mode, "config/version.properties" under the working
     * directory is tried first; otherwise the class loader resource is used. Null is returned when
     * neither exists.
     */
    public InputStream find_resource_by_filename_as_stream(String filename) throws IOException {
        Optional<URL> opt = Optional.empty();
        if (SystemUtil.IDE_MODE) {
            File cnf = new File("config", filename);
            if (cnf.exists()) {
                opt = Optional.ofNullable(cnf.toURI().toURL());
            }
        }

        if (opt.isEmpty()) {
            opt = Optional.ofNullable(getClass().getClassLoader().getResource(filename));
        }

        return opt.isPresent() ? getConfiguration().getInputStream(opt.get()) : null;
    }

    /**
     * The file's ASCII URI string is handed to Xml.xml_input_source together with the stream.
     */
    public final InputSource input_source_for_filename(File file) throws IOException {
        return Xml.xml_input_source(find_resource_by_filename_as_stream(file), file.toURI().toASCIIString());
    }

    /**
     * fetch input source for the given filename
     *
     * @param filename the filename to search
     * @return {@link InputSource} for the given filename
     * @throws IOException
     */
    public final InputSource input_source_for_filename(String filename) throws IOException {
        return Xml.xml_input_source(find_resource_by_filename_as_stream(filename), filename);
    }

    /**
     * loads startup configuration from external xml file containing configuration
     * of available extension points
     */
    private void load_startup_configuration() {
        if (dom != null) {
            return;                 // do not perform initialization twice
        }

        INExtensionManager extension_mgr = INExtensionManager.getInstance();

        // loads startup configuration
        InputSource src;
        try {
            // allows external override
            File fappxml = new File("config/app.xml");
            if (fappxml.exists()) {
                src = input_source_for_filename(fappxml);
            } else {
                src = input_source_for_filename("application.xml");
            }

            Stopwatch stopwatch = Stopwatch.emplace_started();
            dom = Xml.load(src, Xml.DocumentType.TINY_TREE);
            extension_mgr.load(dom);
            SystemUtil.logger.info("loading application xml as DOM " + stopwatch);
        } catch (Exception e) {
            // Errors are only logged through Assert.debug, leaving dom null; a later call would
            // then try again.
            Assert.debug(e);
        }
    }

    /**
     * Loads app extensions defined via Command Line Parameters prefixed with
     * <p>
     * "appxt."
     *
     * @param p
     */
    private void loadAppExtensions(Properties p) {
        try {
            // stringPropertyNames includes the defaults of p (the sync adapter hands the system
            // properties in as defaults)
            for (String key : p.stringPropertyNames()) {
                // For "appxt.mailer.timeout" the bean "mailer" gets property "timeout" set to the
                // key's value; "appxt.a.b.c" splits into four parts and is skipped.
                if (key.startsWith("appxt.")) {
                    // we have an app extension
                    String[] keyParts = key.split("\\.");
                    if (keyParts.length != 3) {
                        Assert.debug("invalid app extension key: " + key);
                        continue;
                    }

                    String beanName = keyParts[1];
                    String propertyName = keyParts[2];
                    Object bean = (Application.getInstance()).getBean(beanName);

                    try {
                        // Each key fails on its own, so one bad property does not stop the
                        // remaining keys.
                        BeanUtil.setProperty(bean, propertyName, p.getProperty(key));
                    } catch (Exception e) {
                        Assert.debug(e);
                    }
                }
            }
        } catch (Exception e) {
            Assert.debug(e);
        }
    }

    /**
     * initialize jvm proxy with business systems proxy
     */
    private void initializeProxy() {
        // Null, empty or "direct" leaves the JVM proxy properties untouched.
        String businessProxy = System.getProperty("evvemex.system_http_proxy");
        if (businessProxy == null || businessProxy.isEmpty() || "direct".equalsIgnoreCase(businessProxy)) {
            //dont change the proxy settings
            return;
        }
        // For "proxy.local:3128", host becomes "proxy.local" and port "3128"; parts after the
        // second are ignored, and a value without a colon is left unused.
        String[] split = businessProxy.split(":");
        if (split == null || split.length < 2) {
            //proxy not set to nice value, so we let it be
            return;
        }
        System.setProperty("http.proxyHost", split[0]);
        System.setProperty("http.proxyPort", split[1]);
    }

    /**
     * launches the application
     */
    public void launch() {
        // The splash must exist before the status texts below can be shown.
        if (!is_awt_headless()) {
            displaySplashScreen();
        }

        SystemUtil.logger.info("launching application");

        if (screen != null) {
            screen.setText("Anwendung wird gestartet");
        }

        try {
            // The proxy is set before the advisor is initialised, so any HTTP access during
            // initialisation already uses it.
            initializeProxy();

            // initialize application advisor with default instances
            Application.app_advisor().initialize(this);

            Application_version version = Application.app_advisor().getVersion();
            if (version != null) {
                version.load(this);
            }

            // Checked after the advisor and version are set up; a second instance ends the JVM
            // here with status 0 before on_startup runs.
            if (is_already_running()) {
                Assert.debug("exiting application \u2014 another instance is running");
                System.exit(0);
            }

            SystemUtil.logger.info("startup thread " + Thread.currentThread());
            // start application in all cases
            Application.app_advisor().on_startup(this);

            if (getSplashScreen() != null) {
                getSplashScreen().setText("Erscheinungsbild wird geladen");
            }

            // open starting page if specified
            if (!is_awt_headless() && hasStartingPageId()) {
                // The starting page comes from the advisor and is opened only with a display;
                // headless runs skip it.
                app.openWindow(getStartingPageId());
            }

            if (!is_awt_headless()) {
                destroySplashScreen();
            }

            // Called once the splash is gone, through the launcher registered on the application,
            // which is this instance.
            Application.app_advisor().onPostStartup(app.getLauncher());
        } catch (Throwable e) {
            // Any failure disposes the splash and clears the start flag, and is then rethrown
            // wrapped in an IllegalStateException so callers see the launch fail.
            Assert.debug(e);
            destroySplashScreen();
            start = false;
            throw new IllegalStateException("application launch failed", e);
        }

        start = false;
    }

    public String getStartingPageId() {
        return Application.app_advisor().getStartingPageId();
    }

    public boolean hasStartingPageId() {
        return Application.app_advisor().getStartingPageId() != null;
    }

    public SplashScreen getSplashScreen() {
        return screen;
    }

    public void setSplashText(String text) {
        SplashScreen jw = getSplashScreen();
        if (jw != null) {
            jw.setText(text);
        }
    }

    /**
     * displays a splash/loading window
     */
    private void displaySplashScreen() {
        // The splash is supplied by the extension manager from the startup configuration, so it
        // depends on the constructor having loaded the XML.
        Object obj =
                INExtensionManager.getInstance().getObject("splashScreen");
        if (obj != null) {
            screen = (SplashScreen) obj;
            if (!is_awt_headless()) {
                screen.splash();
            }
        }
    }

    /**
     * destroys a splash/loading window when displayed
     */
    private void destroySplashScreen() {
        if (screen != null) {
            screen.dispose();
        }
    }

    public static boolean isDebugMode() {
        return SystemUtil.isDebugMode(null);
    }

    public static boolean isDebugMode(String key) {
        return SystemUtil.isDebugMode(key);
    }
}
