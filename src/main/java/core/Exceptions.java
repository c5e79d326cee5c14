package core;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Throwable helpers.
 */
public class Exceptions {

	private Exceptions () {
	}

	/**
	 * The throwable with all its causes and suppressed throwables, at any depth; each instance
	 * once, loops included.
	 */
	public static Set<Throwable> throwable_set (final Throwable throwable) {
		final Set<Throwable> result = Collections.newSetFromMap(new IdentityHashMap<>());
		final Deque<Throwable> open = new ArrayDeque<>();
		if (throwable != null) {
			open.push(throwable);
		}
		while (!open.isEmpty()) {
			final Throwable t = open.pop();
			if (result.add(t)) {
				if (t.getCause() != null) {
					open.push(t.getCause());
				}
				for (final Throwable s : t.getSuppressed()) {
					open.push(s);
				}
			}
		}
		return result;
	}
}
