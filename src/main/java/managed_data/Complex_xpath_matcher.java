package managed_data;

import java.util.List;

import org.xml.sax.Attributes;

/// A path matcher that matches only elements whose attribute has the given value, e.g. path
/// "/Person/Phone" with type = "mobile" matches Phone[@type='mobile'].
public abstract class Complex_xpath_matcher extends Simple_xpath_matcher
{
	private final String attribute_name;
	private final String attribute_value;

	protected Complex_xpath_matcher(String path, String attribute_name, String attribute_value)
	{
		super(path);
		this.attribute_name = attribute_name;
		this.attribute_value = attribute_value;
	}

	@Override
	protected boolean matches(List<String[]> element_path, Attributes attributes)
	{
		return super.matches(element_path, attributes) && attribute_value.equals(attributes.getValue(attribute_name));
	}
}
