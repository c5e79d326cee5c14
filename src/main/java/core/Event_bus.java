/*
 * Bus contract whose every method defaults to a no-op returning this, so an implementor overrides
 * only the operations it supports and chaining still works.
 */
package core;

import java.util.function.Consumer;


public interface Event_bus<E> {

	default Event_bus<E> register (final E listener) {
		return this;
	}

	default Event_bus<E> unregister (final E listener) {
		return this;
	}

	default Event_bus<E> register (final Event_bus<E> event_bus) {
		return this;
	}

	default Event_bus<E> unregister (final Event_bus<E> event_bus) {
		return this;
	}

	default Event_bus<E> fire_events (final Consumer<E> task) {
		return this;
	}

}
