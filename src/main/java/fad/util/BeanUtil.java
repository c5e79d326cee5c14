/*
 * Reflection helpers for reading and writing JavaBean properties, creating instances and locating
 * fields and methods. Property and method lookups go through a per-class cache of Introspector
 * results, filled on first use, which getProperty, setProperty, getProperties and the singleton
 * fallback all share. instantiate first derives argument classes from the given values, then looks
 * for a matching constructor and, if none is found, calls a static method named instance. Field
 * lookup walks the class, its superclasses, then its interfaces, and makes the match accessible
 * before returning it.
 */
package fad.util;

import fad.lang.Types;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

@SuppressWarnings ("rawtypes")
public class BeanUtil
{
	// Keyed by the runtime class of the bean; entries are added by class_info and never removed,
	// so each class is introspected once.
	private static final Map<Class<?>, BeanInfo> cache = new HashMap<Class<?>, BeanInfo>();

	private BeanUtil() {
	}

	public static Object getProperty(Object bean, String name) throws NoSuchMethodException,
			IllegalAccessException, IntrospectionException, InvocationTargetException
	{
		PropertyDescriptor descriptor;
		Object value = null;

		// Null when the bean's class has no property of that name, which turns into a
		// NoSuchMethodException below.
		descriptor = getPropertyDescriptor(bean, name);

		if (descriptor != null)
		{
			// Write-only properties have no reader and are rejected.
			Method reader = descriptor.getReadMethod();

			if (reader != null)
				value = reader.invoke(bean);
			else
				throw new NoSuchMethodException("No reader for " + name + " property");
		}
		else
			throw new NoSuchMethodException("No " + name + " property");

		return value;
	}

	public static void setProperty(Object bean, String name, Object value)
			throws NoSuchMethodException, IllegalAccessException, IntrospectionException,
			InvocationTargetException
	{
		PropertyDescriptor descriptor;

		descriptor = getPropertyDescriptor(bean, name);

		if (descriptor != null)
		{
			Method writer = descriptor.getWriteMethod();

			if (writer != null)
			{
				// Strings are converted only for int and boolean properties; any other string is
				// passed through unchanged and must already fit the writer's parameter type, or
				// invoke throws IllegalArgumentException.
				if (value instanceof String)
				{
					Class propertyType = descriptor.getPropertyType();

					// For a primitive type isAssignableFrom is true only for that same type, so
					// this matches int properties but not Integer ones. Example: the string 42 for
					// an int property goes through Types.decodeNumber and is stored as the int 42.
					if (propertyType.isAssignableFrom(int.class))
						value = Types.decodeNumber((String) value).intValue();
					if (propertyType.isAssignableFrom(boolean.class))
						value = Types.bool(value);
				}
				writer.invoke(bean, value);
			}
			else
				throw new NoSuchMethodException("No writer for " + name + " property");
		}
		else
			throw new NoSuchMethodException("No " + name + " property");
	}

	public static <T> T instantiate(final Class<T> clazz)
	{
		return instantiate(clazz, new Object[0]);
	}

	// True when other can be passed where type is declared, also counting a primitive as
	// compatible with its own wrapper. Example: type int, other Integer:
	// int.isAssignableFrom(Integer) is false, but the wrapper of int is Integer, so the result is
	// true. Widening such as int against Long is not accepted.
	public static final boolean isAssignmentCompatible(Class type, Class other)
	{
		if (type.isAssignableFrom(other))
			return true;
		if (type.isPrimitive())
		{
			Class primitiveWrapper = getPrimitiveWrapper(type);
			if (primitiveWrapper != null)
				return primitiveWrapper.equals(other);
		}
		return false;
	}

