/*
 * Marks an element that can render itself as JSON text through to_string.
 */
package core;

public interface JSON_Element {

	String to_string();

}
