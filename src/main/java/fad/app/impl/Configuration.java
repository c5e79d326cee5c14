/*
 * Static access to the application's ApplicationConfiguration for reading files, resolving paths
 * and opening streams. Most methods go through the advisor's configuration and so need an advisor
 * to exist. The File-based stream and getFile fall back to the launcher's configuration while no
 * advisor is set, which covers the launcher's constructor. The configuration path is static state
 * held on ApplicationConfiguration itself.
 */
package fad.app.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Configuration {

    public static String readFile(String path) throws IOException {
        // Requires Application.app_advisor() to be non-null, like the other methods without a
        // fallback.
        return Application.app_advisor().getConfiguration().readFile(path);
    }

    public static String readFile(File path) throws IOException {
        return Application.app_advisor().getConfiguration().readFile(path);
    }

    public static InputStream getInputStream(URL url) throws IOException {
        return Application.app_advisor().getConfiguration().getInputStream(url);
    }

    public static String absolute(String sub) {
        return Application.app_advisor().getConfiguration().absolute(sub);
    }


    /**
     * Reads the static field directly, so it works before any advisor or launcher exists.
     */
    public static String getConfigurationPath() {
        return ApplicationConfiguration.configurationPath;
    }

    public static void setConfigurationPath(String path) {
        ApplicationConfiguration.setConfigurationPath(path);
    }

    public static InputStream getInputStream(String sub) throws IOException {
        return Application.app_advisor().getConfiguration().getInputStream(sub);
    }

    public static InputStream getInputStream(File file) throws IOException {
        ApplicationConfiguration configuration;
        // Before the constructor sets an advisor, only the launcher registered with the
        // application can supply the configuration.
        if (Application.app_advisor() == null) {
            configuration = Application.getInstance().getLauncher().getConfiguration();
        } else {
            configuration = Application.app_advisor().getConfiguration();
        }

        return configuration.getInputStream(file);
    }

    public static File getFile(String sub) throws IOException {
        ApplicationConfiguration configuration;
        if (Application.app_advisor() == null) {
            configuration = Application.getInstance().getLauncher().getConfiguration();
        } else {
            configuration = Application.app_advisor().getConfiguration();
        }

        return configuration.getFile(sub);
    }
}
