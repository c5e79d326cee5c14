/*
 * Event bus that keeps its own listeners plus a set of child buses, and hands a task to each
 * listener and then to each child bus. Every registration method returns this so calls can be
 * chained. Listeners and child buses are kept in separate sets, and a task reaches nested buses
 * only through the recursive forwarding in fire_events.
 */
package core;

import fad.collection.Weak_copy_on_write_array_set;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;


public class Default_event_bus<E> implements Event_bus<E> {

	/**
	 * Listener storage with Set semantics, so registering the same listener twice keeps one entry
	 * and unregister removes it by equals.
	 */
	private final Set<E> listeners = new Weak_copy_on_write_array_set<>();
	private final Set<Event_bus<E>> event_bus_set = new CopyOnWriteArraySet<>();

	@Override public Event_bus<E> register (final E listener) {
		listeners.add(listener);
		return this;
	}

	@Override public Event_bus<E> unregister (final E listener) {
		listeners.remove(listener);
		return this;
	}

	@Override public Event_bus<E> register (final Event_bus<E> event_bus) {
		event_bus_set.add(event_bus);
		return this;
	}

	@Override public Event_bus<E> unregister (final Event_bus<E> event_bus) {
		event_bus_set.remove(event_bus);
		return this;
	}

	/**
	 * Runs the task on this bus's listeners first, then passes the same task to each child bus,
	 * which repeats the walk on its own listeners and children. CopyOnWriteArraySet iterates a
	 * snapshot, so adding or removing a child bus during the walk does not throw.
	 */
	@Override public Event_bus<E> fire_events (final Consumer<E> task) {
		for (final E listener : listeners) {
			task.accept(listener);
		}
		for (final Event_bus<E> event_bus : event_bus_set) {
			event_bus.fire_events(task);
		}
		return this;
	}

}
