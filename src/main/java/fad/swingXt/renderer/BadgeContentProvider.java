/*
 * Supplies a badge value computed by the subclass's createValue on the application's single
 * executor, together with fixed badge colors. getValue waits on the future, so the caller blocks
 * until creation ends. lastCreationTime records each completion.
 */
package fad.swingXt.renderer;

import fad.app.impl.Application;
import fad.util.Assert;

import java.awt.Color;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public abstract class BadgeContentProvider<T> {

	private T				value			= null;
	private long			lastCreationTime= -1;
	private Future<T>		future;

	public T getValue() {
		try {
			boolean done = ((future == null) || future.isDone() || future.isCancelled());
			boolean unchanged = (!hasValueChanged() && (lastCreationTime != -1));

			// With the default hasValueChanged, every call resubmits and waits. A subclass that
			// returns false keeps the cached value once one creation has finished. Any failure is
			// logged and gives null.
			if (done && !(unchanged && future.get() == value) && ((future == null) || !unchanged)) {
				future = Application.single_executor_service().submit(new Callable<T>() {
					@Override
					public T call() {
						T v = createValue();
						synchronized (BadgeContentProvider.this) {
							// Written on the executor thread, so it is guarded by the same lock as
							// getLastCreationTime.
							lastCreationTime = System.currentTimeMillis();
						}
						return v;
					}

				});
				value = future.get();
			}
		} catch (Exception e) {
			Assert.debug(e);
			return null;
		}

		return value;
	}

	protected synchronized long getLastCreationTime() {
		return lastCreationTime;
	}

	protected boolean hasValueChanged() {
		return true;
	}

	protected abstract T createValue();

	public Color getSelectedColor() {
		return Color.WHITE;
	}

	public Color getActiveUnselectedColor() {
		return new Color(0x8899BC);
	}

	public Color getInactiveUnselectedColor() {
		return new Color(0x9A9A9A);
	}

	public Color getTextColor() {
		return Color.WHITE;
	}

}