	// Maps each of the eight primitive types to its wrapper; void and every non-primitive class
	// give null.
	public static Class getPrimitiveWrapper(final Class type)
	{
		if (boolean.class.equals(type))
			return Boolean.class;

		if (float.class.equals(type))
			return Float.class;

		if (long.class.equals(type))
			return Long.class;

		if (int.class.equals(type))
			return Integer.class;

		if (short.class.equals(type))
			return Short.class;

		if (byte.class.equals(type))
			return Byte.class;

		if (double.class.equals(type))
			return Double.class;

		if (char.class.equals(type))
			return Character.class;

		return null;
	}

	// With null parameterTypes only a no-argument constructor can match. The fast path takes a
	// public constructor whose parameter types are exactly equal; otherwise declared constructors
	// of the same arity are scanned, and the first whose every parameter is assignment-compatible
	// and that is public in a public class is returned. Null when nothing qualifies.
	public static Constructor getMatchingAccessibleConstructor(final Class clazz,
			Class[] parameterTypes)
	{
		// see if we can find the constructor directly
		// most of the time this works and it's much faster
		try
		{
			final Constructor ctor = null == parameterTypes ? clazz.getConstructor()
					: clazz.getConstructor(parameterTypes);

			if (ctor != null)
				return ctor;
		}
		catch (NoSuchMethodException e)
		{
			/* SWALLOW */ }

		// search through all constructors
		if (parameterTypes == null) parameterTypes = new Class[0];
		int paramSize = parameterTypes.length;

		Constructor[] methods = clazz.getDeclaredConstructors();

		for (int i = 0, size = methods.length; i < size; i++)
		{
			if (methods[i].getParameterTypes().length == paramSize)
			{
				// compare parameters
				boolean match = true;
				Class<?>[] methodsParams = methods[i].getParameterTypes();
				for (int n = 0, cnt = methodsParams.length; n < cnt; n++)
				{
					if (!isAssignmentCompatible(methodsParams[n], parameterTypes[n]))
					{
						match = false;
						break;
					}
				}
				if (match)
				{
					// get accessible version of constructor
					Constructor ctor = getAccessibleConstructor(methods[i]);
					if (ctor != null)
					{
						try
						{
							// A failure to change accessibility is ignored and the constructor is
							// still returned.
							ctor.setAccessible(true);
						}
						catch (SecurityException se)
						{
							/* SWALLOW */
						}
						return ctor;
					}
				}
			}
		}
		return null;
	}

	// Returns the constructor unchanged only if both it and its declaring class are public,
	// otherwise null.
	public static Constructor getAccessibleConstructor(final Constructor ctor)
	{
		// Make sure we have a constructor to check
		if (null == ctor) return null;

		// Make sure the constructor is public
		if (!java.lang.reflect.Modifier.isPublic(ctor.getModifiers())) return null;

		// Make sure the constructor's declaring class is public
		if (!java.lang.reflect.Modifier.isPublic(ctor.getDeclaringClass().getModifiers()))
			return null;
		return ctor;
	}

	// A null argument is typed as Object, so it only matches parameters declared as Object.
	// Example: instantiate(Foo.class, 5) first asks for Foo(Integer), then the scan accepts
	// Foo(int) through the wrapper rule. If no constructor matches, a static instance method is
	// tried and its result, possibly null, is returned.
	public static <T> T instantiate(final Class<T> clazz, final Object... initargs)
	{
		if (clazz.isInterface())
			throw new IllegalArgumentException("Class [" + clazz.getName()
					+ "] cannot be instantiated: it is an interface");

		Class[] fpas = null;
		if (initargs != null)
		{
			fpas = new Class[initargs.length];
			int i = 0;
			for (Object arg : initargs)
				fpas[i++] = null == arg ? Object.class : arg.getClass();
		}
		Constructor ctor = getMatchingAccessibleConstructor(clazz, fpas);
		return null != ctor ? (T) instantiate(ctor, initargs)
				: (T) instantiateSingleton(clazz, fpas, initargs);
	}

