/*
 * Builds a JSON object from three keyed maps (plain string values, string arrays and nested JSON
 * elements) and renders them by hand in to_string. Adding under a key already in the same map
 * replaces the old entry, but one key may sit in two maps and then appears twice in the output.
 * Rendering writes values, then arrays, then children, each group in HashMap iteration order
 * rather than insertion order.
 */
package core;

import java.util.HashMap;
import java.util.Map;

public class JSON_Object implements JSON_Element {

	private Map<String, String> values = new HashMap<>();
	private Map<String, String[]> arrays = new HashMap<>();
	private Map<String, JSON_Element> json_childs = new HashMap<>();

	public void add_value (final Pair<String, String> value) {
		values.put(value.first, value.second);
	}

	public void add_value (final String key, final String value) {
		values.put(key, value);
	}

	public void add_values (final Map<String, String> values) {
		this.values.putAll(values);
	}

	public void remove_value (final String key) {
		values.remove(key);
	}

	public void add_array (final String key, final String[] value) {
		arrays.put(key, value);
	}

	public void add_array (final Pair<String, String[]> value) {
		arrays.put(value.first, value.second);
	}

	public void add_arrays (final Map<String, String[]> arrays) {
		this.arrays.putAll(arrays);
	}

	public void remove_array (final String key) {
		arrays.remove(key);
	}

	public void add_json (final String key, final JSON_Element json) {
		this.json_childs.put(key, json);
	}

	public void add_json (final Pair<String, JSON_Element> json) {
		json_childs.put(json.first, json.second);
	}

	public void add_jsons (final Map<String, JSON_Element> jsons) {
		this.json_childs.putAll(jsons);
	}

	public void remove_json (final String key) {
		json_childs.remove(key);
	}

	@Override
	public String to_string () {

		// Example: values {a=1}, arrays {b=[x,y]} and no children give {"a" : "1", "b" : ["x",
		// "y"]}. The value loop writes no comma after its only entry, the bridge between values
		// and arrays adds one ", ", and the child bridge is skipped because json_childs is empty.
		// With all three maps empty the result is {}.
		final var result = new StringBuffer();
		result.append('{');
		var i = 0;

		for (final var entry : values.entrySet()) {
			result.append("\"");
			result.append(entry.getKey());
			result.append("\" : \"");
			result.append(entry.getValue());
			result.append("\"");
			// A comma goes only between entries, never after the last one; the counter is compared
			// against the map size.
			if (i < values.size() - 1) {
				result.append(", ");
			}
			i++;
		}
		{
		// Separator between the value group and the array group, written only when both are
		// non-empty.
		if ((values.size() > 0) && (arrays != null) && (arrays.size() > 0)) {
			result.append(", ");
		}
		}

		{
		i = 0;
		for (final var entry : arrays.entrySet()) {
			result.append("\"");
			result.append(entry.getKey());
			result.append("\" : ");
			result.append('[');
			result.append(serialize_array(entry.getValue()));
			result.append(']');
			if (i < arrays.size() - 1) {
				result.append(", ");
			}
			i++;
		}
		}

		i = 0;
		// The child group needs a separator if anything was written before it, whether values or
		// arrays.
		if ((values.size() + arrays.size() > 0) && (json_childs.size() > 0)) {
			result.append(", ");
		}
		for (final var entry : json_childs.entrySet()) {
			result.append("\"");
			result.append(entry.getKey());
			result.append("\" : ");
			// Nested elements render recursively through their own to_string; a null child value
			// throws NullPointerException here.
			result.append(entry.getValue().to_string());
			if (i < json_childs.size() - 1) {
				result.append(", ");
			}
			i++;
		}

		result.append('}');
		return result.toString();
	}

	/**
	 * Wraps each element in quotes and writes it verbatim, joined by ", ". An empty array yields
	 * an empty string, which appears as [] in the output.
	 */
	private String serialize_array (final String[] json_formatted_values) {
		final var kernel = new StringBuffer();
		for (var i = 0; i < json_formatted_values.length; i++) {
			if (i > 0) {
				kernel.append(", ");
			}
			kernel.append("\"");
			kernel.append(json_formatted_values[i]);
			kernel.append("\"");
		}
		return kernel.toString();
	}

}
