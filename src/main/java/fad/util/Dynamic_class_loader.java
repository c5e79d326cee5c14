/*
 * Class loader whose search path starts empty and grows at runtime through add or the public
 * addURL, delegating to its parent first as URLClassLoader does; findAncestor locates such a
 * loader in a parent chain.
 */
package fad.util;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;

public final class Dynamic_class_loader extends URLClassLoader {

    static {
        // Lets classes with different names load concurrently instead of locking the whole loader.
        registerAsParallelCapable();
    }

    public Dynamic_class_loader(String name, ClassLoader parent) {
        super(new URL[0], parent);
    }

    public Dynamic_class_loader(ClassLoader parent) {
        this("classpath", parent);
    }

    public Dynamic_class_loader() {
        // The parent is the calling thread's context class loader.
        this(Thread.currentThread().getContextClassLoader());
    }

    void add(URL url) {
        addURL(url);
    }

    /**
     * Returns the given loader itself when it qualifies and null when the chain ends first; the
     * argument must not be null, or getParent throws NullPointerException.
     */
    public static Dynamic_class_loader findAncestor(ClassLoader loader) {
        while (!(loader instanceof Dynamic_class_loader)) {
            loader = loader.getParent();
            if (loader == null) {
                return null;
            }
        }
        return (Dynamic_class_loader) loader;
    }

    @Override
    public void addURL(URL url) {
        super.addURL(url);
    }

    @Override
    public URL getResource(String name) {
        return super.getResource(name);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        return super.loadClass(name, resolve);
    }

    private void appendToClassPathForInstrumentation(String jarfile) throws IOException {
        // The jar path is made absolute with links resolved, so a missing file fails here with an
        // IOException.
        add(Paths.get(jarfile).toRealPath().toUri().toURL());
    }

}
