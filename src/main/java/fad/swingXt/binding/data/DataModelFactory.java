package fad.swingXt.binding.data;

import fad.util.Assert;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * mapping between Java class (or class interface) and the class of the 
 * Data_model implementation that acts as a wrapper around the original data
 */
public class DataModelFactory {

	/**
	 * Shared by every instance. A later mapping for the same class replaces the earlier one.
	 */
	private static Map<Class, Class> mappings = new HashMap<Class, Class>();

	private static DataModelFactory INSTANCE;

	static {
		try {
			addMapping(Object.class, JavaBeanDataModel.class);
		} catch (Exception e) {
			Assert.debug(e);
		}
	}
	
	public static DataModelFactory getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new DataModelFactory();
		}
		return INSTANCE;
	}
	
	public static void addMapping(Class<?> objectClass, Class dmClass) {
		mappings.put(objectClass, dmClass);
	}
	
	/**
	 * Lookup order is the exact class, then the interfaces the class itself declares in
	 * declaration order, then superclasses nearest first. An interface mapping therefore beats a
	 * superclass mapping. Since Object is mapped at class load, the superclass walk ends at
	 * JavaBeanDataModel unless that mapping is replaced. Data must not be null: getClass runs
	 * outside the try, so null throws. A failed construction is logged and yields null.
	 */
	public Data_model getDataModel(Object data) {
		Class<?> clz = data.getClass();
		try {
			Class dmClass = mappings.get(clz);
			if (dmClass == null) {
				// first test for exact match to find interface
				for (Class<?> ic : data.getClass().getInterfaces()) {
					if (ic != null) {
						dmClass = mappings.get(ic);
						if (dmClass != null)
							break;
					}
				}
				// if not found, test for parent classes
				if (dmClass == null) {
					Class<?> parent = data.getClass();
					while ((parent = parent.getSuperclass()) != null) {
						dmClass = mappings.get(parent);
						if (dmClass != null)
							break;
					}
				}
			}
			
			if (dmClass == null)
				return null;
			
			Constructor<?> c = getConstructor(dmClass, clz);
			if (c != null) {
				return (Data_model)c.newInstance(data);
			}
		} catch (Exception e) {
			Assert.debug(e);
		}
		return null;
	}

	/**
	 * Get a single-argument constructor of the data model class that
	 * accepts the given data class.
	 */
	private static Constructor<?> getConstructor(Class<?> dmClass, Class<?> dataClass) {
		Constructor<?> result = null;
		Class<?>[] argTypes = new Class[] {dataClass};
		// Only public constructors are seen. Reflection returns them in no fixed order, so with
		// several matching constructors the choice is not fixed.
		for (Constructor<?> constructor : dmClass.getConstructors()) {
			Class<?>[] paramTypes = constructor.getParameterTypes();
			if (paramTypes.length == 1) {
				// check if constructor is for Class, if so ignore it
				if (paramTypes[0] == Class.class) {
					continue;
				}
				if (paramTypes[0].isAssignableFrom(argTypes[0])) {
					result = constructor;
				}
			}
			if (result != null)
				break;
		}
		return result;
	}
}
