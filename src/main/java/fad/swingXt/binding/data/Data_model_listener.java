package fad.swingXt.binding.data;

import java.util.EventListener;

/******************************************************************************
 * Listener for events on a {@link Data_model}
 */
public interface Data_model_listener extends EventListener {

	/**
	 * Called on the thread that fires the event, once per listener in turn.
	 */
	void on_data_model_changed(Data_model_event evt);

}
