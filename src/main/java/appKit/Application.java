/*
 * Base class for an app, with launch as the entry point. launch builds the given subclass through
 * its no-argument constructor, even a non-public one, then hands it to a Swing environment whose
 * constructor installs itself on the app and calls startup with the primary scene. Subclasses
 * supply vendor name, name and version, and may override createExecutorService.
 */
package appKit;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutorService;

import galteza.core.Version;

public abstract class Application {
    protected abstract void startup(Scene scene);

    public abstract String getVendorName();

    public abstract String getName();

    public abstract Version getVersion();

    public static <T extends Application> T launch(Class<T> applicationClass, String[] args) {
        try {
            Application application = create(applicationClass);
            new SwingApplicationEnvironment<>(application);
            // The environment is not kept here; the app reaches it through the field that install
            // set.
            return (T) application;
        } catch (Throwable e) {
            // Reflection errors and anything thrown during startup surface as one unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }

    protected ApplicationEnvironment applicationEnvironment;

    public ApplicationEnvironment getApplicationEnvironment() {
        return this.applicationEnvironment;
    }

    protected void install(ApplicationEnvironment applicationEnvironment) {
        this.applicationEnvironment = applicationEnvironment;
    }

    protected ExecutorService createExecutorService() {
        // Returning null leaves the environment's executor null, so its submit methods throw
        // NullPointerException unless a subclass overrides this.
        return null;
    }

    public Platform getPlatform() {
        return getApplicationEnvironment().getPlatform();
    }

    static <T extends Application> T create(Class<T> applicationClass)
            throws IllegalAccessException, InvocationTargetException, InstantiationException, NoSuchMethodException {
        Constructor constructor = applicationClass.getDeclaredConstructor(new Class[0]);
        // Makes private or package-private constructors usable.
        if (!(constructor.isAccessible())) {
            constructor.setAccessible(true);
        }
        return (T) constructor.newInstance(new Object[0]);
    }
}
