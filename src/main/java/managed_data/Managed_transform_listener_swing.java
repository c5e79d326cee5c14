/*
 * Joins the transform listener callbacks and the Swing event listener type in one interface.
 */
package managed_data;

import fad.swingXt.event.Swing_event_listener;

public interface Managed_transform_listener_swing extends Managed_transformation_chain.Managed_transform_listener,Swing_event_listener
{

}
