/*
 * Checks that Exception_to_view_mapping finds the view registered for an exception class also for
 * its subclasses, and that view_for builds a new view from the exception it is given. An exception
 * type without a mapping, and null, give an empty Optional.
 */
package fad.app.impl.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fad.app.IViewDescriptor;
import fad.app.page.Alert_message_view;

import java.util.Optional;

import org.junit.Test;

public class Exception_to_view_mapping_test {

	static class Sync_error extends Exception {
		Sync_error(String message) {
			super(message);
		}
	}

	static class License_exceeded_error extends Sync_error {
		License_exceeded_error() {
			super("Lizenz überschritten");
		}
	}

	/**
	 * Keeps the exception it was built with so the test can check that the mapping passed the same
	 * instance in.
	 */
	static class Sync_error_view extends Alert_message_view {
		final Sync_error error;

		Sync_error_view(Sync_error error) {
			this.error = error;
			setMessage(new Message("Synchronisation fehlgeschlagen\n" + error.getMessage()));
		}
	}

	@Test
	public void view_for_an_exception_and_its_subclasses() {
		// Registered for the base class only; the lookup below uses a subclass.
		Exception_to_view_mapping.exception_to_view(Sync_error.class, Sync_error_view.class);

		License_exceeded_error error = new License_exceeded_error();
		Optional<IViewDescriptor> view = Exception_to_view_mapping.view_for(error);
		assertTrue(view.isPresent());
		// a new view, built with the exception it explains
		assertSame(error, ((Sync_error_view) view.get()).error);
		// The view's name is the first line of its message, "Synchronisation fehlgeschlagen" out
		// of "Synchronisation fehlgeschlagen\nLizenz überschritten".
		assertEquals("Synchronisation fehlgeschlagen", view.get().getName());

		assertFalse(Exception_to_view_mapping.view_for(new IllegalStateException()).isPresent());
		assertFalse(Exception_to_view_mapping.view_for(null).isPresent());
	}
}
