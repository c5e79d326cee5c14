/*
 * Supplies a Message on demand through its one method.
 */
package fad.app.impl.dialog;

public interface Message_supplier {
	Message message();
}