	// Looks up the cached method descriptor named instance and invokes it with a null receiver, so
	// it must be static; if several methods share that name, only the one kept in the cache is
	// tried. Any failure, including a missing method, is logged through Assert.debug and yields
	// null.
	private static Object instantiateSingleton(Class type, Class[] fpas, Object[] params)
	{
		try
		{
			MethodDescriptor descriptor = class_info(type).getMethodDescriptor("instance");
			if (null != descriptor)
			{
				Method m = descriptor.getMethod();
				return m.invoke(null, params);
			}
		}
		catch (Exception e)
		{
			Assert.debug(e);
		}
		return null;
	}

	public static Object instantiate(Constructor ctor, final Object[] initargs)
	{
		try
		{
			// Needed when the constructor or its class is not public, for example a public
			// constructor of a package-private class returned by the exact lookup.
			if (!Modifier.isPublic(ctor.getModifiers())
					|| !Modifier.isPublic(ctor.getDeclaringClass().getModifiers()))
				ctor.setAccessible(true);
			// Each reflective failure is rethrown as IllegalArgumentException; when the
			// constructor itself threw, the cause is that exception rather than the
			// InvocationTargetException around it.
			return ctor.newInstance(initargs);
		}
		catch (InstantiationException e)
		{
			throw new IllegalArgumentException("Could not instantiate class ["
					+ ctor.getDeclaringClass().getName() + "]: Is it an abstract class?", e);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalArgumentException("Could not instantiate class ["
					+ ctor.getDeclaringClass().getName()
					+ "]: Has the class definition changed? " + "Is the constructor accessible?", e);

		}
		catch (IllegalArgumentException e)
		{
			throw new IllegalArgumentException("Could not instantiate class ["
					+ ctor.getDeclaringClass().getName() + "]: illegal args for constructor", e);

		}
		catch (InvocationTargetException e)
		{
			throw new IllegalArgumentException("Could not instantiate class ["
					+ ctor.getDeclaringClass().getName() + "]; constructor threw exception", e
					.getTargetException());
		}
	}

	// Builds a name-to-value map by calling the read method of every cached property; write-only
	// properties are skipped. The Introspector reports getClass as the class property, so it
	// appears in the map too. An exception from any getter aborts the whole call.
	public static Map getProperties(Object bean) throws IntrospectionException,
			IllegalAccessException, InvocationTargetException
	{
		final BeanInfo beanInfo = getBeanInfo(bean);
		final Collection<PropertyDescriptor> descriptors = beanInfo.getPropertyDescriptors();
		Map map = new HashMap(descriptors.size());
		for (PropertyDescriptor descriptor : descriptors)
		{
			Method reader = descriptor.getReadMethod();
			if (reader != null)
			{
				Object value = reader.invoke(bean);
				map.put(descriptor.getName(), value);
			}
		}
		return map;
	}

	public static MethodDescriptor getMethodDescriptor(Object bean, String name)
			throws IntrospectionException
	{
		return getBeanInfo(bean).getMethodDescriptor(name);
	}

	private static BeanInfo getBeanInfo(final Object bean) throws IntrospectionException
	{
		return class_info(bean.getClass());
	}

	/** The cached description of the class. */
	private static BeanInfo class_info(final Class<?> clazz) throws IntrospectionException
	{
		// If the Introspector throws, nothing is cached and the next call for that class tries
		// again.
		BeanInfo info = cache.get(clazz);
		if (info == null) cache.put(clazz, info = new BeanInfo(clazz));
		return info;
	}

	public static PropertyDescriptor getPropertyDescriptor(Object bean, String name)
			throws IntrospectionException
	{
		return getBeanInfo(bean).getPropertDescriptor(name);
	}

	// Returns null, after logging, when no field of that name with an assignable type exists; a
	// null fieldType accepts any type. For a static field target may be null.
	public static <T> T field(Class<?> clazz, Object target, Class<T> fieldType, String fieldName)
	{
		try
		{
			final Field field = find_assignable_field(clazz, fieldType, fieldName);
			return field_value(field, target);
		}
		catch (NoSuchFieldException e)
		{
			Assert.debug(e);
			return null;
		}
	}

