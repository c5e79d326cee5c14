package net.evvemex.ima;

import fad.util.Assert;
import fad.util.SystemUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Registers the URL schemes the program opens ("ima:" links of its pages, "paper:" documents)
 * for the current user, so a click on such a link elsewhere starts this program with the link.
 * On Windows the schemes are written below HKEY_CURRENT_USER\Software\Classes; the command is the
 * system property "ima.launcher" or else the command of this process. Other systems register
 * schemes through their installers, so nothing is done there.
 */
public final class IMA_Custom_URL_Handler {

    public static final List<String> SCHEMES = Arrays.asList("ima", "paper");
    static final String CLASSES = Win_registry.HKEY_CURRENT_USER + "\\Software\\Classes";

    private IMA_Custom_URL_Handler() {
    }

    /**
     * The command a registered scheme runs, with "%1" for the link.
     */
    static Optional<String> launch_command() {
        String launcher = System.getProperty("ima.launcher");
        if (launcher == null) {
            launcher = ProcessHandle.current().info().command().orElse(null);
        }
        return Optional.ofNullable(launcher).map(command -> "\"" + command + "\" \"%1\"");
    }

    /**
     * Writes every scheme. Failures are logged, one failing scheme does not stop the others.
     */
    public static void activate_saved_urls() {
        if (!SystemUtil.is_windows()) {
            return;
        }
        Optional<String> command = launch_command();
        if (!command.isPresent()) {
            return;
        }
        for (String scheme : SCHEMES) {
            try {
                register(scheme, command.get());
            } catch (Exception e) {
                Assert.debug(e);
            }
        }
    }

    static void register(String scheme, String command) throws Exception {
        Win_registry.create_key(CLASSES, scheme);
        Win_registry.write_val(CLASSES, scheme, "URL Protocol", "");
        Win_registry.create_key(CLASSES, scheme + "\\shell\\open\\command");
        Win_registry.write_val(CLASSES, scheme + "\\shell\\open\\command", "", command);
    }

    /**
     * True when the scheme is registered for this user (Windows), false elsewhere.
     */
    public static boolean is_registered(String scheme) {
        if (!SystemUtil.is_windows()) {
            return false;
        }
        try {
            Process process = new ProcessBuilder("reg", "query", CLASSES + "\\" + scheme + "\\shell\\open\\command")
                    .redirectErrorStream(true).start();
            process.getInputStream().readAllBytes();
            return process.waitFor() == 0;
        } catch (IOException e) {
            Assert.debug(e);
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
