/*
 * Callback that attaches one child Node to its parent; Node_base picks it by the child's tag name.
 */
package fad.markup;

public interface Connector
{
	void connect(Node parent, Node child);
}