	public static <T> T field_value(Field field, Object target)
	{
		try
		{
			return (T) field.get(target);
		}
		catch (IllegalAccessException e)
		{
			Assert.debug(e);
			return null;
		}
	}

	private static <T> Field find_assignable_field(Class<?> clazz, Class<T> fieldType,
			String fieldName) throws NoSuchFieldException
	{
		// The name must match exactly, and the type test runs on the declared field type, so a
		// field declared as Object does not match a fieldType of String.
		Field field = find_field_in_hierarchy(clazz, candidate ->
				fieldName.equals(candidate.getName())
						&& (fieldType == null || fieldType.isAssignableFrom(candidate.getType()))
		);

		if (field != null) return field;

		throw new NoSuchFieldException(
				"Class: " + clazz + " fieldName: " + fieldName + " fieldType: " + fieldType);
	}

	// Declared fields of clazz and then of each superclass are tested first, returning the first
	// match; only if none matches are the interfaces of clazz itself and their super-interfaces
	// searched, not those of superclasses. The match is made accessible so private fields can be
	// read.
	public static Field find_field_in_hierarchy(Class<?> clazz, Predicate<? super Field> predicate)
	{
		Class<?> c = clazz;
		while (c != null)
		{
			for (final Field field : c.getDeclaredFields())
				if (predicate.test(field))
				{
					field.setAccessible(true);
					return field;
				}
			c = c.getSuperclass();
		}
		return process_interfaces(clazz.getInterfaces(), new HashSet<>(), predicate);
	}

	private static Method make_accessible(Method m)
	{
		m.setAccessible(true);
		return m;
	}

	// getMethod finds only public methods, including inherited ones, with exactly these parameter
	// types; returns null instead of throwing when none exists.
	public static Method method(Class<?> cls, String name, Class<?>... paramTypes)
	{
		try
		{
			return make_accessible(cls.getMethod(name, paramTypes));
		}
		catch (NoSuchMethodException exc)
		{
			return null;
		}
	}

	// Depth-first over each interface and then its super-interfaces; the visited set keeps an
	// interface reached along two paths from being searched twice.
	private static Field process_interfaces(Class<?>[] interfaces, Set<? super Class<?>> visited,
			Predicate<? super Field> predicate)
	{
		for (Class<?> cls : interfaces)
		{
			if (visited.add(cls))
			{
				for (final Field field : cls.getDeclaredFields())
					if (predicate.test(field))
					{
						field.setAccessible(true);
						return field;
					}

				final Field f = process_interfaces(cls.getInterfaces(), visited, predicate);
				if (f != null) return f;
			}
		}
		return null;
	};

	private static class BeanInfo
	{
		private final Map<String, PropertyDescriptor> properties = new HashMap<String, PropertyDescriptor>();
		/**
		 * Keyed by plain method name, so overloads collide and the descriptor the Introspector
		 * lists last replaces the earlier ones.
		 */
		private final Map<String, MethodDescriptor> methods = new HashMap<String, MethodDescriptor>();
		private final Class<?> clazz;

		public BeanInfo(Class<?> clazz) throws IntrospectionException
		{
			this.clazz = clazz;
			// No stop class is given, so members inherited up to Object are included.
			java.beans.BeanInfo beanInfo = Introspector.getBeanInfo(this.clazz);
			for (PropertyDescriptor descriptor : beanInfo.getPropertyDescriptors())
				properties.put(descriptor.getName(), descriptor);
			for (MethodDescriptor descriptor : beanInfo.getMethodDescriptors())
				methods.put(descriptor.getName(), descriptor);
		}

		public Collection<PropertyDescriptor> getPropertyDescriptors()
		{
			return properties.values();
		}

		public PropertyDescriptor getPropertDescriptor(String name)
		{
			return properties.get(name);
		}

		public MethodDescriptor getMethodDescriptor(String name)
		{
			return methods.get(name);
		}
	}
}
