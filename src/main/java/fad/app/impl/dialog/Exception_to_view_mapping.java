package fad.app.impl.dialog;

import fad.app.IViewDescriptor;
import fad.util.Assert;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps exception classes to the views that explain them to the user. A view class is created
 * with a constructor taking the exception, else with its no-argument constructor.
 */
public final class Exception_to_view_mapping {

	private static final Map<Class<? extends Throwable>, Class<? extends IViewDescriptor>> views = new ConcurrentHashMap<>();

	private Exception_to_view_mapping() {
	}

	/**
	 * Registers the view for the exception class and its subclasses; a later call for the same
	 * class replaces the view.
	 */
	public static void exception_to_view(Class<? extends Throwable> exception_class, Class<? extends IViewDescriptor> view_class) {
		views.put(exception_class, view_class);
	}

	/**
	 * A new view for the throwable, from the mapping of its class or of its nearest superclass;
	 * empty when none is mapped or the view cannot be created.
	 */
	public static Optional<IViewDescriptor> view_for(Throwable throwable) {
		if (throwable == null)
			return Optional.empty();
		for (Class<?> c = throwable.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			Class<? extends IViewDescriptor> view_class = views.get(c);
			if (view_class != null)
				return create(view_class, throwable);
		}
		return Optional.empty();
	}

	private static Optional<IViewDescriptor> create(Class<? extends IViewDescriptor> view_class, Throwable throwable) {
		try {
			for (Constructor<?> ctor : view_class.getDeclaredConstructors()) {
				Class<?>[] types = ctor.getParameterTypes();
				if (types.length == 1 && types[0].isInstance(throwable)) {
					ctor.setAccessible(true);
					return Optional.of((IViewDescriptor) ctor.newInstance(throwable));
				}
			}
			Constructor<? extends IViewDescriptor> ctor = view_class.getDeclaredConstructor();
			ctor.setAccessible(true);
			return Optional.of(ctor.newInstance());
		} catch (ReflectiveOperationException e) {
			Assert.debug(e);
			return Optional.empty();
		}
	}
}
