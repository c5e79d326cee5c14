package fad.swingXt.plaf.osx;

import fad.util.Assert;

import java.awt.Desktop;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.lang.reflect.Method;

/**
 * Hands the application menu entries of OS X (About, Preferences, Quit) to methods of the
 * program, through the desktop handlers of the running platform. A method with one parameter
 * gets the active window; a quit method that answers false cancels the quit. Where the
 * platform has no such menu entry, nothing is installed.
 */
public final class OSXAdapter {

	private OSXAdapter() {
	}

	private static boolean supported(Desktop.Action action) {
		return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action);
	}

	private static Object invoke(Object target, Method method) {
		try {
			method.setAccessible(true);
			if (method.getParameterCount() == 1) {
				Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
				return method.invoke(target, window);
			}
			return method.invoke(target);
		} catch (Exception e) {
			Assert.debug(e);
			return null;
		}
	}

	public static void setAboutHandler(Object target, Method method) {
		if (supported(Desktop.Action.APP_ABOUT)) {
			Desktop.getDesktop().setAboutHandler(e -> invoke(target, method));
		}
	}

	public static void setPreferencesHandler(Object target, Method method) {
		if (supported(Desktop.Action.APP_PREFERENCES)) {
			Desktop.getDesktop().setPreferencesHandler(e -> invoke(target, method));
		}
	}

	public static void setQuitHandler(Object target, Method method) {
		if (supported(Desktop.Action.APP_QUIT_HANDLER)) {
			Desktop.getDesktop().setQuitHandler((e, response) -> {
				if (Boolean.FALSE.equals(invoke(target, method))) {
					response.cancelQuit();
				} else {
					response.performQuit();
				}
			});
		}
	}
}
