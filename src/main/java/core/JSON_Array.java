package core;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array of elements, written in the order they were added: [e1, e2].
 */
public class JSON_Array implements JSON_Element {

	private final List<JSON_Element> elements = new ArrayList<>();

	public void add_element (final JSON_Element element) {
		elements.add(element);
	}

	@Override
	public String to_string () {
		final var result = new StringBuilder();
		result.append('[');
		for (var i = 0; i < elements.size(); i++) {
			if (i > 0) {
				result.append(", ");
			}
			result.append(elements.get(i).to_string());
		}
		result.append(']');
		return result.toString();
	}
}
