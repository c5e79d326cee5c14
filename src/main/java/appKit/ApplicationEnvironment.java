/*
 * Holds the context one application runs in: its platform, its data folder path and an executor.
 * The constructor calls the app's getVendorName and getName, so both must work before the app is
 * passed in. The executor stays null until startup asks the app for one. SceneHost is the callback
 * a scene uses to get a drawing context, paint and request repaints.
 */
package appKit;

import fad.util.StringUtil;

import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public abstract class ApplicationEnvironment<E extends Application> {
    protected final E application;
    private final Platform platform = new Platform();
    private final Path applicationDataPath;
    protected ExecutorService executorService;

    protected ApplicationEnvironment(E app) {
        this.application = app;

        Platform platform = getPlatform();
        Path userHomePath = platform.getUserHomePath();
        Path applicationDataRoot = userHomePath;

        // On OSX the root is the home folder's Library/Application Support, on Windows the APPDATA
        // environment variable; every other type keeps the home folder.
        switch (platform.getType()) {
            case OSX:
                applicationDataRoot = platform.getPath(userHomePath
                        , new String[]{"Library", "Application Support"});
                break;
            case WINDOWS:
                applicationDataRoot = platform.getPath(System.getenv("APPDATA"));
                break;
        }
        String vendorName = app.getVendorName().toLowerCase();
        String appName = app.getName().toLowerCase();

        switch (platform.getType()) {
            case OSX:
            case WINDOWS:
                // A three-letter name becomes all caps, for example "abc" becomes "ABC"; longer or
                // shorter names go through StringUtil.capitalize. Other platforms keep both names
                // lower case.
                vendorName = (vendorName.length() == 3) ? vendorName.toUpperCase() : StringUtil.capitalize(vendorName);
                appName = (appName.length() == 3) ? appName.toUpperCase() : StringUtil.capitalize(appName);
                break;
            default:
                break;
        }
        // The result is root/vendor/app, e.g. vendor "xyz" and app "demo" on Linux give
        // home/xyz/demo.
        this.applicationDataPath = platform.getPath(applicationDataRoot, new String[]{vendorName, appName});
    }

    public final <V> Future<V> submit(Callable<V> task) {
        // Fails with NullPointerException if startup has not run or the app returned no executor.
        return this.executorService.submit(task);
    }

    public void submit(Runnable task) {
        this.executorService.submit(task);
    }

    public ExecutorService getExecutorService() {
        return this.executorService;
    }

    public Platform getPlatform() {
        return this.platform;
    }

    public Path getApplicationDataPath() {
        return this.applicationDataPath;
    }

    protected void startup() {
        this.executorService = this.application.createExecutorService();
    }

    public static interface SceneHost {
        public abstract GraphicsContext getGraphicsContext();

        public abstract void paint(GraphicsContext context);

        public abstract void repaint(int x, int y, int width, int height);
    }
}
