/*
 * Builds its records and fields once, in the constructor, from the given object. A collection or
 * array is copied into the bean list, so later changes to it are not seen, while getDomainData
 * still returns the object as given. Fields are the properties found on the first bean's class.
 * Each record looks its property up again on its own bean's class, so a bean of another class is
 * read and written by property name.
 */
package fad.swingXt.binding.data;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import fad.util.Assert;

/**
 * The data model of any Java object: the elements of a collection or array, else the object
 * itself, are the records; the bean properties of the (first) element are the fields.
 */
public class JavaBeanDataModel extends Data_model_base {

	private final List<Object> beans = new ArrayList<>();
	private final Object data;

	public JavaBeanDataModel(Object data) {
		super();
		this.data = data;
		if (data instanceof Collection)
			beans.addAll((Collection<?>) data);
		else if (data instanceof Object[])
			beans.addAll(Arrays.asList((Object[]) data));
		else if (data != null)
			beans.add(data);
		if (!beans.isEmpty())
			for (PropertyDescriptor pd : properties(beans.get(0).getClass()))
				addField(new Meta_data(pd.getName(), pd.getPropertyType()));
	}

	/**
	 * Introspection stops at Object, so getClass does not become a field; a failed introspection
	 * gives no properties.
	 */
	private static PropertyDescriptor[] properties(Class<?> c) {
		try {
			BeanInfo info = Introspector.getBeanInfo(c, Object.class);
			return info.getPropertyDescriptors();
		} catch (IntrospectionException e) {
			Assert.debug(e);
			return new PropertyDescriptor[0];
		}
	}

	private static PropertyDescriptor property(Object bean, String name) {
		for (PropertyDescriptor pd : properties(bean.getClass()))
			if (pd.getName().equals(name))
				return pd;
		return null;
	}

	@Override
	public Object getDomainData() {
		return data;
	}

	@Override
	public int getRecordCount() {
		return beans.size();
	}

	/** The beans are given, so there is nothing to load. */
	@Override
	public Data_model_loader create_loader() {
		return null;
	}

	@Override
	public Data_model.Record createRecord(int i) {
		return new AbstractRecord(i) {
			@Override
			public Object getData() {
				return beans.get(getIndex());
			}

			@Override
			public ID getId() {
				// The id is the record's position, e.g. "0" for the first bean, not anything taken
				// from the bean.
				return new String_id(String.valueOf(getIndex()));
			}

			@Override
			public Object getValue(Meta_data metaData) {
				// A property missing on this bean, a missing getter or a failing read all give
				// null.
				PropertyDescriptor pd = metaData == null ? null : property(getData(), metaData.getName());
				Method read = pd == null ? null : pd.getReadMethod();
				try {
					return read == null ? null : read.invoke(getData());
				} catch (ReflectiveOperationException e) {
					Assert.debug(e);
					return null;
				}
			}

			@Override
			public void setValue(String fieldName, Object value) {
				PropertyDescriptor pd = property(getData(), fieldName);
				Method write = pd == null ? null : pd.getWriteMethod();
				// Without a setter the value is dropped and no update is fired.
				if (write == null)
					return;
				try {
					write.invoke(getData(), value);
					// Listeners hear of the change only when the setter returned normally.
					fireRecordsUpdated(getIndex(), getIndex());
				} catch (ReflectiveOperationException e) {
					Assert.debug(e);
				}
			}
		};
	}
}
