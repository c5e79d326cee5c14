/*
 * Static pass-through that forwards version setting and debug output to the same-named methods of
 * fad.util.Assert.
 */
package de.zendavio.util;

import java.util.List;

public class Assert {

	public static void setVersion(final String number) {
		fad.util.Assert.setVersion(number);
	}

	public static final synchronized void debug(final String message) {
		fad.util.Assert.debug(message);
	}

	public static final void debug(final Throwable e) {
		fad.util.Assert.debug(e);
	}

	public static final void debug(final List e) {
		fad.util.Assert.debug(e);
	}
}
