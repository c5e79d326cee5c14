/*
 * Marker type shared by message and progress buses; it declares no methods.
 */
package fad.swingXt.event;

public interface Event_bus {
}
