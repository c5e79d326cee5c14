package fad.markup;

import java.util.Optional;

import javax.swing.JComponent;

/**
 * Callback that applies one attribute value to a node's object; Node_base keys these by attribute
 * name.
 */
public interface Attr_connector {
	void connect(Node node, String name, String value);

	/**
	 * Return default value for attribute or empty optional if it is required.
	 *
	 * @return Default value or empty
	 */
	default Optional<String> default_val() {
		// Passes no dependent class, so an override of the one-argument form alone also changes
		// this result.
		return default_val(Optional.empty());
	}

	/**
	 * Return default value for attribute or empty optional if it is required. The
	 * method can be called to return different results for different class that
	 * derived from dependent class that passed as argument.
	 *
	 * @param dependent_class Derived from dependent class
	 * @return Default value or empty
	 */
	default Optional<String> default_val(Optional<JComponent> dependent_class) {
		// Empty means the attribute is required; connect_attr then uses an empty string and skips
		// connect.
		return Optional.empty();
	}
}
