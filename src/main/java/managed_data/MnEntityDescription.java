/*
 * Presents a Managed_configuration to commons-beanutils as a DynaClass. Properties are rebuilt
 * from the configuration's meta data list on every call, so they follow changes to that list.
 * newInstance creates a new document through the configuration.
 */
package managed_data;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaClass;
import org.apache.commons.beanutils.DynaProperty;

/// The bean view of a document type: its name is the type of the configuration, its
/// properties are the fields of the configuration.
public class MnEntityDescription implements DynaClass
{
	private final Managed_configuration configuration;

	public MnEntityDescription(Managed_configuration configuration)
	{
		this.configuration = configuration;
	}

	/// the document type (e.g. "Person", "Company", "Note")
	@Override
	public String getName()
	{
		return configuration.entity_base_name();
	}

	@Override
	public DynaProperty getDynaProperty(String name)
	{
		// Linear search by field name; the first match wins, and an unknown name gives null.
		for ( Managed_meta_data field : configuration.getMetaDataList() )
			if ( field.getName().equals(name) )
				return property(field);
		return null;
	}

	@Override
	public DynaProperty[] getDynaProperties()
	{
		List<DynaProperty> properties = new ArrayList<>();
		for ( Managed_meta_data field : configuration.getMetaDataList() )
			properties.add(property(field));
		return properties.toArray(new DynaProperty[0]);
	}

	private static DynaProperty property(Managed_meta_data field)
	{
		Class<?> type = field.getElementClass();
		// A field without an element class is typed as Object.
		return new DynaProperty(field.getName(), type != null ? type : Object.class);
	}

	@Override
	public DynaBean newInstance() throws IllegalAccessException, InstantiationException
	{
		try
		{
			return configuration.create();
		}
		catch ( Managed_exception e )
		{
			// DynaClass allows only these exception types, so the Managed_exception is wrapped and
			// kept as the cause.
			InstantiationException ie = new InstantiationException(e.getMessage());
			ie.initCause(e);
			throw ie;
		}
	}
}
